// Stand-in for Blaze3D's depth test functions.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
	LEQUAL_DEPTH_TEST
}
