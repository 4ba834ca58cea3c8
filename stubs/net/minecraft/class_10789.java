// Stand-in for Minecraft's uniform types.
package net.minecraft;

public enum class_10789 {
	field_60031
}
