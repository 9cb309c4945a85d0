/*
 * Backs the Teleport Anchor screen with one stone slot followed by the player's 36 inventory
 * slots. It also carries a one-way state channel from server to client. On the server the menu
 * wraps the anchor block entity, and sendState builds destination rows from
 * TeleportPortalDirectory, checks the portal structure and the block's ACTIVE property, and sends
 * a TeleportAnchorSyncPayload. That happens on the first broadcast tick, every 20th broadcast tick
 * after it, after slot changes and after a selection. On the client the menu only stores what
 * applyClientState receives, and the screen reads it through the accessors.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.network.TeleportAnchorSyncPayload;
import com.weldatra.engineering.portal.TeleportDestinationView;
import com.weldatra.engineering.portal.TeleportPortalDirectory;
import com.weldatra.engineering.portal.TeleportPortalStructure;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** Slot and synchronization contract for the server-authoritative Teleport Anchor UI. */
public final class TeleportAnchorMenu extends AbstractContainerMenu {
    /**
     * Screen-relative pixel positions of the stone slot and the top-left corner of the player
     * grid; slots are 18 pixels apart.
     */
    public static final int STONE_SLOT_X = 28;
    public static final int STONE_SLOT_Y = 50;
    public static final int PLAYER_INV_X = 99;
    public static final int PLAYER_INV_Y = 168;

    /** The stone occupies block slot 0; player storage occupies slots [1, 37). */
    private static final int PLAYER_INV_START = 1;
    /**
     * Exclusive end for quickMoveStack: 1 stone slot plus 27 main slots and 9 hotbar slots gives
     * 37.
     */
    private static final int PLAYER_INV_END = 37;

    /**
     * The anchor itself on the server, or a one-slot SimpleContainer on the client so that slot 0
     * exists before any state arrives.
     */
    private final Container container;
    private final ContainerLevelAccess access;
    /**
     * Both are null on the client; selectDestination and sendState return early in that case.
     */
    private final @Nullable TeleportAnchorBlockEntity anchor;
    private final @Nullable ServerPlayer serverPlayer;

    /**
     * Always an unmodifiable list, replaced as a whole by applyClientState.
     */
    private List<TeleportDestinationView> destinations = List.of();
    private @Nullable UUID selectedTarget;
    private boolean structureComplete;
    private boolean active;
    /**
     * Set only server-side, so that the first broadcastChanges call syncs immediately.
     */
    private boolean initialSyncPending;
    /**
     * Counts broadcastChanges calls since the last sync; it resets to 0 whenever a sync fires.
     */
    private int periodicSyncTicks;

    /** Client-side factory used by the menu registry. */
    public TeleportAnchorMenu(int containerId, Inventory inventory) {
        // With no anchor there is no level, so access becomes ContainerLevelAccess.NULL and
        // BlockPos.ZERO goes unused.
        this(containerId, inventory, null, BlockPos.ZERO);
    }

    /** Server-side factory used when the block opens the menu. */
    public TeleportAnchorMenu(int containerId, Inventory inventory, @Nullable TeleportAnchorBlockEntity anchor, BlockPos pos) {
        super(ModMenuTypes.TELEPORT_ANCHOR.get(), containerId);
        this.anchor = anchor;
        this.container = anchor == null ? new SimpleContainer(1) : anchor;
        Level level = anchor == null ? null : anchor.getLevel();
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
        // Only a ServerPlayer inventory marks this menu as server-side and schedules the first
        // sync.
        this.serverPlayer = inventory.player instanceof ServerPlayer player ? player : null;
        this.initialSyncPending = serverPlayer != null;
        // checkContainerSize throws if the container has fewer than one slot; the startOpen call
        // here is balanced by stopOpen in removed.
        checkContainerSize(container, 1);
        container.startOpen(inventory.player);

        // The stone must be slot 0 and the player slots must follow as 1 to 36, because
        // quickMoveStack depends on that order.
        addSlot(new TeleportStoneSlot(container, 0, STONE_SLOT_X, STONE_SLOT_Y));
        addPlayerSlots(inventory);
    }

    /** Returns the most recent destination snapshot. */
    public List<TeleportDestinationView> destinations() {
        return destinations;
    }

    /** Returns the currently selected destination, if any. */
    public Optional<UUID> selectedTarget() {
        return Optional.ofNullable(selectedTarget);
    }

    /** Returns whether the portal structure is currently complete. */
    public boolean structureComplete() {
        return structureComplete;
    }

    /** Returns whether the anchor block is currently active. */
    public boolean active() {
        return active;
    }

