/*
 * Provides a carrier item that marks a cuboid with two corner clicks and captures it through
 * NasumiService into a snapshot keyed by a UUID. That UUID is kept in the stack's block entity
 * data, and sneak-using the filled carrier on a block restores the snapshot there. While the
 * carrier holds no capture id it edits its selection. Once filled, it either places as a normal
 * block or, on secondary use, restores the snapshot. Selections are stored in the format shared
 * with BlueprintPenItem, and an older custom-data layout is still read but erased whenever a
 * selection is written. The consumeOnRestore flag marks a single-use variant, which is removed
 * after a restore instead of being handed back as an empty carrier.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.projection.BlueprintPenSelection;
import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.NasumiSavedData;
import com.weldatra.engineering.world.NasumiService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

public final class NasumiItem extends BlockItem implements CuboidSelectionItem {
    /**
     * Legacy custom data is read as a selection only when its schema tag equals this value; absent
     * or other values are ignored.
     */
    private static final int LEGACY_SELECTION_SCHEMA = 1;
    private static final String TAG_CAPTURE_ID = "CaptureId";
    private static final String TAG_LEGACY_SCHEMA = "NasumiSelectionSchema";
    private static final String TAG_LEGACY_DIMENSION = "NasumiSelectionDimension";
    private static final String TAG_LEGACY_FIRST_X = "NasumiFirstX";
    private static final String TAG_LEGACY_FIRST_Y = "NasumiFirstY";
    private static final String TAG_LEGACY_FIRST_Z = "NasumiFirstZ";

    /**
     * True for the single-use variant; it also picks the message key prefix and the item produced
     * by emptyStack.
     */
    private final boolean consumeOnRestore;

    public NasumiItem(Block block, Properties properties) {
        this(block, properties, false);
    }

    public NasumiItem(Block block, Properties properties, boolean consumeOnRestore) {
        // Both variants stack to one, but only the reusable one takes the block's description
        // prefix.
        super(block, consumeOnRestore ? properties.stacksTo(1) : properties.stacksTo(1).useBlockDescriptionPrefix());
        this.consumeOnRestore = consumeOnRestore;
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
        // Keeps the single-use variant out of the block-to-item map, so it does not become the
        // item associated with the block.
        if (!consumeOnRestore) {
            super.registerBlocks(blockToItemMap, item);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Runs only on ticks where the owner's tick count is a multiple of 20, which is once per
        // second at the normal tick rate.
        if (owner.tickCount % 20 != 0) {
            return;
        }
        upgradePreview(stack, level);
    }

    /**
     * Returns true only when it rewrote the stack's data with a freshly built preview. It stops
     * early when the data is not this block entity type, when a detailed preview is already
     * present, when there is no capture id, or when the saved data has no snapshot for that id.
     */
    public static boolean upgradePreview(ItemStack stack, ServerLevel level) {
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null || data.type() != ModBlockEntities.NA_SU_MI.get()) {
            return false;
        }
        CompoundTag tag = data.copyTagWithoutId();
        // A missing Preview tag maps to false, so stacks with no preview are upgraded as well.
        if (tag.getCompound("Preview").map(NasumiPreview::isDetailed).orElse(false)) {
            return false;
        }
        Optional<UUID> id = captureId(stack);
        if (id.isEmpty()) {
            return false;
        }
        Optional<NasumiSavedData.Snapshot> snapshot = NasumiSavedData.get(level.getServer()).snapshot(id.orElseThrow());
        if (snapshot.isEmpty()) {
            return false;
        }
        setCaptureId(stack, id.orElseThrow(), NasumiPreview.create(snapshot.orElseThrow()));
        return true;
    }

    @Override
    public BlueprintPenSelection readSelection(ItemStack stack) {
        return selection(stack);
    }

    @Override
    public boolean adjustSelection(ItemStack stack, BlueprintPenSelection.Adjustment adjustment, int delta) {
        // Only empty carriers adjust their selection, and a zero delta is rejected early.
        // Returning false when nothing changed lets callers skip feedback.
        if (!(stack.getItem() instanceof NasumiItem) || captureId(stack).isPresent() || delta == 0) {
            return false;
        }
        BlueprintPenSelection before = selection(stack);
        BlueprintPenSelection after = before.adjust(adjustment, delta);
        if (before.equals(after)) {
            return false;
        }
        storeSelection(stack, after);
        return true;
    }

    @Override
    public String selectionMessageKey(String action) {
        // For example, the action "captured" on the single-use variant becomes
        // "message.etg_engineering.migration_pen.captured".
        return "message.etg_engineering." + (consumeOnRestore ? "migration_pen." : "na_su_mi.") + action;
    }

    @Override
    public boolean selectionEnabled(ItemStack stack) {
        return captureId(stack).isEmpty();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack vessel = context.getItemInHand();
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        Optional<UUID> storedCapture = captureId(vessel);
        if (storedCapture.isPresent()) {
            // The preview is refreshed before either placing the block or restoring.
            if (context.getLevel() instanceof ServerLevel serverLevel) {
                upgradePreview(vessel, serverLevel);
            }
            // Without sneaking, a filled carrier falls back to ordinary block placement.
            if (!player.isSecondaryUseActive()) {
                return super.useOn(context);
            }
            if (context.getLevel().isClientSide()) {
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // The anchor is the block touching the clicked face. For example, clicking the top
                // of (0,64,0) anchors at (0,65,0), and the restore faces opposite to the player.
                BlockPos anchor = context.getClickedPos().relative(context.getClickedFace());
                // Read from the stack before the hand is updated by the restore bookkeeping.
                boolean disposable = consumesOnRestore(vessel);
                NasumiService.RestoreStatus status =
                        NasumiService.restore(serverPlayer, storedCapture.orElseThrow(), anchor, player.getDirection().getOpposite());
                sendRestoreMessage(serverPlayer, status);
                if (status == NasumiService.RestoreStatus.RESTORED) {
                    finishHandRestore(serverPlayer, context.getHand(), vessel, disposable);
                    serverPlayer.sendSystemMessage(Component.translatable(completionMessageKey(disposable)));
                }
                return InteractionResult.SUCCESS_SERVER;
            }
            return InteractionResult.PASS;
        }
        // An empty carrier clicked on a block: the client consumes the use and the server edits
        // the selection through interact.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (!(context.getLevel() instanceof ServerLevel level) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        return interact(level, serverPlayer, vessel, context.getClickedPos());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack vessel = player.getItemInHand(hand);
        // A filled carrier does nothing when used in the air; restoring needs a clicked block.
        if (captureId(vessel).isPresent()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (player.isSecondaryUseActive()) {
            return undo(player, vessel);
        }
        BlueprintPenSelection current = selection(vessel);
        // A complete selection used in the air triggers the capture. Otherwise a corner is set at
        // the air cursor, placed along the look vector at the stored cursor distance.
        if (current.volume().isPresent()) {
            return capture(serverLevel, serverPlayer, vessel, current);
        }
        BlockPos cursor = BlueprintPenSelection.airCursor(
                player.getEyePosition(),
                player.getViewVector(1.0F),
                current.cursorDistance());
        return select(serverLevel, player, vessel, cursor);
    }

    /**
     * Returns empty for missing data, another block entity type, a blank string, or a value
     * UUID.fromString rejects.
     */
    public static Optional<UUID> captureId(ItemStack vessel) {
        TypedEntityData<?> data = vessel.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null || data.type() != ModBlockEntities.NA_SU_MI.get()) {
            return Optional.empty();
        }
        String value = data.copyTagWithoutId().getStringOr(TAG_CAPTURE_ID, "");
        try {
            return value.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static void setCaptureId(ItemStack vessel, UUID captureId) {
        setCaptureId(vessel, captureId, null);
    }

    public static ItemStack emptyStack() {
        return emptyStack(false);
    }

    public static ItemStack emptyStack(boolean disposable) {
        return new ItemStack(disposable ? ModItems.MIGRATION_PEN.get() : ModBlocks.NA_SU_MI.get().asItem());
    }

    /**
     * A stack of another item still counts as single-use when its block entity data carries the
     * flag. setCaptureId writes that flag whenever the target stack already counts as single-use.
     */
    public static boolean consumesOnRestore(ItemStack stack) {
        if (stack.getItem() instanceof NasumiItem item && item.consumeOnRestore) {
            return true;
        }
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        return data != null
                && data.type() == ModBlockEntities.NA_SU_MI.get()
                && data.copyTagWithoutId().getBooleanOr("ConsumeOnRestore", false);
    }

    public static String completionMessageKey(boolean disposable) {
        return disposable
                ? "message.etg_engineering.migration_pen.used"
                : "message.etg_engineering.na_su_mi.carrier_returned";
    }

    /**
     * If the hand still holds the same carrier, it is swapped in place; otherwise the original
     * stack is shrunk and, for a reusable carrier, a fresh empty vessel is handed back.
     */
    private static void finishHandRestore(ServerPlayer player, InteractionHand hand, ItemStack expected, boolean disposable) {
        ItemStack current = player.getItemInHand(hand);
        // A mismatch means the hand no longer holds the carrier that was used, so the original
        // stack object is shrunk instead.
        if (isSameCarrier(current, expected)) {
            player.setItemInHand(hand, disposable ? ItemStack.EMPTY : emptyStack());
            player.getInventory().setChanged();
            broadcastInventory(player);
            return;
        }
        if (disposable) {
            expected.shrink(1);
            player.getInventory().setChanged();
            broadcastInventory(player);
        } else {
            expected.shrink(1);
            // A reusable carrier always gets an empty replacement, placed back into the inventory
            // by the player inventory's placeItemBackInInventory.
            returnToInventoryOrDrop(player, emptyStack());
        }
    }

    private static boolean isSameCarrier(ItemStack current, ItemStack expected) {
        // Apart from object identity, carriers match only when they are the same item and hold the
        // same present capture id, so two empty carriers never match.
        if (current == expected) {
            return true;
        }
        Optional<UUID> currentId = captureId(current);
        Optional<UUID> expectedId = captureId(expected);
        return current.getItem() == expected.getItem() && currentId.isPresent() && currentId.equals(expectedId);
    }

    public static void returnToInventoryOrDrop(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack, true);
        player.getInventory().setChanged();
        broadcastInventory(player);
    }

    private static void broadcastInventory(ServerPlayer player) {
        player.inventoryMenu.broadcastChanges();
        // The open container is broadcast too, so a menu showing player slots updates; the check
        // avoids broadcasting the inventory menu twice.
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    public static ItemStack filledStack(UUID captureId, Optional<CompoundTag> preview) {
        ItemStack vessel = new ItemStack(ModBlocks.NA_SU_MI.get().asItem());
        // With no preview, only the id (and the single-use flag, if any) is stored.
        setCaptureId(vessel, captureId, preview.orElse(null));
        return vessel;
    }

    /**
     * Replaces the whole block entity data, so any other tags the stack carried there are dropped.
     * The preview is copied so the caller's tag is not shared with the stack.
     */
    public static void setCaptureId(ItemStack vessel, UUID captureId, CompoundTag preview) {
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_CAPTURE_ID, captureId.toString());
        if (consumesOnRestore(vessel)) {
            tag.putBoolean("ConsumeOnRestore", true);
        }
        if (preview != null) {
            tag.put("Preview", preview.copy());
        }
        vessel.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(ModBlockEntities.NA_SU_MI.get(), tag));
    }

    public static Optional<NasumiPreview.Preview> preview(ItemStack vessel) {
        TypedEntityData<?> data = vessel.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null || data.type() != ModBlockEntities.NA_SU_MI.get()) {
            return Optional.empty();
        }
        return data.copyTagWithoutId().getCompound("Preview").flatMap(NasumiPreview::read);
    }

    public static BlueprintPenSelection selection(ItemStack vessel) {
        // The shared format wins whenever it has a first corner. The legacy layout is consulted
        // otherwise, keeping the shared cursor distance.
        BlueprintPenSelection sharedSelection = BlueprintPenItem.selection(vessel);
        if (sharedSelection.first().isPresent()) {
            return sharedSelection;
        }
        return legacySelection(vessel, sharedSelection.cursorDistance()).orElse(sharedSelection);
    }

    private InteractionResult interact(ServerLevel level, Player player, ItemStack vessel, BlockPos clickedPos) {
        if (player.isSecondaryUseActive()) {
            return undo(player, vessel);
        }
        BlueprintPenSelection current = selection(vessel);
        // With a full selection, clicking a block changes nothing and only asks the player to
        // confirm in the air.
        if (current.volume().isPresent()) {
            send(player, "confirm_in_air");
            return InteractionResult.SUCCESS_SERVER;
        }
        return select(level, player, vessel, clickedPos);
    }

    private InteractionResult select(ServerLevel level, Player player, ItemStack vessel, BlockPos selectedPos) {
        BlueprintPenSelection before = selection(vessel);
        BlueprintPenSelection after = before.select(selectedPos, level.dimension().identifier().toString());
        storeSelection(vessel, after);
        // A missing first corner, or a corner in another dimension, makes this click the first
        // corner; otherwise the completed volume's size and block count are reported.
        if (before.first().isEmpty() || !before.dimension().equals(after.dimension())) {
            send(player, "first_corner", selectedPos.getX(), selectedPos.getY(), selectedPos.getZ());
        } else {
            ProjectionVolume volume = after.volume().orElseThrow();
            send(player, "second_corner", volume.xSize(), volume.ySize(), volume.zSize(), volume.blockCount());
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    private InteractionResult undo(Player player, ItemStack vessel) {
        BlueprintPenSelection current = selection(vessel);
        BlueprintPenSelection undone = current.undo();
        // Undo leaving the selection unchanged means there was nothing to remove.
        if (current.equals(undone)) {
            send(player, "nothing_to_undo");
            return InteractionResult.SUCCESS_SERVER;
        }
        storeSelection(vessel, undone);
        // A first corner that survives the undo means the second corner was the one removed.
        send(player, undone.first().isPresent() ? "second_undone" : "selection_cleared");
        return InteractionResult.SUCCESS_SERVER;
    }

    private InteractionResult capture(ServerLevel level, ServerPlayer player, ItemStack vessel, BlueprintPenSelection current) {
        // A selection made in another dimension is discarded rather than captured, keeping only
        // the cursor distance.
        if (!level.dimension().identifier().toString().equals(current.dimension())) {
            storeSelection(vessel, emptyAtDistance(current.cursorDistance()));
            send(player, "dimension_changed");
            return InteractionResult.SUCCESS_SERVER;
        }
        ProjectionVolume volume = current.volume().orElseThrow();
        // The volume is checked before calling the service; the service can still report TOO_LARGE
        // with its own count.
        if (!ProjectionCapacity.accepts(volume)) {
            send(player, "too_large", volume.blockCount(), 262144);
            return InteractionResult.SUCCESS_SERVER;
        }
        NasumiService.CaptureResult result = NasumiService.capture(player, vessel, volume);
        // The selection is cleared only after a successful capture, so a failed attempt can be
        // retried with the same corners.
        if (result.status() == NasumiService.CaptureStatus.CAPTURED) {
            storeSelection(vessel, emptyAtDistance(current.cursorDistance()));
            publishCapturedStack(player);
            send(player, "captured", result.volume());
        } else if (result.status() == NasumiService.CaptureStatus.TOO_LARGE) {
            send(player, "too_large", result.volume(), 262144);
        } else if (result.status() == NasumiService.CaptureStatus.OUT_OF_BOUNDS) {
            send(player, "capture_out_of_bounds");
        } else {
            send(player, "storage_full");
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void publishCapturedStack(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    private static void storeSelection(ItemStack vessel, BlueprintPenSelection selection) {
        BlueprintPenItem.storeSelection(vessel, selection);
        // Every selection write erases the legacy keys, so a stale legacy corner cannot reappear
        // once the shared selection is cleared.
        clearLegacySelection(vessel);
    }

    private static BlueprintPenSelection emptyAtDistance(int cursorDistance) {
        return new BlueprintPenSelection("", Optional.empty(), Optional.empty(), cursorDistance);
    }

    private static Optional<BlueprintPenSelection> legacySelection(ItemStack vessel, int cursorDistance) {
        CompoundTag tag = vessel.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing schema tag reads as 0 and is treated as no legacy selection.
        if (tag.getIntOr(TAG_LEGACY_SCHEMA, 0) != LEGACY_SELECTION_SCHEMA) {
            return Optional.empty();
        }
        String dimension = tag.getStringOr(TAG_LEGACY_DIMENSION, "");
        if (dimension.isBlank()) {
            return Optional.empty();
        }
        // The legacy layout holds only a first corner; each missing coordinate defaults to 0.
        return Optional.of(new BlueprintPenSelection(
                dimension,
                Optional.of(new BlockPos(
                        tag.getIntOr(TAG_LEGACY_FIRST_X, 0),
                        tag.getIntOr(TAG_LEGACY_FIRST_Y, 0),
                        tag.getIntOr(TAG_LEGACY_FIRST_Z, 0))),
                Optional.empty(),
                cursorDistance));
    }

    private static void clearLegacySelection(ItemStack vessel) {
        CustomData.update(DataComponents.CUSTOM_DATA, vessel, tag -> {
            tag.remove(TAG_LEGACY_SCHEMA);
            tag.remove(TAG_LEGACY_DIMENSION);
            tag.remove(TAG_LEGACY_FIRST_X);
            tag.remove(TAG_LEGACY_FIRST_Y);
            tag.remove(TAG_LEGACY_FIRST_Z);
        });
    }

    private void sendRestoreMessage(ServerPlayer player, NasumiService.RestoreStatus status) {
        // The switch names all three restore statuses, and each maps to a message under the
        // variant's prefix.
        String key = switch (status) {
            case RESTORED -> "restored";
            case MISSING_SNAPSHOT -> "missing_snapshot";
            case OUT_OF_BOUNDS -> "out_of_bounds";
        };
        player.sendSystemMessage(Component.translatable(selectionMessageKey(key)));
    }

    private void send(Player player, String action, Object... args) {
        // Selection feedback goes to the overlay, while restore results and completion use system
        // chat messages.
        player.sendOverlayMessage(Component.translatable(selectionMessageKey(action), args));
    }
}
