// Stand-in for Minecraft's BedBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    /**
     * Takes only properties, whereas Minecraft's BedBlock also takes a dye colour and makes a
     * block entity; OCCUPIED is left at the state definition's first value.
     */
    public BedBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART, OCCUPIED); }
}
