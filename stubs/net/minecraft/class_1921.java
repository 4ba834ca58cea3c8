// Stand-in for Minecraft's render layer: a name, a pipeline and the texture it binds.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record class_1921(String name, RenderPipeline pipeline, class_4688 params) {
	/**
	 * bufferSize is ignored here, while Minecraft sizes the layer's buffer with it.
	 */
	public static class_1921 method_24048(String name, int bufferSize, RenderPipeline pipeline, class_4688 params) {
		return new class_1921(name, pipeline, params);
	}

	@Override public String toString() {
		return name + " (" + pipeline.location() + ", texture " + params.texture.id() + ")";
	}

	public record class_4688(class_4668.class_4683 texture) {
		public static class_4689 method_23598() {
			return new class_4689();
		}
	}

	public static final class class_4689 {
		private class_4668.class_4683 texture;

		public class_4689 method_34577(class_4668.class_4683 texture) {
			this.texture = texture;
			return this;
		}

		public class_4688 method_23617(boolean outline) {
			return new class_4688(texture);
		}
	}
}
