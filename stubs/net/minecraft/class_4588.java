// Stand-in for Minecraft's vertex consumer: a position through a pose, then its texture coordinates.
package net.minecraft;

public interface class_4588 {
	class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z);

	class_4588 method_22913(float u, float v);
}
