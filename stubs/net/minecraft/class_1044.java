// Stand-in for Minecraft's texture base: the GPU texture behind it.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class class_1044 implements AutoCloseable {
	private final GpuTexture texture = new GpuTexture();

	public GpuTexture method_68004() {
		return texture;
	}

	@Override public void close() {
	}
}
