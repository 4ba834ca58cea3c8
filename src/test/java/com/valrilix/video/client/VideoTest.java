/*
 * Plays test clips on one screen through the test client and checks each stage of the video path.
 * It covers the frame's scaled size, the texture upload matching the decoder's pixels, the saved
 * decoded.png, and the quad drawn in camera-relative coordinates. It also checks culling from
 * behind and beyond range, a held frame while paused, ready reporting after the handshake, and a
 * switch to a portrait clip.
 */
package com.valrilix.video.client;

import static com.valrilix.video.client.Client.await;
import static com.valrilix.video.client.Client.mc;
import static com.valrilix.video.client.Client.screen;
import static com.valrilix.video.client.Client.state;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_8710;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class VideoTest {
	static final String ID = "00000000-0000-0000-0000-000000000002";

	@AfterEach void clear() {
		QiwiVideoClient.clear();
	}

	@Test void framesAreScaledUploadedAndDrawnFittedFacingTheNormal() throws Exception {
		// An 8×8 screen facing +x; its quad's centre is (1.08, -3, -3).
		state("[" + screen(ID, "\"ready\":true,\"width\":8,\"height\":8") + "]");
		QiwiVideoClient.Surface s = QiwiVideoClient.screens.get(ID);
		// Waits until the decoder reports healthy and has produced at least one frame, so the
		// first render has something to upload.
		await(() -> s.decoder.healthy && s.decoder.sequence > 0);
		class_4184 camera = new class_4184();
		camera.pos = new class_243(6, -3, -3);
		var drawn = mc.method_22940().method_23000().drawn;
		drawn.clear();
		// Holding the decoder's lock stops new pixels from replacing the frame while it is
		// uploaded and compared byte for byte.
		synchronized (s.decoder.lock) {
			Client.frame(camera);
			// The 1280×720 source at low quality is 854×480.
			assertEquals(854, s.tw);
			assertEquals(480, s.th);
			class_1043 texture = (class_1043) mc.method_1531().textures.get(class_2960.method_60655("qiwi_video", ID));
			assertSame(s.texture, texture);
			assertEquals(1, texture.uploads);
			// duplicate().clear() compares the whole pixel buffer without moving the decoder's own
			// position or limit.
			assertEquals(s.decoder.pixels.duplicate().clear(), MemoryUtil.memByteBuffer(texture.method_4525().method_67769(), 854 * 480 * 4));
		}
		assertTrue(new File(mc.field_1697, "decoded.png").isFile());
		// Width-limited: 8 wide and 8 × 480 / 854 high, across (-nz, nx) from the camera-relative centre.
		List<float[]> quad = drawn.get(s.renderType);
		// Worked numbers: the half width is 4 and the half height is 4 × 480 / 854 ≈ 2.248. The x
		// value is 1.08 − 6 = −4.92, and y and z are relative to a centre level with the camera.
		// The vertices run top, bottom, bottom, top, with u = 0 at z = +4 and u = 1 at z = −4.
		float b = 4f * 480 / 854;
		assertArrayEquals(new float[] {-4.92f, b, 4, 0, 0}, quad.get(0), 1e-4f);
		assertArrayEquals(new float[] {-4.92f, -b, 4, 0, 1}, quad.get(1), 1e-4f);
		assertArrayEquals(new float[] {-4.92f, -b, -4, 1, 1}, quad.get(2), 1e-4f);
		assertArrayEquals(new float[] {-4.92f, b, -4, 1, 0}, quad.get(3), 1e-4f);

		// Nothing is drawn from behind the screen or from beyond 128 blocks.
		drawn.clear();
		// x = −2 is on the far side of the +x normal; at x = 130 the centre is 128.92 blocks away,
		// past the 128-block limit.
		camera.pos = new class_243(-2, -3, -3);
		Client.frame(camera);
		camera.pos = new class_243(130, -3, -3);
		Client.frame(camera);
		assertTrue(drawn.isEmpty());

		// Paused, one frame is held.
		state("[" + screen(ID, "\"ready\":true,\"width\":8,\"height\":8,\"play\":false") + "]");
		// The first wait lets the pause take effect; after that the frame sequence must not
		// advance over 300 ms.
		Thread.sleep(200);
		long held = s.decoder.sequence;
		Thread.sleep(300);
		assertEquals(held, s.decoder.sequence);

		// A healthy screen with a texture is reported ready.
		List<class_8710> sent = new ArrayList<>();
		ClientPlayNetworking.server = sent::add;
		for (int i = 0; i < 40; i++) Client.tick();
		// The 40 ticks reach one handshake, sent as Hello then Ready, so index 1 is the Ready, now
		// naming this screen.
		assertEquals(new QiwiVideoClient.Ready("[\"" + ID + "\"]"), sent.get(1));

		// A portrait clip of the same pixel count, 480×854 at low, is drawn at its own size.
		state("[" + screen(ID, "\"ready\":true,\"width\":8,\"height\":8,\"video\":\"testVideo02\",\"url\":\"" + Client.media("testVideo02-hd.mkv") + "\"") + "]");
		// A sequence past the held value means the new clip has produced a frame.
		await(() -> s.decoder.sequence > held);
		camera.pos = new class_243(6, -3, -3);
		Client.frame(camera);
		assertEquals(480, s.tw);
		assertEquals(854, s.th);
	}
}
