/*
 * Sends state messages through the test client's receiver and checks which screens the client
 * keeps, and which media URLs it accepts. Message-wide faults (too many entries, a non-UUID id)
 * reject the whole message and leave the map as it was. Faults within a single entry drop just
 * that screen and remove it if it was present. The clear after each test keeps one test's screens
 * from reaching the next.
 */
package com.valrilix.video.client;

import static com.valrilix.video.client.Client.screen;
import static com.valrilix.video.client.Client.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StateTest {
	static final String A = "00000000-0000-0000-0000-00000000000a", B = "00000000-0000-0000-0000-00000000000b",
		C = "00000000-0000-0000-0000-00000000000c", D = "00000000-0000-0000-0000-00000000000d";

	@AfterEach void clear() {
		QiwiVideoClient.clear();
	}

	@Test void stateKeepsValidScreensAndSkipsOrRejectsBadOnes() {
		state("[" + screen(A, "") + "," + screen(B, "") + "]");
		assertEquals(Set.of(A, B), QiwiVideoClient.screens.keySet());
		// Kept so the last check can show that an update changes this same Surface in place and
		// does not replace it.
		QiwiVideoClient.Surface a = QiwiVideoClient.screens.get(A);

		// More than eight entries: the whole message is ignored.
		state("[" + String.join(",", Collections.nCopies(9, screen(C, ""))) + "]");
		assertEquals(Set.of(A, B), QiwiVideoClient.screens.keySet());
		// A non-UUID id aborts the message before anything is removed.
		state("[" + screen(A, "") + "," + screen("not-a-uuid", "") + "]");
		assertEquals(Set.of(A, B), QiwiVideoClient.screens.keySet());

		// A refused URL, 80×46 and a normal that is not one unit are skipped and removed; 80×45 passes.
		state("[" + screen(A, "\"width\":80,\"height\":45") + "," + screen(B, "\"url\":\"http://127.0.0.1:9847/media/testVideo01-hd.mkv\"")
			+ "," + screen(C, "\"width\":80,\"height\":46") + "," + screen(D, "\"nx\":1,\"nz\":1") + "]");
		assertEquals(Set.of(A), QiwiVideoClient.screens.keySet());
		assertSame(a, QiwiVideoClient.screens.get(A));
		assertEquals(80, a.width);
	}

	@Test void allowedTakesOnlyTheMediaHostOrLoopbackInLocalTestMode() {
		String name = "abc_DEF-123";
		// A media-host URL is accepted only as https, with no port and no user part, under
		// /minecraft/video/. The second argument chooses which file ending is expected: false
		// wants -hd.mkv and true wants -hd-audio.mka.
		assertTrue(QiwiVideoClient.allowed("https://mods.media-host.example/minecraft/video/" + name + "-hd.mkv", false));
		assertTrue(QiwiVideoClient.allowed("http://127.0.0.1:9846/media/" + name + "-hd-audio.mka", true));
		assertFalse(QiwiVideoClient.allowed("http://127.0.0.1:9846/media/" + name + "-hd.mkv", true));
		assertFalse(QiwiVideoClient.allowed("http://mods.media-host.example/minecraft/video/" + name + "-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("https://mods.media-host.example:8443/minecraft/video/" + name + "-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("https://user@mods.media-host.example/minecraft/video/" + name + "-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("http://localhost:9846/media/" + name + "-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("http://127.0.0.1:9846/media/abc-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("http://127.0.0.1:9846/other/" + name + "-hd.mkv", false));
		assertFalse(QiwiVideoClient.allowed("not a url", false));
		// With the property cleared, local test mode is off and the loopback URL is refused. The
		// finally block restores the property so later tests still run in local test mode.
		System.clearProperty("qiwi.video.localTest");
		try {
			assertFalse(QiwiVideoClient.allowed("http://127.0.0.1:9846/media/" + name + "-hd.mkv", false));
		} finally {
			System.setProperty("qiwi.video.localTest", "true");
		}
	}
}
