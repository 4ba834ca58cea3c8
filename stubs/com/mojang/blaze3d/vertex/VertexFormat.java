// Stand-in for Blaze3D's vertex format and its draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	public enum class_5596 {
		field_27382
	}
}
