/*
 * Builds projection data (a one-item stack plus the block state to show) from a held item, an
 * existing marker or a clicked block, and places, changes or removes projection marker blocks on
 * the server with an overlay message and particle and sound feedback. quickEdit is the main entry
 * point: it rewrites a clicked marker when the off hand holds a usable material, and otherwise
 * places a new marker beside the clicked face using the first source that yields a projection. The
 * placement state is chosen in order: a wall-attached variant against the projected support, then
 * the block item's own placement logic, then the material's default state. resolveSupportedState
 * applies the same wall-variant lookup to saved states that can no longer survive where they are.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.block.ProjectionMarkerBlock;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Placement helpers for projection markers. Uses the held block's placement state
 * where possible, otherwise falls back to the material's default state.
 */
public final class ProjectionMarkerPlacement {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ProjectionMarkerPlacement() {
    }

    @Nullable
    public static ProjectionData fromOffhand(Player player, BlockHitResult hitResult) {
        // With no projected clicked state the wall-variant step always returns null, so placement
        // starts from the item's own placement logic.
        return fromOffhand(player, hitResult, null);
    }

    @Nullable
    public static ProjectionData fromOffhand(
        Player player,
        BlockHitResult hitResult,
        @Nullable BlockState projectedClickedState
    ) {
        return fromHand(player, InteractionHand.OFF_HAND, hitResult, projectedClickedState);
    }

    /**
     * Returns null when the held stack does not resolve to a projection material, for example an
     * empty hand; otherwise the result holds a one-item copy of the held stack and a state chosen
     * in three steps.
     */
    @Nullable
    public static ProjectionData fromHand(
        Player player,
        InteractionHand hand,
        BlockHitResult hitResult,
        @Nullable BlockState projectedClickedState
    ) {
        ItemStack heldStack = player.getItemInHand(hand);
        var material =
            ProjectionMaterialAdapter.resolve(heldStack).orElse(null);
        if (material == null) {
            return null;
        }

        // The hit face belongs to the clicked block, so a horizontal face means the projected
        // block would hang on that block's side; the support test uses the projected state rather
        // than whatever is really at that position.
        BlockState placementState = wallAttachedStateForProjectedSupport(
            player.level(),
            hitResult.getBlockPos(),
            hitResult.getDirection(),
            heldStack,
            material.placementState().getBlock(),
            projectedClickedState
        );
        // placementStateFor never returns null, so once this branch runs the material fallback
        // below is skipped.
        if (placementState == null && heldStack.getItem() instanceof BlockItem blockItem) {
            placementState = placementStateFor(player, hand, heldStack, blockItem, hitResult);
        }
        // Reached only when no wall variant applies and the held item is not a BlockItem.
        if (placementState == null) {
            placementState = material.placementState();
        }

        // copyWithCount(1) gives a new one-item stack, so the projection records a single unit
        // regardless of how many the player holds.
        return new ProjectionData(heldStack.copyWithCount(1), placementState);
    }

    /**
     * Echoes a marker's stored stack and state so quickEdit can copy an existing marker onto the
     * neighbouring position; null when the marker holds nothing.
     */
    @Nullable
    public static ProjectionData fromMarker(ProjectionMarkerBlockEntity marker) {
        return marker.hasProjectedStack()
            ? new ProjectionData(marker.projectedStack(), marker.projectedState())
            : null;
    }

    /**
     * Keeps the exact clicked state, properties such as facing included, while the required stack
     * comes from the adapter; null for air or blocks with no block item.
     */
    @Nullable
    public static ProjectionData fromClickedState(BlockState clickedState) {
        return ProjectionMaterialAdapter.resolve(clickedState)
            .map(material -> new ProjectionData(material.requiredStack(), clickedState))
            .orElse(null);
    }

