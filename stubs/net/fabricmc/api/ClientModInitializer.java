// Stand-in for Fabric Loader's client entrypoint type; the host example creates the mod's and calls it.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
