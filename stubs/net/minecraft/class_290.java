// Stand-in for Minecraft's vertex formats: position with texture.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class class_290 {
	public static final VertexFormat field_1585 = new VertexFormat();
}
