// Stand-in for Minecraft's dynamic texture: an image that is uploaded; with no GPU here an upload is
// only counted.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
	private final class_1011 image;
	public int uploads;

	public class_1043(Supplier<String> label, class_1011 image) {
		this.image = image;
	}

	public class_1011 method_4525() {
		return image;
	}

	public void method_4524() {
		uploads++;
	}

	@Override public void close() {
		image.close();
	}
}
