// Stand-in for Minecraft's client world: an empty world, every block air.
package net.minecraft;

public class class_638 {
	public class_2680 method_8320(class_2338 pos) {
		return new class_2680("minecraft:air");
	}
}
