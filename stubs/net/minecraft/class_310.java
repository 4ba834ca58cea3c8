// Stand-in for Minecraft's client: the members the mod calls. The host example creates it, runs its
// queued tasks on the client thread and counts the frames per second.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
	private static class_310 instance;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final class_1041 window = new class_1041();
	private final class_276 framebuffer = new class_276();
	private final class_1060 textureManager = new class_1060();
	private final class_4599 buffers = new class_4599();
	public class_638 field_1687;
	public final File field_1697;
	public final class_757 field_1773 = new class_757();
	public final class_315 field_1690 = new class_315();
	public int fps;

	public class_310(File runDirectory) {
		field_1697 = runDirectory;
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null;) task.run();
	}

	public class_1041 method_22683() { return window; }
	public int method_47599() { return fps; }
	public class_276 method_1522() { return framebuffer; }
	public class_1060 method_1531() { return textureManager; }
	public class_4599 method_22940() { return buffers; }
}
