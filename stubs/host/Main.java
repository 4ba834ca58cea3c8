// Example host, a stand-in for Fabric Loader starting Minecraft with this mod and for the game server
// it joins. It creates the client entrypoint that fabric.mod.json names, joins a world with the camera
// at x y z, then on one thread runs queued tasks, ticks 20 times a second and renders between ticks.
// As the server it prints each Hello and Ready and sends the state file every second.
// Usage: Main <state.json> <seconds> <x> <y> <z>; the run directory is run/.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_9129;

import org.joml.Matrix4f;

public final class Main {
	static final long started = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		Path stateFile = Path.of(args[0]);
		long seconds = Long.parseLong(args[1]);
		File run = new File("run");
		run.mkdirs();
		class_310 mc = new class_310(run.getAbsoluteFile());
		JsonObject mod;
		try (var in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			mod = JsonParser.parseReader(in).getAsJsonObject();
		}
		for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
			((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
		}

		ClientPlayNetworking.serverChannels.addAll(List.of(class_2960.method_60655("qiwi_video", "hello"), class_2960.method_60655("qiwi_video", "ready")));
		ClientPlayNetworking.server = payload -> System.out.println("Server received " + payload);
		mc.field_1687 = new class_638();
		mc.field_1773.method_19418().pos = new class_243(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
		// The server sends from its own thread, as packets arrive off the client thread.
		Thread server = new Thread(() -> {
			while (true) {
				sendState(stateFile);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "server");
		server.setDaemon(true);
		server.start();

		long start = System.nanoTime(), nextTick = start, nextSecond = start + 1_000_000_000L;
		int frames = 0;
		while (System.nanoTime() - start < seconds * 1_000_000_000L) {
			mc.runTasks();
			for (; System.nanoTime() >= nextTick; nextTick += 50_000_000L) {
				ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(mc));
			}
			// The camera looks along its default direction, so the view rotation is the identity.
			WorldRenderEvents.LAST.invoke(listener -> listener.onLast(new WorldRenderContext(mc.field_1773.method_19418(), new Matrix4f())));
			frames++;
			if (System.nanoTime() >= nextSecond) {
				mc.fps = frames;
				frames = 0;
				nextSecond += 1_000_000_000L;
				var drawn = mc.method_22940().method_23000().drawn;
				drawn.forEach((layer, vertices) -> System.out.println("Drew " + layer + " quad " + corners(vertices)));
				drawn.clear();
			}
			Thread.sleep(16);
		}
		server.interrupt();
		ClientPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(new class_634(), mc));
		mc.field_1687 = null;
		ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(mc));
		System.out.println("Left the world");
		System.exit(0);
	}

	/**
	 * Reads the file again and sends it, each playing screen's position advanced by the time since the
	 * file changed, or since the server started if that is later.
	 */
	static void sendState(Path file) {
		try {
			JsonArray screens = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
			double elapsed = (System.currentTimeMillis() - Math.max(started, Files.getLastModifiedTime(file).toMillis())) / 1000.0;
			for (JsonElement element : screens) {
				JsonObject screen = element.getAsJsonObject();
				if (screen.get("play").getAsBoolean()) {
					screen.addProperty("position", screen.get("position").getAsDouble() + elapsed * screen.get("speed").getAsDouble());
				}
			}
			send(screens.toString());
		} catch (Exception e) {
			System.out.println("Server could not send the state: " + e);
		}
	}

	/** The server's state message, in bytes through its channel's codec, to the client's receiver. */
	public static void send(String json) {
		ClientPlayNetworking.receive(class_2960.method_60655("qiwi_video", "state"), new class_9129().method_10788(json, 32767));
	}

	static String corners(List<float[]> vertices) {
		StringBuilder s = new StringBuilder();
		for (float[] v : vertices) s.append(String.format(Locale.ROOT, "(%.2f %.2f %.2f uv %.0f %.0f) ", v[0], v[1], v[2], v[3], v[4]));
		return s.toString().trim();
	}
}
