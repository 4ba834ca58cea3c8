// Stand-in for Fabric API's client networking. The host plays the server: it names the channels it
// accepts, receives what the client sends, and hands in the bytes it sends; all cross through codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

public final class ClientPlayNetworking {
	public static final Set<class_2960> serverChannels = ConcurrentHashMap.newKeySet();
	public static volatile Consumer<class_8710> server = payload -> {};
	private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();

	public interface Context {
		class_310 client();
	}

	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		return receivers.putIfAbsent(type.id(), handler) == null;
	}

	public static boolean canSend(class_8710.class_9154<?> type) {
		return serverChannels.contains(type.id());
	}

	public static void send(class_8710 payload) {
		if (!canSend(payload.method_56479())) throw new IllegalStateException("Server does not accept " + payload.method_56479().id());
		server.accept(PayloadTypeRegistry.playC2S().cross(payload));
	}

	/** The server's bytes on a channel reach its receiver on the calling (network) thread. */
	@SuppressWarnings("unchecked")
	public static void receive(class_2960 channel, class_9129 buf) {
		var handler = (PlayPayloadHandler<class_8710>) receivers.get(channel);
		if (handler != null) handler.receive(PayloadTypeRegistry.playS2C().decode(channel, buf), class_310::method_1551);
	}
}
