// Stand-in for Minecraft's packet buffer: strings as a length and UTF-8 bytes. As on the network, a
// string longer than its limit fails to write or to read.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class class_9129 {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteBuffer in;

	public class_9129 method_10788(String value, int max) {
		if (value.length() > max) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + max + ")");
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
		out.writeBytes(bytes);
		return this;
	}

	public String method_10800(int max) {
		if (in == null) in = ByteBuffer.wrap(out.toByteArray());
		int length = in.getInt();
		if (length > max * 3) throw new IllegalArgumentException("String too long (" + length + " bytes, max " + max * 3 + ")");
		String value = new String(in.array(), in.position(), length, StandardCharsets.UTF_8);
		in.position(in.position() + length);
		if (value.length() > max) throw new IllegalArgumentException("String too long (" + value.length() + " characters, max " + max + ")");
		return value;
	}
}
