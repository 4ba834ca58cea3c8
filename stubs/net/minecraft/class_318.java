// Stand-in for Minecraft's screenshot recorder: writes the framebuffer, in which nothing is drawn
// here, as a PNG under screenshots/.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public final class class_318 {
	public static void method_22690(File dir, String name, class_276 framebuffer, int downscale, Consumer<class_2561> done) {
		File file = new File(dir, "screenshots/" + name);
		file.getParentFile().mkdirs();
		try (class_1011 image = new class_1011(framebuffer.width / downscale, framebuffer.height / downscale, false)) {
			image.method_4325(file);
			done.accept(new class_2561("Saved screenshot as " + file.getName()));
		} catch (IOException e) {
			done.accept(new class_2561("Couldn't save screenshot: " + e.getMessage()));
		}
	}
}
