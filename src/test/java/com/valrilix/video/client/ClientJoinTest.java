/*
 * Drives the client through the host's ticks and connection events. It checks the handshake first,
 * then the three ways the screen map is emptied: a disconnect, leaving the world (no world on a
 * tick), and a state that has gone stale. Each step refills the map with one screen through the
 * host's state message before emptying it.
 */
package com.valrilix.video.client;

import static com.valrilix.video.client.Client.mc;
import static com.valrilix.video.client.Client.screen;
import static com.valrilix.video.client.Client.state;
import static com.valrilix.video.client.Client.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

class ClientJoinTest {
	static final String ID = "00000000-0000-0000-0000-000000000001";

	@Test void handshakeEveryFortyTicksThenStateAndEachClear() {
		List<class_8710> sent = new ArrayList<>();
		// Captures every payload the client sends to the server, so the handshake can be compared
		// as a list.
		ClientPlayNetworking.server = sent::add;
		// Ticks until the first send or for at most 40 ticks; the next assertion shows the send
		// fell on a tick count divisible by 40.
		for (int i = 0; i < 40 && sent.isEmpty(); i++) tick();
		assertEquals(0, QiwiVideoClient.ticks % 40);
		assertEquals(List.of(new QiwiVideoClient.Hello("3"), new QiwiVideoClient.Ready("[]")), sent);

		state("[" + screen(ID, "") + "]");
		assertEquals(List.of(ID), List.copyOf(QiwiVideoClient.screens.keySet()));
		ClientPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(new class_634(), mc));
		assertTrue(QiwiVideoClient.screens.isEmpty());

		state("[" + screen(ID, "") + "]");
		// With no world the next tick must drop all screens; the world is restored so the later
		// steps can run.
		mc.field_1687 = null;
		tick();
		mc.field_1687 = new class_638();
		assertTrue(QiwiVideoClient.screens.isEmpty());

		state("[" + screen(ID, "") + "]");
		tick();
		assertEquals(1, QiwiVideoClient.screens.size());
		// Pushes the last state's time back by 6_100_000_000, so the next tick treats the state as
		// stale and clears the screens, while the tick just above, with a fresh state, kept the
		// one screen.
		QiwiVideoClient.lastState -= 6_100_000_000L;
		tick();
		assertTrue(QiwiVideoClient.screens.isEmpty());
	}
}
