// Stand-in for Fabric API's event: listeners kept in registration order, which the host invokes.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** The host fires the event by calling each listener. */
	public void invoke(Consumer<T> call) {
		listeners.forEach(call);
	}
}
