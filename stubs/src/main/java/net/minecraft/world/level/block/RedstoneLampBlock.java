// Stand-in for Minecraft's RedstoneLampBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Never reacts to redstone power, unlike Minecraft's lamp, so LIT changes only when set directly.
 */
public class RedstoneLampBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RedstoneLampBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
