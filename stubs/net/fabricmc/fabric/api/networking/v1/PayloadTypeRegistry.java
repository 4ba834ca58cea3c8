// Stand-in for Fabric API's payload registry: the codec of each channel, by which payloads cross the network.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
	private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry(), S2C = new PayloadTypeRegistry();
	private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

	public static PayloadTypeRegistry playC2S() {
		return C2S;
	}

	public static PayloadTypeRegistry playS2C() {
		return S2C;
	}

	public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
		codecs.put(id.id(), codec);
	}

	/** Reads a payload of the channel from the bytes that arrived. */
	public class_8710 decode(class_2960 channel, class_9129 buf) {
		return codecs.get(channel).decode(buf);
	}

	/** Writes the payload through its channel's codec and reads it back, as the other side does. */
	@SuppressWarnings("unchecked")
	public class_8710 cross(class_8710 payload) {
		class_2960 channel = payload.method_56479().id();
		class_9129 buf = new class_9129();
		((class_9139<class_9129, class_8710>) codecs.get(channel)).encode(buf, payload);
		return decode(channel, buf);
	}
}
