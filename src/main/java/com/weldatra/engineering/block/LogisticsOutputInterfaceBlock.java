/*
 * An interface block fixed to OUTPUT mode, so it gets ROLE 2, the attachment shape and facing, and
 * no topology invalidation.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.storage.StorageAccessMode;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class LogisticsOutputInterfaceBlock extends LogisticsInterfaceBlock {
    /**
     * Decoding with this codec rebuilds the block with OUTPUT; the parent codec would give
     * DISABLED.
     */
    public static final MapCodec<LogisticsOutputInterfaceBlock> CODEC =
            simpleCodec(LogisticsOutputInterfaceBlock::new);

    public LogisticsOutputInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties, StorageAccessMode.OUTPUT);
    }

    @Override
    public MapCodec<LogisticsOutputInterfaceBlock> codec() {
        return CODEC;
    }
}