    /** Applies server state on the client without exposing mutable collections to screens. */
    public void applyClientState(List<TeleportDestinationView> rows, @Nullable UUID selectedTarget,
            boolean structureComplete, boolean active) {
        // List.copyOf rejects null rows and returns an unmodifiable copy, so changes to the
        // payload's list cannot reach screens.
        this.destinations = List.copyOf(rows);
        this.selectedTarget = selectedTarget;
        this.structureComplete = structureComplete;
        this.active = active;
    }

    /** Applies a player's destination selection on the server. */
    public void selectDestination(ServerPlayer player, @Nullable UUID targetId) {
        // Ignores the client copy and any player other than the one this menu was opened for.
        if (anchor == null || player != serverPlayer) {
            return;
        }
        TeleportPortalDirectory directory = TeleportPortalDirectory.get(player.level().getServer());
        // A null id clears the selection. A non-null id is dropped without any reply if it is the
        // anchor's own portal or unknown to the directory.
        if (targetId != null && (targetId.equals(anchor.portalId()) || directory.get(targetId).isEmpty())) {
            return;
        }
        anchor.selectTarget(targetId);
        // Sends the new selection back right away instead of waiting for the periodic refresh.
        sendState();
    }

    /** Refreshes open clients so proximity and structure changes stay current without block updates. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // After the initial sync, calls 1 to 19 only count up; call 20 sends the state and resets
        // the counter to 0.
        if (initialSyncPending || ++periodicSyncTicks >= 20) {
            initialSyncPending = false;
            periodicSyncTicks = 0;
            sendState();
        }
    }

    @Override
    public void slotsChanged(Container changedContainer) {
        super.slotsChanged(changedContainer);
        if (anchor != null) {
            // A change to the stone slot asks the anchor to revalidate before the state is resent.
            anchor.requestValidation();
        }
        sendState();
    }

    private void sendState() {
        if (serverPlayer == null || anchor == null || !(serverPlayer.level() instanceof ServerLevel level)) {
            return;
        }
        TeleportPortalDirectory directory = TeleportPortalDirectory.get(serverPlayer.level().getServer());
        // The source dimension id as a string, compared against each record's stored dimension to
        // detect cross-dimension rows.
        String sourceDimension = level.dimension().identifier().toString();
        // Every record except this anchor's own portal becomes a row. Same-dimension rows get the
        // straight-line distance: anchors at (0,64,0) and (3,64,4) give distSqr 25, so the
        // distance is 5. Cross-dimension rows get 0 and the flag.
        List<TeleportDestinationView> rows = directory.destinationsExcept(anchor.portalId()).stream()
                .map(record -> {
                    boolean crossDimension = !record.dimension().equals(sourceDimension);
                    double distance = crossDimension ? 0.0D
                            : Math.sqrt(record.anchor().distSqr(anchor.getBlockPos()));
                    return new TeleportDestinationView(record.id(), record.name(), record.dimension(),
                            distance, crossDimension);
                })
                .toList();
        Optional<TeleportPortalStructure> structure = TeleportPortalStructure.resolve(level, anchor.getBlockPos());
        // A state without the ACTIVE property reports the anchor as inactive.
        boolean isActive = anchor.getBlockState().getOptionalValue(TeleportAnchorBlock.ACTIVE).orElse(false);
        PacketDistributor.sendToPlayer(serverPlayer, new TeleportAnchorSyncPayload(containerId, rows,
                anchor.selectedTarget().orElse(null), structure.isPresent(), isActive));
    }

    private void addPlayerSlots(Inventory inventory) {
        // Main inventory indexes 9 to 35 are laid out as column + row * 9 + 9. For example, row 2,
        // column 8 is index 35, drawn at x 99 + 144 = 243 and y 168 + 36 = 204.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9,
                        PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        // Hotbar indexes 0 to 8 sit 58 pixels below the grid top, 4 pixels below the 54 pixels the
        // three rows cover.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Out-of-range indexes and empty slots move nothing, and the method returns EMPTY.
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // The copy taken before the move is returned on success, since moveItemStackTo shrinks
        // stack itself.
        ItemStack copy = stack.copy();
        // The stone goes to player storage with the reverse flag set, so the search starts at slot
        // 36, the last hotbar slot.
        if (slotIndex == 0) {
            if (!moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(ModItems.TELEPORT_STONE.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the source slot through setByPlayer; a partial move only
        // marks the slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the stored position is no longer a Teleport Anchor or the player
        // is out of reach.
        return stillValid(access, player, ModBlocks.TELEPORT_ANCHOR.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    private static final class TeleportStoneSlot extends Slot {
        private TeleportStoneSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.is(ModItems.TELEPORT_STONE.get());
        }

        @Override
        public int getMaxStackSize() {
            // A one-item limit, so quickMoveStack moves a single stone out of a larger stack.
            return 1;
        }
    }
}
