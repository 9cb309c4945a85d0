// Stand-in for Minecraft's LeverBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import org.jspecify.annotations.Nullable;

public class LeverBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = EnumProperty.create("face", AttachFace.class);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public LeverBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACE, AttachFace.WALL));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACE, FACING, POWERED); }

    /**
     * Only toggles POWERED, unlike Minecraft's lever, which also updates neighbours, plays a sound
     * and emits a game event.
     */
    public void pull(BlockState state, Level level, BlockPos pos, @Nullable Player player) {
        level.setBlock(pos, state.setValue(POWERED, !state.getValue(POWERED)), UPDATE_ALL);
    }
}
