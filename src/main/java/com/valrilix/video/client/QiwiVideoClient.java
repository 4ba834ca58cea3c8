/*
 * Mirrors a server-sent list of in-world video screens on the client. State payloads arrive from
 * the network, are handed to the client thread, validated, and kept as Surface entries in the
 * shared screens map, keyed by UUID string. Every client tick sends a periodic hello and a ready
 * list, updates each surface's audio listener, and drops everything if the world is gone or no
 * state arrived for six seconds. render receives the camera and view matrix; each Surface uploads
 * its latest decoded frame into a dynamic texture and draws a quad facing its normal.
 */
package com.valrilix.video.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10789;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3419;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QiwiVideoClient implements ClientModInitializer {

	static final Logger LOG = LoggerFactory.getLogger("QiwiVideo");
	/**
	 * Insertion-ordered map from screen id to surface; state is scheduled onto the client thread
	 * through execute, so it and the tick handler share this map without locking.
	 */
	static final Map<String, Surface> screens = new LinkedHashMap<>();
	/**
	 * Set only after a whole state message parses; the tick handler clears every screen once this
	 * is more than six seconds old.
	 */
	static long lastState;
	/**
	 * Drives the 40-tick hello/ready cadence and the 100-tick test logging.
	 */
	static int ticks;
	static boolean joined;

	@Override
	public void onInitializeClient() {
		PayloadTypeRegistry.playC2S().register(Hello.TYPE, Hello.CODEC);
		PayloadTypeRegistry.playC2S().register(Ready.TYPE, Ready.CODEC);
		PayloadTypeRegistry.playS2C().register(State.TYPE, State.CODEC);
		// The receiver does not run on the client thread, so parsing is deferred with execute to
		// keep all map access on one thread.
		ClientPlayNetworking.registerGlobalReceiver(State.TYPE,
			(payload, context) -> context.client().execute(() -> state(payload.json)));

		WorldRenderEvents.LAST.register(context -> render(context.camera(), context.positionMatrix()));

		ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
			clear();
			joined = false;
		});

		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// With no world loaded there is nothing to show, so surfaces and their textures are
			// released.
			if (mc.field_1687 == null) {
				if (!screens.isEmpty()) clear();
				return;
			}
			// Only sent once the server has registered the hello channel; the Ready payload is a
			// JSON array of ids whose decoder is healthy and which have uploaded a texture, and
			// its codec caps it at 512 characters.
			if (++ticks % 40 == 0 && ClientPlayNetworking.canSend(Hello.TYPE)) {
				ClientPlayNetworking.send(new Hello("3"));
				joined = true;
				if (ClientPlayNetworking.canSend(Ready.TYPE)) {
					ClientPlayNetworking.send(new Ready(new Gson().toJson(screens.values().stream()
						.filter(s -> s.decoder.healthy && s.texture != null)
						.map(s -> s.id)
						.toList())));
				}
			}
			// Refreshes each surface's distance-based audio every tick.
			for (Surface surface : screens.values()) surface.listener(mc);
			// Drop all screens when the server stopped sending state
			if (!screens.isEmpty() && System.nanoTime() - lastState > 6_000_000_000L) clear();
			// Diagnostic logging, enabled only by the system property.
			if (Boolean.getBoolean("qiwi.video.localTest") && ticks % 100 == 0) {
				mc.method_22683().method_24286("QiwiVideo LOCAL TEST 1.21.9");
				LOG.info(
					"VIDEO_TEST clientFps={} surfaces={} frames={}",
					mc.method_47599(),
					screens.size(),
					screens.values().stream().map(s -> s.decoder.sequence).toList()
				);
				LOG.info("AUDIO_TEST {}", screens.values().stream().map(s ->
					"active=" + s.audio.active + " frames=" + s.audio.outputFrames
					+ " drift=" + s.audio.drift + " gain=" + s.audio.gain()
				).toList());
				LOG.info(
					"VIDEO_TEST camera={} distance={} block={}",
					mc.field_1773.method_19418().method_19326(),
					mc.field_1773.method_3193(),
					mc.field_1687.method_8320(new class_2338(40, -38, 0))
				);
				// Screenshots are taken only in the first 400 ticks and only after some surface
				// has displayed a frame sequence above 30.
				if (ticks <= 400 && screens.values().stream().anyMatch(s -> s.shown > 30)) {
					class_318.method_22690(mc.field_1697, "video-test-" + ticks + ".png", mc.method_1522(), 1, c -> LOG.info("VIDEO_TEST screenshot saved"));
				}
			}
		});
		LOG.info("Qiwi Video optional Fabric 1.21.9 client loaded");
	}

	/**
	 * A bad URL, size or normal only skips that entry, and skipped entries are then removed. A
	 * missing field or a non-UUID id throws instead, which aborts the rest of the message before
	 * removal and before lastState is refreshed, so known screens stay until the timeout.
	 */
	static void state(String text) {
		try {
			JsonArray list = JsonParser.parseString(text).getAsJsonArray();
			if (list.size() > 8) return;
			Set<String> keep = new HashSet<>();
			for (JsonElement e : list) {
				JsonObject j = e.getAsJsonObject();
				String id = j.get("id").getAsString();
				// Called only for validation: it throws on ids that are not UUIDs, landing in the
				// catch.
				UUID.fromString(id);
				if (!allowed(j.get("url").getAsString(), false)) continue;
				if (j.has("audioUrl") && !allowed(j.get("audioUrl").getAsString(), true)) continue;
				int w = j.get("width").getAsInt(), h = j.get("height").getAsInt();
				int nx = j.get("nx").getAsInt(), nz = j.get("nz").getAsInt();
				// Each side must be 1 to 80 and the area at most 3600, so 80×45 passes but 80×46
				// (3680) fails; the normal must be one unit on x or z, such as (1,0) or (0,-1).
				if (w < 1 || h < 1 || w > 80 || h > 80 || w * h > 3600 || Math.abs(nx) + Math.abs(nz) != 1) continue;
				keep.add(id);
				// Existing surfaces are reused, so their decoder and texture survive repeated
				// updates.
				Surface s = screens.computeIfAbsent(id, Surface::new);
				s.update(j);
			}
			// Iterates a copy of the keys so removing entries does not break the iteration.
			for (String id : List.copyOf(screens.keySet())) {
				if (!keep.contains(id)) screens.remove(id).close();
			}
			lastState = System.nanoTime();
		} catch (Exception e) {
			LOG.warn("Invalid video state: {}", e.getClass().getSimpleName());
		}
	}

	/**
	 * Accepts only paths ending in an 11-character name of letters, digits, underscore or dash
	 * plus the video or audio suffix. URLs with user info are rejected. In local test mode only
	 * loopback http on one port under /media/ is allowed; otherwise only https to one fixed host
	 * on the default port under /minecraft/video/. Any parse error yields false.
	 */
	static boolean allowed(String text, boolean audio) {
		try {
			URI u = URI.create(text);
			String file = "[A-Za-z0-9_-]{11}" + (audio ? "-hd-audio\\.mka" : "-hd\\.mkv");
			if (u.getUserInfo() != null) return false;
			if (Boolean.getBoolean("qiwi.video.localTest") && "http".equals(u.getScheme())
				&& "127.0.0.1".equals(u.getHost()) && u.getPort() == 9846) {
				return u.getPath().matches("/media/" + file);
			}
			return "https".equals(u.getScheme()) && "mods.media-host.example".equals(u.getHost()) && u.getPort() == -1
				&& u.getPath().matches("/minecraft/video/" + file);
		} catch (Exception e) {
			return false;
		}
	}

	static void clear() {
		for (Surface s : screens.values()) s.close();
		screens.clear();
	}

	/**
	 * Pushes the view matrix so surfaces can draw camera-relative positions. Any exception drops
	 * all surfaces, and finally always pops so the stack stays balanced.
	 */
	public static void render(class_4184 camera, Matrix4f view) {
		if (screens.isEmpty()) return;
		Matrix4fStack model = RenderSystem.getModelViewStack();
		model.pushMatrix().mul(view);
		try {
			for (Surface s : screens.values()) s.render(camera);
		} catch (Exception e) {
			LOG.error("Video render failure", e);
			clear();
		} finally {
			model.popMatrix();
		}
	}

	/**
	 * One screen, holding its audio and video decoders, a dynamic texture registered under
	 * textureId, and a render type bound to that texture.
	 */
	static final class Surface {
		final String id;
		final class_2960 textureId;
		final AudioDecoder audio = new AudioDecoder();
		final Decoder decoder = new Decoder(audio);
		class_1921 renderType;
		class_1043 texture;
		int width, height, nx, nz, x, y, z;
		/**
		 * Sequence of the last uploaded frame; -1 forces the first available frame to upload. tw
		 * and th are the current texture size.
		 */
		long shown = -1;
		int tw, th;

		Surface(String id) {
			this.id = id;
			textureId = class_2960.method_60655("qiwi_video", id);
			// Each surface needs its own render type because the texture binding is part of the
			// render type.
			renderType = class_1921.method_24048("qiwi_video_" + id, 1536, VIDEO_PIPELINE,
				class_1921.class_4688.method_23598()
					.method_34577(new class_4668.class_4683(textureId, false))
					.method_23617(false));
		}

		void update(JsonObject j) {
			width = j.get("width").getAsInt();
			height = j.get("height").getAsInt();
			nx = j.get("nx").getAsInt();
			nz = j.get("nz").getAsInt();
			x = j.get("x").getAsInt(); y = j.get("y").getAsInt(); z = j.get("z").getAsInt();
			audio.update(j);
			decoder.update(j);
		}

		void listener(class_310 mc) {
			class_243 eye = mc.field_1773.method_19418().method_19326();
			// The block at x,y,z is the top of one end; the screen extends width-1 blocks along
			// (nz,-nx) and height blocks down. For example, width 5 with nx=1, nz=0 gives cz =
			// z+0.5-2 = z-1.5.
			double cx = x + 0.5 + nz * (width - 1) * 0.5;
			double cy = y + 1 - height * 0.5;
			double cz = z + 0.5 - nx * (width - 1) * 0.5;
			// Passes the camera-to-centre distance and the options value read for that sound
			// category.
			audio.listener(eye.method_1022(new class_243(cx, cy, cz)), mc.field_1690.method_71978(class_3419.field_15247));
		}

		void render(class_4184 camera) {
			class_243 eye = camera.method_19326();
			// Same centre as the listener, but pushed 0.58 blocks along the normal so the quad
			// sits in front of the block face.
			double cx = x + 0.5 + nx * 0.58 + nz * (width - 1) * 0.5;
			double cy = y + 1 - height * 0.5;
			double cz = z + 0.5 + nz * 0.58 - nx * (width - 1) * 0.5;
			// Skip when the camera is behind the screen or too far away
			if ((eye.field_1352 - cx) * nx + (eye.field_1350 - cz) * nz < 0) return;
			// Compares squared distance, so the limit is 128 blocks.
			if (eye.method_1028(cx, cy, cz) > 128 * 128) return;
			// Reads pixels, size and sequence under decoder.lock so they describe one consistent
			// frame.
			synchronized (decoder.lock) {
				if (decoder.pixels != null && decoder.sequence != shown) {
					// When the frame size changes, the old texture is released and a new one is
					// registered under the same id.
					if (texture == null || tw != decoder.width || th != decoder.height) {
						if (texture != null) class_310.method_1551().method_1531().method_4615(textureId);
						tw = decoder.width;
						th = decoder.height;
						texture = new class_1043(() -> "Qiwi video " + id, new class_1011(tw, th, false));
						class_310.method_1551().method_1531().method_4616(textureId, texture);
						texture.method_68004().setTextureFilter(FilterMode.LINEAR, false);
					}
					// Copies tw*th*4 bytes of RGBA straight into the native image (1280×720 gives
					// 3,686,400 bytes), then uploads it.
					MemoryUtil.memCopy(MemoryUtil.memAddress(decoder.pixels), texture.method_4525().method_67769(), (long) tw * th * 4);
					texture.method_4524();
					shown = decoder.sequence;
					if (Boolean.getBoolean("qiwi.video.localTest") && shown < 10) {
						try {
							texture.method_4525().method_4325(new File(class_310.method_1551().field_1697, "decoded.png"));
						} catch (Exception ignored) {
						}
					}
				}
			}
			if (texture == null || !decoder.healthy) return;
			// Fit the video into the screen while keeping its aspect ratio
			double drawW = width, drawH = height;
			double ratio = (double) tw / th;
			if (drawW / drawH > ratio) drawW = drawH * ratio;
			else drawH = drawW / ratio;
			class_4587 pose = new class_4587();
			// Positions are relative to the eye because only the view rotation was pushed in
			// render.
			pose.method_22904(cx - eye.field_1352, cy - eye.field_1351, cz - eye.field_1350);
			class_4597.class_4598 buffers = class_310.method_1551().method_22940().method_23000();
			class_4588 consumer = buffers.method_73477(renderType);
			float a = (float) drawW / 2, b = (float) drawH / 2;
			// Corners spread horizontally along (-nz,nx) and vertically by ±b; u runs 0 to 1
			// across and v 0 at the top.
			vertex(consumer, pose, -nz * a, b, nx * a, 0, 0);
			vertex(consumer, pose, -nz * a, -b, nx * a, 0, 1);
			vertex(consumer, pose, nz * a, -b, -nx * a, 1, 1);
			vertex(consumer, pose, nz * a, b, -nx * a, 1, 0);
			// Draws this surface's batch immediately rather than waiting for the frame's batch
			// flush.
			buffers.method_22994(renderType);
		}

		void vertex(class_4588 consumer, class_4587 pose, float x, float y, float z, float u, float v) {
			consumer.method_56824(pose.method_23760(), x, y, z).method_22913(u, v);
		}

		/**
		 * Releases the registered texture so a later surface with the same id starts clean.
		 */
		void close() {
			audio.close();
			decoder.close();
			if (texture != null) {
				class_310.method_1551().method_1531().method_4615(textureId);
				texture = null;
			}
		}
	}

	/**
	 * Quads with position and texture, depth-tested and depth-written, with no culling and no
	 * blending, so the video is drawn opaque.
	 */
	static final RenderPipeline VIDEO_PIPELINE = RenderPipeline.builder()
		.withLocation(class_2960.method_60655("qiwi_video", "pipeline/video"))
		.withVertexShader("core/position_tex")
		.withFragmentShader("core/position_tex")
		.withUniform("DynamicTransforms", class_10789.field_60031)
		.withUniform("Projection", class_10789.field_60031)
		.withSampler("Sampler0")
		.withVertexFormat(class_290.field_1585, VertexFormat.class_5596.field_27382)
		.withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
		.withDepthWrite(true)
		.withCull(false)
		.withoutBlend()
		.build();

	record Hello(String version) implements class_8710 {
		static final class_8710.class_9154<Hello> TYPE = new class_8710.class_9154<>(class_2960.method_60655("qiwi_video", "hello"));
		/**
		 * Version strings longer than 16 characters fail to encode.
		 */
		static final class_9139<class_9129, Hello> CODEC = class_9139.method_56437(
			(b, v) -> b.method_10788(v.version, 16),
			b -> new Hello(b.method_10800(16))
		);
		public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
	}

	record Ready(String json) implements class_8710 {
		static final class_8710.class_9154<Ready> TYPE = new class_8710.class_9154<>(class_2960.method_60655("qiwi_video", "ready"));
		static final class_9139<class_9129, Ready> CODEC = class_9139.method_56437(
			(b, v) -> b.method_10788(v.json, 512),
			b -> new Ready(b.method_10800(512))
		);
		public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
	}

	record State(String json) implements class_8710 {
		static final class_8710.class_9154<State> TYPE = new class_8710.class_9154<>(class_2960.method_60655("qiwi_video", "state"));
		/**
		 * State JSON is limited to 32767 characters.
		 */
		static final class_9139<class_9129, State> CODEC = class_9139.method_56437(
			(b, v) -> b.method_10788(v.json, 32767),
			b -> new State(b.method_10800(32767))
		);
		public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
	}
}
