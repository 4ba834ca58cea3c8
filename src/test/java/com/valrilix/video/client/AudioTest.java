package com.valrilix.video.client;

import static com.valrilix.video.client.Client.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class AudioTest {
	/** Plays in real time once started, as the sound device does, and keeps what it was given. */
	static final class PacedSink implements AudioDecoder.Sink {
		final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		volatile long started;

		@Override public int capacity() { return 19200; }
		@Override public int available() { return capacity() - (int) (heard.size() / 4 - played()) * 4; }
		@Override public long played() { return started == 0 ? 0 : Math.min(heard.size() / 4, (System.nanoTime() - started) * 48 / 1_000_000); }
		@Override public void start() { started = System.nanoTime(); }
		@Override public void write(byte[] b, int n) { heard.write(b, 0, n); }
		@Override public void close() {}
	}

	/** A playing state for the test tone, three seconds of a 440 Hz sine of amplitude 0.5, at volume 50 and radius 10. */
	static JsonObject state(String fields) {
		return JsonParser.parseString("{\"audioUrl\":\"" + Client.media("testVideo01-hd-audio.mka") + "\",\"hasAudio\":true,\"video\":\"testVideo01\","
			+ "\"ready\":true,\"play\":true,\"position\":0,\"speed\":1,\"volume\":50,\"audioRadius\":10,\"revision\":1" + fields + "}").getAsJsonObject();
	}

	@Test void samplesReachTheSinkScaledByTheGain() throws Exception {
		PacedSink sink = new PacedSink();
		AudioDecoder audio = new AudioDecoder(() -> sink);
		audio.update(state(""));
		// Within 15% of the radius at full listener volume, so the gain is the message's 50%.
		audio.listener(1, 1);
		await(() -> sink.heard.size() > 48_000 * 4 / 2);
		assertTrue(Double.isFinite(audio.playhead()));
		audio.close();
		assertTrue(Double.isNaN(audio.playhead()));
		// Past the fade-in, the loudest sample is the tone's 0.5 times the gain.
		ByteBuffer pcm = ByteBuffer.wrap(sink.heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		int peak = 0;
		for (int i = 4800; i < pcm.limit() / 4; i++) peak = Math.max(peak, Math.abs(pcm.getShort(i * 4)));
		assertEquals(0.25 * 32767, peak, 0.01 * 32767);
	}

	@Test void gainFollowsDistanceVolumeAndTheLastValidState() {
		assertEquals(1, AudioDecoder.attenuation(1.5, 10));
		assertEquals(0.631, AudioDecoder.attenuation(5, 10), 1e-3);
		assertEquals(0, AudioDecoder.attenuation(10, 10));
		assertEquals(0, AudioDecoder.attenuation(50, 10));
		try (AudioDecoder audio = new AudioDecoder(PacedSink::new)) {
			audio.update(state(",\"ready\":false"));
			// The listener's volume is clamped to 1.
			audio.listener(5, 2);
			assertEquals(0.316, audio.gain(), 1e-3);
			// An out-of-range speed keeps the previous state, volume 50.
			audio.update(state(",\"ready\":false,\"volume\":100,\"speed\":3"));
			assertEquals(0.316, audio.gain(), 1e-3);
			// A message without audio clears it.
			audio.update(JsonParser.parseString("{\"video\":\"testVideo01\"}").getAsJsonObject());
			assertEquals(0, audio.gain());
		}
	}

	@Test void tempoIsChainedInHalvesBelowHalfSpeed() {
		String format = "aformat=sample_fmts=flt:sample_rates=48000:channel_layouts=stereo";
		assertEquals("atempo=0.5,atempo=0.6," + format, AudioDecoder.filter(0.3));
		assertEquals("atempo=1.5," + format, AudioDecoder.filter(1.5));
		assertEquals(format, AudioDecoder.filter(1));
	}
}
