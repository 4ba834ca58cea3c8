// Stand-in for Minecraft's client play network handler, handed to disconnect listeners.
package net.minecraft;

public class class_634 {
}
