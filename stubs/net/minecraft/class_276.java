// Stand-in for Minecraft's framebuffer: its size; nothing is ever drawn into it here.
package net.minecraft;

public class class_276 {
	public final int width = 854, height = 480;
}
