/*
 * Runs RangeStream against a local Jetty server in which each path misbehaves in one way. The
 * tests check the construction-time HEAD check, the refusal of a plain 200 body, skips that never
 * fetch, a range answer that is cut short, and a close that interrupts a read. The server starts
 * once for all tests, on a free port, and stops after the last one.
 */
package com.valrilix.video.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RangeStreamTest {
	static Server server;
	static String base;

	/** /full ignores Range and answers 200, /huge claims 2 GB, /slow never answers a GET, /short cuts its second range short, the rest is 404. */
	@BeforeAll static void serve() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the connector
		// after start to build base.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new Handler.Abstract() {
			@Override public boolean handle(Request request, Response response, Callback callback) {
				String path = Request.getPathInContext(request);
				// Returning true without writing or completing the callback leaves every GET on
				// /slow hanging, which the close test relies on; its HEAD falls through and is
				// answered normally.
				if (path.equals("/slow") && request.getMethod().equals("GET")) return true;
				if (path.equals("/short")) {
					// 1 MiB of zeros and 20 bytes more; a range from past the first MiB is cut short after "abcd".
					String body = "";
					if (request.getMethod().equals("HEAD")) response.getHeaders().put(HttpHeader.CONTENT_LENGTH, 1_048_596L);
					else {
						// The header is taken as "bytes=from-to": the first 6 characters are
						// dropped and both ends are parsed as inclusive offsets.
						String[] range = request.getHeaders().get(HttpHeader.RANGE).substring(6).split("-");
						long from = Long.parseLong(range[0]), to = Long.parseLong(range[1]);
						response.setStatus(206);
						// For example, a range of 0-1048575 gets 1,048,576 zero bytes, but any
						// range starting at 1,048,576 or later gets only the four bytes "abcd",
						// however many it asked for.
						body = from < 1_048_576 ? "\0".repeat((int) (to - from + 1)) : "abcd";
					}
					Content.Sink.write(response, true, body, callback);
					return true;
				}
				// The HEAD on /huge claims 2,000,000,000 bytes with an empty body; /full and /slow
				// get a 200 with "abcd", so their size is 4.
				if (path.equals("/huge")) response.getHeaders().put(HttpHeader.CONTENT_LENGTH, 2_000_000_000L);
				else if (!path.equals("/full") && !path.equals("/slow")) response.setStatus(404);
				Content.Sink.write(response, true, path.equals("/huge") ? "" : "abcd", callback);
				return true;
			}
		});
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll static void stop() throws Exception {
		server.stop();
	}

	@Test void headMustFindTheMediaWithAUsableSize() {
		// Both failures come from the constructor's HEAD request: a 404 status and a claimed size
		// too large to use.
		assertEquals("Video is not ready (HTTP 404)", assertThrows(IOException.class, () -> new RangeStream(base + "/missing")).getMessage());
		assertEquals("Invalid media size", assertThrows(IOException.class, () -> new RangeStream(base + "/huge")).getMessage());
	}

	@Test void aWholeBodyInsteadOfPartialContentFails() throws IOException {
		try (RangeStream s = new RangeStream(base + "/full")) {
			assertEquals("HTTP Range unsupported", assertThrows(IOException.class, s::read).getMessage());
		}
	}

	/**
	 * The size 4 comes from the HEAD. Skipping 3 and then 1 of the 10 asked reaches the end, so
	 * read gives -1 without a GET; a GET on /full would have failed with "HTTP Range unsupported".
	 */
	@Test void skipStopsAtTheEndAndFetchesNothing() throws IOException {
		try (RangeStream s = new RangeStream(base + "/full")) {
			assertEquals(3, s.skip(3));
			assertEquals(1, s.skip(10));
			assertEquals(-1, s.read());
		}
	}

	/**
	 * The first read fetches a window of zeros from offset 0, and the mark is set at offset 1. The
	 * skip jumps past the first MiB, where the answer is cut short and must raise EOF. Reading
	 * after the reset must still give a zero, so the four short bytes were not kept as if they
	 * were part of the old window.
	 */
	@Test void aCutShortRangeLeavesNoBytesUnderTheOldWindow() throws IOException {
		try (RangeStream s = new RangeStream(base + "/short")) {
			assertEquals(0, s.read());
			s.mark(0);
			s.skip(1_048_576);
			assertEquals("Truncated media range", assertThrows(EOFException.class, s::read).getMessage());
			s.reset();
			assertEquals(0, s.read());
		}
	}

	/**
	 * Another thread closes the stream after 300 ms, and the GET it is blocked on never answers;
	 * read must throw, and well within 3 seconds.
	 */
	@Test void closeAbortsABlockedRead() throws Exception {
		RangeStream s = new RangeStream(base + "/slow");
		long start = System.nanoTime();
		Thread closer = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException ignored) {
			}
			s.close();
		});
		closer.start();
		assertThrows(IOException.class, s::read);
		assertTrue(System.nanoTime() - start < 3_000_000_000L);
	}
}
