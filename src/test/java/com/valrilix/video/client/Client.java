/*
 * The client as the host example joins it, for the tests: local test mode, the mod initialised once,
 * a world, a server that accepts hello and ready, and the test media served on 127.0.0.1:9846.
 */
package com.valrilix.video.client;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Main;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.joml.Matrix4f;

final class Client {
	static final class_310 mc;

	static {
		System.setProperty("qiwi.video.localTest", "true");
		try {
			mc = new class_310(Files.createTempDirectory("run").toFile());
			new QiwiVideoClient().onInitializeClient();
			ClientPlayNetworking.serverChannels.addAll(List.of(class_2960.method_60655("qiwi_video", "hello"), class_2960.method_60655("qiwi_video", "ready")));
			mc.field_1687 = new class_638();
			// FFmpeg's natives are unpacked and loaded first, so that this does not eat into the short clips.
			FFmpegFrameGrabber.tryLoad();
			FFmpegFrameFilter.tryLoad();
			Server media = new Server(new InetSocketAddress("127.0.0.1", 9846));
			ResourceHandler files = new ResourceHandler();
			files.setBaseResource(ResourceFactory.of(media).newResource(Path.of("src/test/resources")));
			media.setHandler(files);
			media.start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A test media file as the local media host serves it. */
	static String media(String file) {
		return "http://127.0.0.1:9846/media/" + file;
	}

	/** The server's state message, handed to the receiver and run on the client thread. */
	static void state(String json) {
		Main.send(json);
		mc.runTasks();
	}

	static void tick() {
		ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(mc));
	}

	/** One frame: the world render event with the camera looking along its default direction. */
	static void frame(class_4184 camera) {
		WorldRenderEvents.LAST.invoke(listener -> listener.onLast(new WorldRenderContext(camera, new Matrix4f())));
	}

	/** One screen entry: 16×9 facing +x at the origin, not ready, with the given fields added or replaced. */
	static String screen(String id, String fields) {
		return "{\"id\":\"" + id + "\",\"video\":\"testVideo01\",\"url\":\"" + media("testVideo01-hd.mkv") + "\",\"ready\":false,\"play\":true,"
			+ "\"x\":0,\"y\":0,\"z\":0,\"width\":16,\"height\":9,\"nx\":1,\"nz\":0,\"fps\":30,\"quality\":\"low\","
			+ "\"revision\":1,\"speed\":1,\"position\":0" + (fields.isEmpty() ? "" : "," + fields) + "}";
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.nanoTime() > end) throw new AssertionError("timed out");
		}
	}
}
