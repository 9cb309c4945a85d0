// Stand-in for Minecraft's LevelReader (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    /**
     * Only the build height is checked in this stub; Minecraft also needs the chunk loaded.
     */
    default boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
}
