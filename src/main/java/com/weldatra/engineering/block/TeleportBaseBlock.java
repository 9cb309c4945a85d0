/*
 * Defines a plain portal frame block and holds the connection-flag helpers that
 * TeleportAnchorBlock also uses. Each of the six directions maps to a vanilla boolean property,
 * and a side's flag is true when TeleportPortalStructure.isFrame accepts that neighbour's state.
 * Placement computes all six flags from the world. Each neighbour update rewrites only the flag on
 * the side it came from.
 */
package com.weldatra.engineering.block;

import com.weldatra.engineering.portal.TeleportPortalStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * Portal frame block with connected textures: each side connects to a neighbouring frame block
 * (base or anchor). ACTIVE and PHASE are set by the anchor while its portal is open.
 */
public class TeleportBaseBlock extends Block {
    public static final BooleanProperty ACTIVE = BlockStateProperties.ENABLED;
    /**
     * Four phases, 0 to 3; the default state uses 0.
     */
    public static final IntegerProperty PHASE = IntegerProperty.create("phase", 0, 3);

    public TeleportBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(withoutConnections(stateDefinition.any()).setValue(ACTIVE, false).setValue(PHASE, 0));
    }

    /**
     * Returns the state with its six connection flags recomputed from the neighbours. States
     * without connection flags come back unchanged.
     */
    public static BlockState connectedState(BlockGetter level, BlockPos pos, BlockState state) {
        BlockState connected = state;
        for (Direction direction : Direction.values()) {
            BooleanProperty property = connection(direction);
            // The check lets this helper run on any block's state; sides whose property is absent
            // are simply skipped.
            if (connected.hasProperty(property)) {
                // Reads the block one step away in this direction. For example, DOWN looks at the
                // block below pos and sets the DOWN flag from it.
                connected = connected.setValue(property, TeleportPortalStructure.isFrame(level.getBlockState(pos.relative(direction))));
            }
        }
        return connected;
    }

    static BooleanProperty connection(Direction direction) {
        // The switch covers all six Direction values, so it needs no default branch.
        return switch (direction) {
            case DOWN -> BlockStateProperties.DOWN;
            case UP -> BlockStateProperties.UP;
            case NORTH -> BlockStateProperties.NORTH;
            case SOUTH -> BlockStateProperties.SOUTH;
            case WEST -> BlockStateProperties.WEST;
            case EAST -> BlockStateProperties.EAST;
        };
    }

    static BlockState withoutConnections(BlockState state) {
        BlockState cleared = state;
        for (Direction direction : Direction.values()) {
            // Sets every one of the six flags to false; the state must have all six registered
            // through addConnections.
            cleared = cleared.setValue(connection(direction), false);
        }
        return cleared;
    }

    static void addConnections(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction direction : Direction.values()) {
            builder.add(connection(direction));
        }
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return connectedState(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Only the side facing the updated neighbour is recomputed; the other five flags keep
        // their current values.
        return state.setValue(connection(direction), TeleportPortalStructure.isFrame(neighborState));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        addConnections(builder);
        // Connections first, then ACTIVE and PHASE, which together cover every property the
        // constructor's default sets.
        builder.add(ACTIVE, PHASE);
    }
}
