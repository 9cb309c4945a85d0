/*
 * Runs the teleport anchor: it holds one teleport-stone slot, checks the surrounding frame,
 * registers the portal in a server-wide directory and a runtime index, and places or removes field
 * blocks. On each server tick, tick first mirrors stone presence into the block's HAS_STONE
 * property. It then runs refreshPortal either when a validation was requested or after a 20-tick
 * countdown. Inventory edits and target selection only set the request flag, so the heavy refresh
 * happens on the next tick. The portal id, target, stone and last resolved structure are saved so
 * a reloaded anchor can still clear the field from its previous layout.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.TeleportBaseBlock;
import com.weldatra.engineering.block.TeleportFieldBlock;
import com.weldatra.engineering.menu.TeleportAnchorMenu;
import com.weldatra.engineering.portal.TeleportPortalDirectory;
import com.weldatra.engineering.portal.TeleportPortalRuntimeIndex;
import com.weldatra.engineering.portal.TeleportPortalStructure;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class TeleportAnchorBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int STONE_SLOT = 0;
    public static final int CONTAINER_SIZE = 1;

    /**
     * Ticks between periodic refreshes when nothing requested one; the counter is reset to 0 after
     * each refresh.
     */
    private static final int VALIDATION_INTERVAL = 20;

    private static final String TAG_PORTAL_ID = "PortalId";
    private static final String TAG_STONE = "TeleportStone";
    private static final String TAG_SELECTED_TARGET = "SelectedTarget";
    private static final String TAG_LAST_BOTTOM_X = "LastBottomX";
    private static final String TAG_LAST_BOTTOM_Y = "LastBottomY";
    private static final String TAG_LAST_BOTTOM_Z = "LastBottomZ";
    private static final String TAG_LAST_WIDTH = "LastWidth";
    private static final String TAG_LAST_HEIGHT = "LastHeight";
    private static final String TAG_LAST_AXIS = "LastAxis";
    private static final String TAG_HAS_LAST_STRUCTURE = "HasLastStructure";

    /**
     * Replaced in loadAdditional when a saved id parses, and replaced again in refreshPortal if
     * the directory lists this id at another place.
     */
    private UUID portalId = UUID.randomUUID();
    private @Nullable UUID selectedTarget;
    private ItemStack teleportStone = ItemStack.EMPTY;
    /**
     * Last structure that resolved and claimed. deactivate uses this old layout rather than the
     * current one, so field blocks are still removed after the frame breaks. It is persisted for
     * the same reason.
     */
    private @Nullable TeleportPortalStructure cachedStructure;
    private int validationTicks;
    /**
     * Starts true so the first server tick after placement refreshes at once instead of waiting
     * for the interval.
     */
    private boolean validationRequested = true;

    public TeleportAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELEPORT_ANCHOR.get(), pos, state);
    }

    /**
     * Client levels return at once. Stone sync runs on every server call, outside the throttle, so
     * HAS_STONE follows the slot even between refreshes.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TeleportAnchorBlockEntity anchor) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        anchor.syncStoneState(serverLevel, pos);
        // A pending request short-circuits before the counter is incremented. Otherwise, from 0
        // the calls raise it to 1..19 and return, and the 20th call reaches 20, fails the check
        // and refreshes.
        if (!anchor.validationRequested && ++anchor.validationTicks < VALIDATION_INTERVAL) {
            return;
        }

        anchor.validationRequested = false;
        anchor.validationTicks = 0;
        anchor.refreshPortal(serverLevel, pos);
    }

    public UUID portalId() {
        return this.portalId;
    }

    public Optional<UUID> selectedTarget() {
        return Optional.ofNullable(this.selectedTarget);
    }

    public Optional<TeleportPortalStructure> structure() {
        return Optional.ofNullable(this.cachedStructure);
    }

    /**
     * Selecting this anchor's own id is ignored, and null clears the target. Either change waits
     * for the next tick's refresh to update the field.
     */
    public void selectTarget(@Nullable UUID targetId) {
        if (targetId != null && targetId.equals(this.portalId)) {
            return;
        }
        this.selectedTarget = targetId;
        this.requestValidation();
        this.setChanged();
    }

    public void requestValidation() {
        this.validationRequested = true;
        this.validationTicks = 0;
    }

    /**
     * Order matters: id reconciliation comes before claiming and publishing, so both use the final
     * id. Claim failure downgrades the structure before the publish and activation decisions. The
     * cache is replaced only after deactivate has used the old value.
     */
    private void refreshPortal(ServerLevel level, BlockPos pos) {
        TeleportPortalStructure previousStructure = this.cachedStructure;
        Optional<TeleportPortalStructure> resolved = TeleportPortalStructure.resolve(level, pos);
        TeleportPortalDirectory directory = TeleportPortalDirectory.get(level.getServer());
        // Kept so a regenerated id can be detected below and its old runtime claim released.
        UUID previousPortalId = this.portalId;

        // An id already registered for another location belongs to a different anchor, so take a fresh one.
        directory.get(this.portalId).ifPresent(existing -> {
            // The directory stores the dimension as a string, so this level's identifier is
            // compared in the same form.
            String dimension = level.dimension().identifier().toString();
            if (!existing.dimension().equals(dimension) || !existing.anchor().equals(pos)) {
                this.portalId = UUID.randomUUID();
                // The target is cleared together with the id, so a fresh id starts without a
                // selection.
                this.selectedTarget = null;
                this.setChanged();
            }
        });

        if (!previousPortalId.equals(this.portalId)) {
            // Without this, the runtime index would keep a claim under the discarded id.
            TeleportPortalRuntimeIndex.release(level, previousPortalId);
        }

        // A structure whose claim is refused is treated as unresolved from here on. It is then
        // released, unpublished and deactivated exactly like a broken frame.
        if (resolved.isPresent() && !TeleportPortalRuntimeIndex.claim(level, this.portalId, resolved.get())) {
            resolved = Optional.empty();
        }
        if (resolved.isEmpty()) {
            TeleportPortalRuntimeIndex.release(level, this.portalId);
        }

        // Listing needs both a valid claimed frame and a real teleport stone. The listed name
        // comes from the stone's custom name when it has one.
        if (resolved.isPresent() && this.hasTeleportStone()) {
            TeleportPortalStructure structure = resolved.get();
            directory.publish(
                    this.portalId,
                    level.dimension().identifier().toString(),
                    pos,
                    this.teleportStone.has(DataComponents.CUSTOM_NAME) ? this.teleportStone.getHoverName().getString() : "",
                    structure
            );
        } else {
            directory.unpublish(this.portalId);
        }

        // A target counts only while it is set, is not this anchor, and is currently listed in the
        // directory. An unlisted destination therefore shuts this field down at the next refresh.
        boolean targetAvailable = this.selectedTarget != null
                && !this.selectedTarget.equals(this.portalId)
                && directory.get(this.selectedTarget).isPresent();

        if (resolved.isPresent() && targetAvailable) {
            activate(level, resolved.get());
        } else {
            // Deactivation works on the previous structure, not the new one. When no structure was
            // cached, nothing is touched.
            deactivate(level, previousStructure);
        }

        this.cachedStructure = resolved.orElse(null);
        // Marking dirty only on change keeps saves tied to real layout changes; this relies on the
        // structure's equals.
        if (!Objects.equals(previousStructure, this.cachedStructure)) {
            this.setChanged();
        }
        // The anchor's ACTIVE property follows the same condition that chose activate or
        // deactivate.
        updateAnchorState(level, pos, resolved.isPresent() && targetAvailable);
    }

    /**
     * Frame blocks are switched first, then every interior position that is not already a field
     * block gets one. Each placed block is oriented by the structure's axis.
     */
    private static void activate(ServerLevel level, TeleportPortalStructure structure) {
        updateFrameState(level, structure, true);
        BlockState portal = ModBlocks.TELEPORT_FIELD.get()
                .defaultBlockState()
                .setValue(TeleportFieldBlock.AXIS, structure.axis());
        for (BlockPos interior : structure.interiorPositions()) {
            if (!level.getBlockState(interior).is(ModBlocks.TELEPORT_FIELD.get())) {
                level.setBlock(interior, portal, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Only field blocks inside the interior are removed; any other block there is left alone.
     */
    private static void deactivate(ServerLevel level, @Nullable TeleportPortalStructure structure) {
        if (structure == null) {
            return;
        }

        updateFrameState(level, structure, false);
        for (BlockPos interior : structure.interiorPositions()) {
            if (level.getBlockState(interior).is(ModBlocks.TELEPORT_FIELD.get())) {
                level.removeBlock(interior, false);
            }
        }
    }

    /**
     * Writes happen only when a frame block's ACTIVE, PHASE or connection state differs, which
     * avoids redundant block updates each refresh. Required positions accept base or anchor
     * blocks. Optional corners are updated only when they hold a base block.
     */
    private static void updateFrameState(ServerLevel level, TeleportPortalStructure structure, boolean active) {
        for (BlockPos framePos : structure.requiredFramePositions()) {
            BlockState frame = level.getBlockState(framePos);
            BlockState connectedFrame = TeleportBaseBlock.connectedState(level, framePos, frame);
            if (frame.is(ModBlocks.TELEPORT_BASE.get())
                    && (connectedFrame.getValue(TeleportBaseBlock.ACTIVE) != active
                    || connectedFrame.getValue(TeleportBaseBlock.PHASE) != phase(framePos)
                    || !connectedFrame.equals(frame))) {
                level.setBlock(
                        framePos,
                        connectedFrame.setValue(TeleportBaseBlock.ACTIVE, active).setValue(TeleportBaseBlock.PHASE, phase(framePos)),
                        Block.UPDATE_CLIENTS
                );
            } else if (frame.is(ModBlocks.TELEPORT_ANCHOR.get())
                    && (connectedFrame.getValue(TeleportAnchorBlock.ACTIVE) != active
                    || connectedFrame.getValue(TeleportAnchorBlock.PHASE) != phase(framePos)
                    || !connectedFrame.equals(frame))) {
                level.setBlock(
                        framePos,
                        connectedFrame.setValue(TeleportAnchorBlock.ACTIVE, active).setValue(TeleportAnchorBlock.PHASE, phase(framePos)),
                        Block.UPDATE_CLIENTS
                );
            }
        }

        for (BlockPos corner : structure.optionalCornerPositions()) {
            BlockState frame = level.getBlockState(corner);
            BlockState connectedFrame = TeleportBaseBlock.connectedState(level, corner, frame);
            if (frame.is(ModBlocks.TELEPORT_BASE.get())
                    && (connectedFrame.getValue(TeleportBaseBlock.ACTIVE) != active
                    || connectedFrame.getValue(TeleportBaseBlock.PHASE) != phase(corner)
                    || !connectedFrame.equals(frame))) {
                level.setBlock(
                        corner,
                        connectedFrame.setValue(TeleportBaseBlock.ACTIVE, active).setValue(TeleportBaseBlock.PHASE, phase(corner)),
                        Block.UPDATE_CLIENTS
                );
            }
        }
    }

    /**
     * floorMod keeps the result in 0..3 for negative coordinates. For example, (-5, 0, 0) gives 3,
     * where % would give -1, and (-1, 64, -2) sums to 61, giving 1.
     */
    private static int phase(BlockPos pos) {
        return Math.floorMod(pos.getX() + pos.getY() + pos.getZ(), 4);
    }

    /**
     * The hasProperty check skips the write when the block at pos no longer has an ACTIVE
     * property. The write happens only on a real change.
     */
    private static void updateAnchorState(ServerLevel level, BlockPos pos, boolean active) {
        BlockState current = level.getBlockState(pos);
        if (current.hasProperty(TeleportAnchorBlock.ACTIVE)
                && current.getValue(TeleportAnchorBlock.ACTIVE) != active) {
            level.setBlock(pos, current.setValue(TeleportAnchorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Only the teleport stone item counts; any other stack in the slot is treated as no stone.
     */
    private boolean hasTeleportStone() {
        return this.teleportStone.is(ModItems.TELEPORT_STONE.get());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.teleport_anchor");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TeleportAnchorMenu(containerId, inventory, this, this.worldPosition);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        return this.teleportStone.isEmpty();
    }

    /**
     * Only slot 0 exists; any other index reads as empty.
     */
    @Override
    public ItemStack getItem(int slot) {
        return slot == STONE_SLOT ? this.teleportStone : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot != STONE_SLOT || count <= 0) {
            return ItemStack.EMPTY;
        }

        // split takes up to count from the stored stack. Reassigning EMPTY when it drains
        // normalizes the field to the shared empty constant.
        ItemStack removed = this.teleportStone.split(count);
        if (!removed.isEmpty()) {
            if (this.teleportStone.isEmpty()) {
                this.teleportStone = ItemStack.EMPTY;
            }
            // Validation and sync are triggered only when something was actually removed.
            this.inventoryChanged();
        }

        return removed;
    }

    /**
     * Clears the slot without calling inventoryChanged. HAS_STONE catches up on the next tick's
     * sync, and the portal on the next periodic refresh.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot != STONE_SLOT) {
            return ItemStack.EMPTY;
        }

        ItemStack removed = this.teleportStone;
        this.teleportStone = ItemStack.EMPTY;
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot != STONE_SLOT) {
            return;
        }

        // A single-count copy is stored and the caller's stack is not reduced here. A stack that
        // fails canPlaceItem empties the slot instead of being rejected.
        this.teleportStone = canPlaceItem(slot, stack) ? stack.copyWithCount(1) : ItemStack.EMPTY;
        this.inventoryChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == STONE_SLOT && stack.is(ModItems.TELEPORT_STONE.get());
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        this.teleportStone = ItemStack.EMPTY;
        this.inventoryChanged();
    }

    /**
     * Besides flagging a refresh, the stone property is synced immediately on the server rather
     * than on the next tick.
     */
    private void inventoryChanged() {
        this.requestValidation();
        this.setChanged();
        if (this.level instanceof ServerLevel serverLevel) {
            this.syncStoneState(serverLevel, this.worldPosition);
        }
    }

    private void syncStoneState(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Written only when the property exists and differs from the slot, so repeated calls cause
        // no block updates.
        if (state.hasProperty(TeleportAnchorBlock.HAS_STONE)
                && state.getValue(TeleportAnchorBlock.HAS_STONE) != this.hasTeleportStone()) {
            level.setBlock(pos, state.setValue(TeleportAnchorBlock.HAS_STONE, this.hasTeleportStone()), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Releases the claim, clears the last field and unlisting, then drops the stone at the
        // block's corner coordinates and clears the slot.
        if (this.level instanceof ServerLevel serverLevel) {
            TeleportPortalRuntimeIndex.release(serverLevel, this.portalId);
            deactivate(serverLevel, this.cachedStructure);
            TeleportPortalDirectory.get(serverLevel.getServer()).unpublish(this.portalId);
            if (!this.teleportStone.isEmpty()) {
                Containers.dropItemStack(this.level, pos.getX(), pos.getY(), pos.getZ(), this.teleportStone);
                this.teleportStone = ItemStack.EMPTY;
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public void setRemoved() {
        // Releases the runtime claim on any removal of this block entity. The directory entry is
        // touched only in preRemoveSideEffects.
        if (this.level instanceof ServerLevel serverLevel) {
            TeleportPortalRuntimeIndex.release(serverLevel, this.portalId);
        }
        super.setRemoved();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.portalId = parseUuid(input.getStringOr(TAG_PORTAL_ID, "")).orElseGet(UUID::randomUUID);
        this.selectedTarget = parseUuid(input.getStringOr(TAG_SELECTED_TARGET, "")).orElse(null);
        this.teleportStone = input.read(TAG_STONE, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        if (!this.teleportStone.isEmpty() && !canPlaceItem(STONE_SLOT, this.teleportStone)) {
            this.teleportStone = ItemStack.EMPTY;
        }
        this.cachedStructure = readLastStructure(input).orElse(null);
        this.requestValidation();
    }

    /**
     * The target is written only when set. Structure fields are written only when cached, flagged
     * by HasLastStructure. The anchor position is not stored and comes from worldPosition on load.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString(TAG_PORTAL_ID, this.portalId.toString());
        if (this.selectedTarget != null) {
            output.putString(TAG_SELECTED_TARGET, this.selectedTarget.toString());
        }
        output.store(TAG_STONE, ItemStack.OPTIONAL_CODEC, this.teleportStone);
        if (this.cachedStructure != null) {
            output.putBoolean(TAG_HAS_LAST_STRUCTURE, true);
            output.putInt(TAG_LAST_BOTTOM_X, this.cachedStructure.bottomLeft().getX());
            output.putInt(TAG_LAST_BOTTOM_Y, this.cachedStructure.bottomLeft().getY());
            output.putInt(TAG_LAST_BOTTOM_Z, this.cachedStructure.bottomLeft().getZ());
            output.putInt(TAG_LAST_WIDTH, this.cachedStructure.width());
            output.putInt(TAG_LAST_HEIGHT, this.cachedStructure.height());
            output.putString(TAG_LAST_AXIS, this.cachedStructure.axis().getName());
        }
    }

    /**
     * Any string UUID.fromString rejects, including a missing value's default, becomes empty
     * instead of failing the load.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Without the flag, nothing is restored. The axis is Z only for "z" in any case, and every
     * other value means X. Missing numbers default to 0. If the constructor throws
     * IllegalArgumentException for the stored values, the structure is dropped rather than failing
     * the load.
     */
    private Optional<TeleportPortalStructure> readLastStructure(ValueInput input) {
        if (!input.getBooleanOr(TAG_HAS_LAST_STRUCTURE, false)) {
            return Optional.empty();
        }

        var axis = "z".equalsIgnoreCase(input.getStringOr(TAG_LAST_AXIS, "x"))
                ? Direction.Axis.Z
                : Direction.Axis.X;
        try {
            return Optional.of(new TeleportPortalStructure(
                    this.worldPosition,
                    axis,
                    new BlockPos(
                            input.getIntOr(TAG_LAST_BOTTOM_X, 0),
                            input.getIntOr(TAG_LAST_BOTTOM_Y, 0),
                            input.getIntOr(TAG_LAST_BOTTOM_Z, 0)
                    ),
                    input.getIntOr(TAG_LAST_WIDTH, 0),
                    input.getIntOr(TAG_LAST_HEIGHT, 0)
            ));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
