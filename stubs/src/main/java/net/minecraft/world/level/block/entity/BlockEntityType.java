// Stand-in for Minecraft's BlockEntityType (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /**
     * Built with no valid blocks, whereas Minecraft's CHEST type lists the chest block.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new);

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.of(validBlocks);
    }

}
