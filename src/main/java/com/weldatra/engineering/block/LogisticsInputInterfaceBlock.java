package com.weldatra.engineering.block;

import com.weldatra.engineering.storage.StorageAccessMode;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Makes a logistics interface block fixed to StorageAccessMode.INPUT. All other behaviour comes
 * from LogisticsInterfaceBlock, which receives that mode through its constructor.
 */
public final class LogisticsInputInterfaceBlock extends LogisticsInterfaceBlock {
	/**
	 * This codec rebuilds the input variant from properties alone, since the mode is fixed in the
	 * constructor.
	 */
	public static final MapCodec<LogisticsInputInterfaceBlock> CODEC = simpleCodec(LogisticsInputInterfaceBlock::new);

	public LogisticsInputInterfaceBlock(BlockBehaviour.Properties properties) {
		super(properties, StorageAccessMode.INPUT);
	}

	@Override
	public MapCodec<LogisticsInputInterfaceBlock> codec() {
		return CODEC;
	}
}
