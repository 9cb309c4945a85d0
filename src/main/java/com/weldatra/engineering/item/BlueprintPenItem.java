/*
 * An item that marks a cuboid with two clicked or aimed points and captures it into a projection
 * blueprint held in the offhand. The selection (dimension, two corners and cursor distance) is
 * kept in the pen's CUSTOM_DATA, read back by selection and written by storeSelection. Using the
 * pen on a block or in the air sets corners, and sneaking undoes. Using it in the air with both
 * corners set captures: small volumes at once, larger ones through BlueprintPenCaptureScheduler,
 * and both paths end in completeCapture.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class BlueprintPenItem extends Item implements CuboidSelectionItem {
    private static final String TAG_DIMENSION = "BlueprintPenDimension";
    private static final String TAG_FIRST_SET = "BlueprintPenFirstSet";
    private static final String TAG_FIRST_X = "BlueprintPenFirstX";
    private static final String TAG_FIRST_Y = "BlueprintPenFirstY";
    private static final String TAG_FIRST_Z = "BlueprintPenFirstZ";
    private static final String TAG_SECOND_SET = "BlueprintPenSecondSet";
    private static final String TAG_SECOND_X = "BlueprintPenSecondX";
    private static final String TAG_SECOND_Y = "BlueprintPenSecondY";
    private static final String TAG_SECOND_Z = "BlueprintPenSecondZ";
    /**
     * The aim distance given to airCursor; it is kept when the points are cleared.
     */
    private static final String TAG_CURSOR_DISTANCE = "BlueprintPenCursorDistance";

    public BlueprintPenItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public BlueprintPenSelection readSelection(ItemStack stack) {
        return selection(stack);
    }

    @Override
    public boolean adjustSelection(ItemStack stack, BlueprintPenSelection.Adjustment adjustment, int delta) {
        return adjust(stack, adjustment, delta);
    }

    @Override
    public String selectionMessageKey(String action) {
        return "message.etg_engineering.blueprint_pen." + action;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the click is only consumed; all selection changes happen on the server.
        if (context.getLevel().isClientSide()) return InteractionResult.CONSUME;
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        return interact((ServerLevel) context.getLevel(), player, context.getItemInHand(), context.getClickedPos());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.CONSUME;

        ItemStack pen = player.getItemInHand(hand);
        // Sneak-use undoes before anything else, even when the selection is complete.
        if (player.isSecondaryUseActive()) {
            return undo(player, pen);
        }

        BlueprintPenSelection current = selection(pen);
        // A complete selection turns air-use into capture; otherwise the block aimed at in the air
        // becomes the next corner.
        if (current.volume().isPresent()) {
            return capture((ServerLevel) level, player, pen, current);
        }

        BlockPos cursor = BlueprintPenSelection.airCursor(
                player.getEyePosition(), player.getViewVector(1.0F), current.cursorDistance());
        return select((ServerLevel) level, player, pen, cursor);
    }

    /**
     * Decodes the stored selection. It falls back to an empty one at the stored cursor distance (8
     * when absent) if the first-point flag or a coordinate is missing, the dimension string does
     * not parse as an identifier, or the second point is flagged but incomplete. A missing second
     * point is allowed and gives a half selection.
     */
    public static BlueprintPenSelection selection(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int cursorDistance = tag.getIntOr(TAG_CURSOR_DISTANCE, 8);
        if (!tag.getBooleanOr(TAG_FIRST_SET, false)
                || !hasInts(tag, TAG_FIRST_X, TAG_FIRST_Y, TAG_FIRST_Z)) {
            return emptyAtDistance(cursorDistance);
        }
        String dimension = tag.getStringOr(TAG_DIMENSION, "");
        if (Identifier.tryParse(dimension) == null) return emptyAtDistance(cursorDistance);
        BlockPos first = new BlockPos(
                tag.getIntOr(TAG_FIRST_X, 0), tag.getIntOr(TAG_FIRST_Y, 0), tag.getIntOr(TAG_FIRST_Z, 0));
        Optional<BlockPos> second = Optional.empty();
        if (tag.getBooleanOr(TAG_SECOND_SET, false)) {
            if (!hasInts(tag, TAG_SECOND_X, TAG_SECOND_Y, TAG_SECOND_Z)) return emptyAtDistance(cursorDistance);
            second = Optional.of(new BlockPos(tag.getIntOr(TAG_SECOND_X, 0),
                    tag.getIntOr(TAG_SECOND_Y, 0), tag.getIntOr(TAG_SECOND_Z, 0)));
        }
        return new BlueprintPenSelection(dimension, Optional.of(first), second, cursorDistance);
    }

    /**
     * Returns false for a non-pen stack, a zero delta, or an adjustment that changes nothing, so
     * true means the stored data was rewritten.
     */
    public static boolean adjust(ItemStack pen, BlueprintPenSelection.Adjustment adjustment, int delta) {
        if (!(pen.getItem() instanceof BlueprintPenItem) || delta == 0) return false;
        BlueprintPenSelection before = selection(pen);
        BlueprintPenSelection after = before.adjust(adjustment, delta);
        if (before.equals(after)) return false;
        storeSelection(pen, after);
        return true;
    }

    private static InteractionResult interact(
            ServerLevel level, Player player, ItemStack pen, BlockPos clickedPos) {
        if (player.isSecondaryUseActive()) return undo(player, pen);
        BlueprintPenSelection current = selection(pen);
        if (current.volume().isPresent()) {
            // A complete selection is only confirmed by using the pen in the air.
            send(player, "message.etg_engineering.blueprint_pen.confirm_in_air");
            return InteractionResult.SUCCESS_SERVER;
        }
        return select(level, player, pen, clickedPos);
    }

    /**
     * BlueprintPenSelection.select decides which corner the position becomes, and the message
     * follows from that. A pen with no first point, or with a first point in another dimension,
     * reports a new first corner; otherwise it reports the second corner and the volume sizes.
     */
    private static InteractionResult select(
            ServerLevel level, Player player, ItemStack pen, BlockPos selectedPos) {
        BlueprintPenSelection before = selection(pen);
        BlueprintPenSelection after = before.select(selectedPos, level.dimension().identifier().toString());
        storeSelection(pen, after);
        if (before.first().isEmpty() || !before.dimension().equals(after.dimension())) {
            send(player, "message.etg_engineering.blueprint_pen.first",
                    selectedPos.getX(), selectedPos.getY(), selectedPos.getZ());
        } else {
            ProjectionVolume volume = after.volume().orElseThrow();
            send(player, "message.etg_engineering.blueprint_pen.second",
                    volume.xSize(), volume.ySize(), volume.zSize(), volume.blockCount());
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Any pending capture is cancelled first, so undoing during a long capture stops it even when
     * there is nothing to undo.
     */
    private static InteractionResult undo(Player player, ItemStack pen) {
        BlueprintPenCaptureScheduler.cancel(player);
        BlueprintPenSelection current = selection(pen);
        BlueprintPenSelection undone = current.undo();
        if (current.equals(undone)) {
            send(player, "message.etg_engineering.blueprint_pen.nothing_to_undo");
        } else {
            storeSelection(pen, undone);
            send(player, undone.first().isPresent()
                    ? "message.etg_engineering.blueprint_pen.second_undone"
                    : "message.etg_engineering.blueprint_pen.cleared");
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    private static InteractionResult capture(
            ServerLevel level, Player player, ItemStack pen, BlueprintPenSelection current) {
        // A selection made in another dimension is discarded instead of captured here.
        if (!level.dimension().identifier().toString().equals(current.dimension())) {
            storeSelection(pen, emptyAtDistance(current.cursorDistance()));
            send(player, "message.etg_engineering.blueprint_pen.dimension_changed");
            return InteractionResult.SUCCESS_SERVER;
        }

        ItemStack blueprint = player.getOffhandItem();
        // Accepts only a projection blueprint that has no payload, or one whose payload has a
        // rerecord target; && binds tighter than || here.
        if (!blueprint.is(ModItems.PROJECTION_BLUEPRINT.get())
                || ProjectionBlueprintItem.hasBlueprintPayload(blueprint)
                && ProjectionBlueprintItem.rerecordTarget(blueprint).isEmpty()) {
            send(player, "message.etg_engineering.blueprint_pen.blank_blueprint_required");
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionVolume volume = current.volume().orElseThrow();
        if (!ProjectionCapacity.accepts(volume)) {
            send(player, "message.etg_engineering.blueprint_pen.area_too_large",
                    volume.blockCount(), 262144);
            return InteractionResult.SUCCESS_SERVER;
        }

        BlockPos anchor = current.first().orElseThrow();
        // One scheduled capture per player; a second request is refused rather than replacing the
        // first.
        if (BlueprintPenCaptureScheduler.isCapturing(player)) {
            send(player, "message.etg_engineering.blueprint_pen.capture_in_progress");
            return InteractionResult.SUCCESS_SERVER;
        }
        // Volumes above 2048 blocks are captured over later ticks; smaller ones are captured and
        // stored within this call.
        if (volume.blockCount() > 2048L) {
            BlueprintPenCaptureScheduler.submit(level, player, pen, blueprint, current, volume, anchor);
            send(player, "message.etg_engineering.blueprint_pen.capture_started", volume.blockCount());
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionCaptureService.Result result = ProjectionCaptureService.capture(
                level, volume, ProjectionCaptureService.DEFAULT_SETTINGS.withActor(player.getUUID()), anchor);
        completeCapture(level, player, pen, blueprint, current, result);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Stores a finished capture only if the player is still in the same level
     * holding the same pen and blueprint with the same selection; otherwise
     * the capture is reported as interrupted.
     */
    static void completeCapture(
            ServerLevel level,
            Player player,
            ItemStack pen,
            ItemStack blueprint,
            BlueprintPenSelection expectedSelection,
            ProjectionCaptureService.Result result) {
        if (player.level() != level
                || player.getMainHandItem() != pen
                || player.getOffhandItem() != blueprint
                || !selection(pen).equals(expectedSelection)) {
            captureInterrupted(player);
            return;
        }

        ProjectionVolume volume = expectedSelection.volume().orElseThrow();
        // Pen captures are anchored at the clicked block. An empty result means nothing was
        // captured, and the selection is kept.
        ProjectionBlueprintData captured = result.blueprint()
                .map(data -> data.withPlacementAnchorMode(ProjectionBlueprintData.PlacementAnchorMode.CLICKED_BLOCK))
                .orElse(null);
        if (captured == null) {
            send(player, "message.etg_engineering.blueprint_pen.empty");
            return;
        }
        // If storing fails, the method returns without clearing the selection or sending the
        // captured message.
        if (!ProjectionBlueprintItem.storeCapturedBlueprintFromPen(
                level, player, blueprint, captured, expectedSelection.first().orElseThrow())) {
            return;
        }

        // Success clears the corners but keeps the cursor distance.
        storeSelection(pen, emptyAtDistance(expectedSelection.cursorDistance()));
        send(player, "message.etg_engineering.blueprint_pen.captured", result.capturedBlocks(),
                volume.xSize(), volume.ySize(), volume.zSize());
    }

    static void captureProgress(Player player, int completed, int total) {
        send(player, "message.etg_engineering.blueprint_pen.capture_progress", completed, total);
    }

    static void captureInterrupted(Player player) {
        send(player, "message.etg_engineering.blueprint_pen.capture_interrupted");
    }

    /**
     * Point tags are removed before writing, so a selection without a second point never keeps an
     * old one. Other custom-data keys stay as they were, and the cursor distance is always
     * written.
     */
    static void storeSelection(ItemStack stack, BlueprintPenSelection selection) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            clearPointTags(tag);
            tag.putInt(TAG_CURSOR_DISTANCE, selection.cursorDistance());
            selection.first().ifPresent(first -> {
                tag.putString(TAG_DIMENSION, selection.dimension());
                tag.putBoolean(TAG_FIRST_SET, true);
                tag.putInt(TAG_FIRST_X, first.getX());
                tag.putInt(TAG_FIRST_Y, first.getY());
                tag.putInt(TAG_FIRST_Z, first.getZ());
            });
            selection.second().ifPresent(second -> {
                tag.putBoolean(TAG_SECOND_SET, true);
                tag.putInt(TAG_SECOND_X, second.getX());
                tag.putInt(TAG_SECOND_Y, second.getY());
                tag.putInt(TAG_SECOND_Z, second.getZ());
            });
        });
    }

    private static void clearPointTags(CompoundTag tag) {
        tag.remove(TAG_DIMENSION);
        tag.remove(TAG_FIRST_SET);
        tag.remove(TAG_FIRST_X);
        tag.remove(TAG_FIRST_Y);
        tag.remove(TAG_FIRST_Z);
        tag.remove(TAG_SECOND_SET);
        tag.remove(TAG_SECOND_X);
        tag.remove(TAG_SECOND_Y);
        tag.remove(TAG_SECOND_Z);
    }

    private static BlueprintPenSelection emptyAtDistance(int cursorDistance) {
        return new BlueprintPenSelection("", Optional.empty(), Optional.empty(), cursorDistance);
    }

    /**
     * True only when every key holds an int; getInt gives an empty Optional for a missing or
     * non-int entry.
     */
    private static boolean hasInts(CompoundTag tag, String... keys) {
        for (String key : keys) if (tag.getInt(key).isEmpty()) return false;
        return true;
    }

    /**
     * Messages go to the action-bar overlay as translatable text.
     */
    private static void send(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
