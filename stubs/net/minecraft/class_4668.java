// Stand-in for Minecraft's render phases: the texture one.
package net.minecraft;

public class class_4668 {
	public record class_4683(class_2960 id, boolean mipmap) {
	}
}
