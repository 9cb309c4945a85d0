// Stand-in for Minecraft's BlockUtil (no registry serves it); written from the mod's calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;

public final class BlockUtil {
    private BlockUtil() {}

    public record FoundRectangle(BlockPos minCorner, int axis1Size, int axis2Size) {
    }
}
