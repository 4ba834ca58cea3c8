// Stand-in for Minecraft's native image: width*height RGBA pixels in native memory, written as PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class class_1011 implements AutoCloseable {
	private final int width, height;
	private long pointer;

	public class_1011(int width, int height, boolean useStb) {
		this.width = width;
		this.height = height;
		pointer = MemoryUtil.nmemCalloc(1, (long) width * height * 4);
	}

	public long method_67769() {
		return pointer;
	}

	public void method_4325(File file) throws IOException {
		ByteBuffer rgba = MemoryUtil.memByteBuffer(pointer, width * height * 4).order(ByteOrder.BIG_ENDIAN);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < width * height; i++) {
			int pixel = rgba.getInt(i * 4);
			// Bytes R, G, B, A read big-endian become RGBA; ARGB wants alpha on top.
			image.setRGB(i % width, i / width, pixel >>> 8 | pixel << 24);
		}
		ImageIO.write(image, "png", file);
	}

	@Override public void close() {
		MemoryUtil.nmemFree(pointer);
		pointer = 0;
	}
}
