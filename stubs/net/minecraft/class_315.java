// Stand-in for Minecraft's options: the volume of each sound category, 0 to 1, full unless set.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_315 {
	public final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);

	public float method_71978(class_3419 category) {
		return volumes.getOrDefault(category, 1f);
	}
}