    /**
     * Returns false and leaves the world unchanged when the target fails canPlaceMarkerAt; player
     * may be null, in which case only the world and effects change.
     */
    public static boolean placeMarker(ServerLevel level, BlockPos targetPos, ProjectionData projection, @Nullable Player player) {
        if (!canPlaceMarkerAt(level, targetPos)) {
            if (player != null) {
                player.sendOverlayMessage(Component.translatable("message.etg_engineering.projection_blueprint.blocked"));
            }
            return false;
        }
        // UPDATE_ALL notifies neighbours and clients; the projection is stored only if the placed
        // block produced a marker block entity.
        level.setBlock(targetPos, ModBlocks.PROJECTION_MARKER.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(targetPos) instanceof ProjectionMarkerBlockEntity marker) {
            marker.setProjection(projection.stack(), projection.state());
        }
        if (player != null) {
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.projection_blueprint.placed",
                projection.stack().getHoverName()
            ));
        }
        // Effects play at the block centre on both success paths of placement, change and removal.
        playBlueprintEffects(level, targetPos);
        return true;
    }

    /**
     * Clears whatever block is at markerPos; removeBlock does not drop items, and a null player
     * only skips the message.
     */
    public static void removeMarker(ServerLevel level, BlockPos markerPos, @Nullable Player player) {
        level.removeBlock(markerPos, false);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.projection_blueprint.removed"));
        }
        playBlueprintEffects(level, markerPos);
    }

    /**
     * Example: off hand holding stone while clicking a marker switches that marker to stone and
     * places nothing; clicking a plain stone block with an empty off hand places a stone marker on
     * the neighbour across the clicked face. PASS is returned only when no source yields a
     * projection.
     */
    public static InteractionResult quickEdit(
        ServerLevel level,
        Player player,
        BlockPos clickedPos,
        BlockState clickedState,
        Direction clickedFace,
        BlockHitResult hitResult
    ) {
        // Null when the clicked block is not a marker, which also means there is no projected
        // support for the off-hand lookup.
        ProjectionMarkerBlockEntity clickedMarker = level.getBlockEntity(clickedPos) instanceof ProjectionMarkerBlockEntity marker
            ? marker
            : null;
        // The marker's projected state acts as the support, so a wall torch can be planned against
        // a block that exists only as a projection.
        ProjectionData offhandProjection = fromOffhand(
            player,
            hitResult,
            clickedMarker == null ? null : clickedMarker.projectedState()
        );
        if (clickedMarker != null && offhandProjection != null) {
            clickedMarker.setProjection(offhandProjection.stack(), offhandProjection.state());
            player.sendOverlayMessage(Component.translatable(
                "message.etg_engineering.projection_blueprint.changed",
                offhandProjection.stack().getHoverName()
            ));
            playBlueprintEffects(level, clickedPos);
            return InteractionResult.SUCCESS_SERVER;
        }

        // Priority: off-hand material, then the clicked marker's own projection, then the clicked
        // world block.
        ProjectionData projection = offhandProjection != null
            ? offhandProjection
            : clickedMarker != null
            ? fromMarker(clickedMarker)
            : fromClickedState(clickedState);
        if (projection == null) {
            return InteractionResult.PASS;
        }
        // placeMarker's result is not checked; when the spot is blocked the player gets the
        // blocked message and the call still reports SUCCESS_SERVER.
        placeMarker(level, clickedPos.relative(clickedFace), projection, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * No-op for a null player.
     */
    public static void sendMissingTarget(@Nullable Player player) {
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.projection_blueprint.missing_target"));
        }
    }

    /**
     * updatePlacementContext may return null when the item refuses placement here; falling back to
     * the block's default state means the result is never null.
     */
    private static BlockState placementStateFor(
        Player player,
        InteractionHand hand,
        ItemStack stack,
        BlockItem blockItem,
        BlockHitResult hitResult
    ) {
        BlockPlaceContext placeContext = new BlockPlaceContext(player, hand, stack, hitResult);
        BlockPlaceContext updatedPlaceContext = blockItem.updatePlacementContext(placeContext);
        BlockState placementState = updatedPlaceContext == null ? null : blockItem.getPlacementState(updatedPlaceContext);
        return placementState == null ? blockItem.getBlock().defaultBlockState() : placementState;
    }

    /**
     * Example: a torch held while clicking the east face of a planned stone block gives the wall
     * variant facing east. Returns null unless the projected support is non-air, the face is
     * horizontal and the projected state's face is sturdy at supportPos.
     */
    @Nullable
    static BlockState wallAttachedStateForProjectedSupport(
        BlockGetter level,
        BlockPos supportPos,
        Direction attachedFace,
        ItemStack stack,
        Block baseBlock,
        @Nullable BlockState projectedSupportState
    ) {
        if (projectedSupportState == null
            || projectedSupportState.isAir()
            || !attachedFace.getAxis().isHorizontal()
            || !projectedSupportState.isFaceSturdy(level, supportPos, attachedFace)) {
            return null;
        }
        Block wallBlock = wallVariantFor(stack, baseBlock);
        if (wallBlock == null) {
            return null;
        }
        BlockState wallState = wallBlock.defaultBlockState();
        return wallState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? wallState.setValue(HorizontalDirectionalBlock.FACING, attachedFace)
            : null;
    }

    /**
     * Returns savedState unchanged unless it is the base block and cannot survive at pos; then
     * each horizontal facing of the wall variant is tried in the plane's order and the first
     * survivable one wins, otherwise savedState stays.
     */
    public static BlockState resolveSupportedState(LevelReader level, BlockPos pos, ItemStack stack, Block baseBlock, BlockState savedState) {
        if (!savedState.is(baseBlock) || savedState.canSurvive(level, pos)) {
            return savedState;
        }
        Block wallBlock = wallVariantFor(stack, baseBlock);
        if (wallBlock == null) {
            return savedState;
        }
        BlockState wallState = wallBlock.defaultBlockState();
        if (!wallState.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return savedState;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState candidate = wallState.setValue(HorizontalDirectionalBlock.FACING, direction);
            if (candidate.canSurvive(level, pos)) {
                return candidate;
            }
        }
        return savedState;
    }

    /**
     * Scans Item.BY_BLOCK for a different block placed by the same item whose default state has
     * horizontal FACING, as the torch item maps to both torch and wall torch; if several qualify,
     * map iteration order picks.
     */
    @Nullable
    private static Block wallVariantFor(ItemStack stack, Block baseBlock) {
        Item item = stack.getItem();
        for (Map.Entry<Block, Item> entry : Item.BY_BLOCK.entrySet()) {
            Block block = entry.getKey();
            if (entry.getValue() != item || block == baseBlock) {
                continue;
            }
            if (block.defaultBlockState().hasProperty(HorizontalDirectionalBlock.FACING)) {
                return block;
            }
        }
        return null;
    }

    /**
     * All five checks must pass: inside build height, inside the world border, chunk loaded, air,
     * and no block entity at the spot.
     */
    private static boolean canPlaceMarkerAt(ServerLevel level, BlockPos pos) {
        return level.isInWorldBounds(pos)
            && level.getWorldBorder().isWithinBounds(pos)
            && level.isLoaded(pos)
            && level.getBlockState(pos).isAir()
            && level.getBlockEntity(pos) == null;
    }

    /**
     * Eight end-rod particles spread 0.25 around the block centre; a null player in playSound
     * sends the chime to every nearby listener, the acting player included.
     */
    private static void playBlueprintEffects(ServerLevel level, BlockPos pos) {
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 8, 0.25D, 0.25D, 0.25D, 0.02D);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.45F, 1.35F);
    }

    /**
     * A stack to consume and the state to show, passed between markers and placement.
     */
    public record ProjectionData(ItemStack stack, BlockState state) {
    }
}
