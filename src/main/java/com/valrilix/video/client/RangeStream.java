/*
 * Presents a remote HTTP file as a seekable InputStream. The constructor sends HEAD to learn the
 * size; read fetches windows of up to 1 MiB with Range GETs into a cache, while skip, mark and
 * reset only move position, so the next read outside the cache triggers a new request. close sets
 * a volatile flag and disconnects the current connection, which aborts a blocked request.
 */
package com.valrilix.video.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

final class RangeStream extends InputStream {
	private final URI uri;
	private final long size;
	private long position, mark, base = -1;
	private byte[] cache = new byte[0];
	private volatile boolean closed;
	private volatile HttpURLConnection current;

	RangeStream(String url) throws IOException {
		uri = URI.create(url);
		HttpURLConnection c = open("HEAD");
		try {
			if (c.getResponseCode() != 200) throw new IOException("Video is not ready (HTTP " + c.getResponseCode() + ")");
			size = c.getContentLengthLong();
			// Only sizes from 1 byte to 1.6 billion bytes are accepted.
			if (size <= 0 || size > 1_600_000_000L) throw new IOException("Invalid media size");
		} finally {
			c.disconnect();
			current = null;
		}
	}

	private HttpURLConnection open(String method) throws IOException {
		if (closed) throw new IOException("Closed");
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
		current = c;
		c.setRequestMethod(method);
		// Redirects are not followed, so a 3xx answer fails the 200 or 206 checks.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	@Override public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override public int read(byte[] b, int off, int len) throws IOException {
		if (closed) throw new IOException("Closed");
		if (len == 0) return 0;
		if (position >= size) return -1;
		// Fetch the next chunk of up to 1 MiB when the position is outside the cache
		if (base < 0 || position < base || position >= base + cache.length) {
			long end = Math.min(size - 1, position + 1_048_576 - 1);
			HttpURLConnection c = open("GET");
			c.setRequestProperty("Range", "bytes=" + position + "-" + end);
			try {
				// A plain 200 with the full body is rejected; the server must answer 206.
				if (c.getResponseCode() != 206) throw new IOException("HTTP Range unsupported");
				try (InputStream in = c.getInputStream()) {
					cache = in.readNBytes((int) (end - position + 1));
					// base moves with cache, so a cut-short range leaves no bytes under the old offset.
					base = position;
					if (cache.length != end - position + 1) throw new EOFException("Truncated media range");
				}
			} finally {
				c.disconnect();
				current = null;
			}
		}
		int n = Math.min(len, (int) (base + cache.length - position));
		System.arraycopy(cache, (int) (position - base), b, off, n);
		position += n;
		return n;
	}

	/**
	 * Never fetches anything and clamps at end of file, so skipping past the end returns fewer
	 * than n.
	 */
	@Override public long skip(long n) {
		if (n <= 0) return 0;
		long d = Math.min(n, size - position);
		position += d;
		return d;
	}
	@Override public boolean markSupported() { return true; }
	@Override public void mark(int limit) { mark = position; }
	@Override public void reset() { position = mark; }
	@Override public void close() {
		closed = true;
		HttpURLConnection c = current;
		if (c != null) c.disconnect();
	}
}
