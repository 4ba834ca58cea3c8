// Stand-in for Minecraft's game renderer: its camera and a view distance of 12 chunks.
package net.minecraft;

public class class_757 {
	private final class_4184 camera = new class_4184();

	public class_4184 method_19418() {
		return camera;
	}

	public float method_3193() {
		return 12 * 16;
	}
}
