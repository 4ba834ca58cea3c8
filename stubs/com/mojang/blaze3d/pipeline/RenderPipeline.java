// Stand-in for Blaze3D's render pipeline: the builder takes the mod's settings, and with no GPU or
// shaders here only the location is kept.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public record RenderPipeline(class_2960 location) {
	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private class_2960 location;

		public Builder withLocation(class_2960 location) { this.location = location; return this; }
		/**
		 * This stub ignores the shaders, uniforms, samplers, formats, depth, cull and blend
		 * settings and keeps only the location; Blaze3D's builder stores them all.
		 */
		public Builder withVertexShader(String shader) { return this; }
		public Builder withFragmentShader(String shader) { return this; }
		public Builder withUniform(String name, class_10789 type) { return this; }
		public Builder withSampler(String name) { return this; }
		public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) { return this; }
		public Builder withDepthTestFunction(DepthTestFunction function) { return this; }
		public Builder withDepthWrite(boolean write) { return this; }
		public Builder withCull(boolean cull) { return this; }
		public Builder withoutBlend() { return this; }
		public RenderPipeline build() { return new RenderPipeline(location); }
	}
}
