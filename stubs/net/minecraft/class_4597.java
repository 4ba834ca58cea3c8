// Stand-in for Minecraft's vertex consumer provider. With no GPU here, drawing a layer keeps its
// vertices (position after the pose, then u and v) in drawn for the host to show.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public interface class_4597 {
	class_4588 method_73477(class_1921 layer);

	class class_4598 implements class_4597 {
		private final Map<class_1921, List<float[]>> pending = new HashMap<>();
		public final Map<class_1921, List<float[]>> drawn = new LinkedHashMap<>();

		@Override public class_4588 method_73477(class_1921 layer) {
			List<float[]> vertices = pending.computeIfAbsent(layer, l -> new ArrayList<>());
			return new class_4588() {
				@Override public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
					Vector3f p = entry.pose.transformPosition(x, y, z, new Vector3f());
					vertices.add(new float[] {p.x, p.y, p.z, 0, 0});
					return this;
				}

				@Override public class_4588 method_22913(float u, float v) {
					float[] last = vertices.get(vertices.size() - 1);
					last[3] = u;
					last[4] = v;
					return this;
				}
			};
		}

		public void method_22994(class_1921 layer) {
			List<float[]> vertices = pending.remove(layer);
			if (vertices != null) drawn.put(layer, vertices);
		}
	}
}
