// Stand-in for Minecraft's block state: the block's id.
package net.minecraft;

public record class_2680(String block) {
}
