// Stand-in for Minecraft's matrix stack: one entry, translated.
package net.minecraft;

import org.joml.Matrix4f;

public class class_4587 {
	/**
	 * One entry only, unlike Minecraft's pushable stack.
	 */
	private final class_4665 entry = new class_4665();

	public void method_22904(double x, double y, double z) {
		entry.pose.translate((float) x, (float) y, (float) z);
	}

	public class_4665 method_23760() {
		return entry;
	}

	public static final class class_4665 {
		public final Matrix4f pose = new Matrix4f();
	}
}
