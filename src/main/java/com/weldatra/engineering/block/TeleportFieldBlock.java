/*
 * Defines the block that fills an open portal, oriented by a horizontal AXIS. Its shape is a thin
 * slab lying along that axis. Any entity inside is marked as standing in this portal, and the game
 * then asks getPortalDestination, which defers to TeleportPortalService. When a neighbour in the
 * portal plane changes, the block asks TeleportPortalStructure whether a frame still encloses it
 * and turns into air if not.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.portal.TeleportPortalService;
import com.weldatra.engineering.portal.TeleportPortalStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Surface of an open teleport portal. Entities inside are sent to the anchor's selected
 * destination; the field disappears when its frame no longer encloses it.
 */
public class TeleportFieldBlock extends Block implements Portal {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * A 4-pixel slab centred across the portal plane, matching the field models.
     */
    private static final VoxelShape X_AXIS_SHAPE = Shapes.box(0.0D, 0.0D, 0.375D, 1.0D, 1.0D, 0.625D);
    /**
     * Mirror of the X shape: full depth along Z, only 0.375 to 0.625 across X.
     */
    private static final VoxelShape Z_AXIS_SHAPE = Shapes.box(0.375D, 0.0D, 0.0D, 0.625D, 1.0D, 1.0D);

    public TeleportFieldBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to the X axis; the axis is a property of the state and is set by whoever places
        // the field.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, an X-axis field uses X_AXIS_SHAPE, spanning the full X width but only a
        // quarter block in Z.
        return state.getValue(AXIS) == Direction.Axis.X ? X_AXIS_SHAPE : Z_AXIS_SHAPE;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Neighbours across the plane cannot break the frame, so only in-plane changes are checked.
        if (direction.getAxis() != Direction.Axis.Y && direction.getAxis() != state.getValue(AXIS)) {
            // For an X-axis field, changes from north or south (the Z axis) return here unchanged;
            // east, west, up and down go on to resolution.
            return state;
        }
        // Resolves the frame starting from this interior cell. An empty result replaces it with
        // air, and that change in turn notifies neighbouring field cells so they run the same
        // check.
        return TeleportPortalStructure.resolveFromInterior(level, pos, state.getValue(AXIS)).isPresent()
                ? state
                : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
        // Only records the portal contact; when the transition actually happens is left to the
        // game's portal handling.
        entity.setAsInsidePortal(this, pos);
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // The axis is read from the block state currently stored at pos rather than from a
        // passed-in state.
        return TeleportPortalService.destination(level, entity, pos, level.getBlockState(pos).getValue(AXIS));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
}
