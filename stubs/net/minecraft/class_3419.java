// Stand-in for Minecraft's sound categories: the one the mod reads.
package net.minecraft;

public enum class_3419 {
	field_15247
}
