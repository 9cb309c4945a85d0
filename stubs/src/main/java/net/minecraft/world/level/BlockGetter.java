// Stand-in for Minecraft's BlockGetter (no registry serves it); written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.jspecify.annotations.Nullable;

public interface BlockGetter {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Fixed overworld limits; the game takes them from each level's dimension type.
     */
    default int getMinY() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }
}
