// Stand-in for Blaze3D's GPU texture: with no GPU here it only keeps the filter it is given.
package com.mojang.blaze3d.textures;

public class GpuTexture {
	public FilterMode filter;

	public void setTextureFilter(FilterMode filter, boolean mipmaps) {
		this.filter = filter;
	}
}
