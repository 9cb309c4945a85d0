/*
 * Presents a storage core's contents as a paged, searchable, sortable listing and moves items
 * between that storage and the player. On the server the menu holds a WarehouseTerminalAccess,
 * either for a local core or for a wireless grant tied to a hand, and keeps the query, sort and
 * page. On the client the access is null, and the state comes first from the opening buffer and
 * later from sync payloads through applyClientState. Each action payload is checked against the
 * host and applied, then the state is queried again and synced. broadcastChanges also pushes the
 * state whenever the access's revision moves on.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.network.LogisticsStorageTerminalActionPayload;
import com.weldatra.engineering.network.LogisticsStorageTerminalSyncPayload;
import com.weldatra.engineering.registry.ModMenuTypes;
import com.weldatra.engineering.storage.LogisticsStorageTerminalPage;
import com.weldatra.engineering.storage.LogisticsStorageTerminalState;
import com.weldatra.engineering.storage.LogisticsStorageTerminalTransfer;
import com.weldatra.engineering.storage.StorageInterface;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.WarehouseTerminalAccess;
import com.weldatra.engineering.storage.WirelessTerminalBindings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

public final class LogisticsStorageTerminalMenu extends AbstractContainerMenu {
    /**
     * Top-left corner of the 3x9 main grid; the hotbar row sits 58 pixels below this corner.
     */
    public static final int PLAYER_INV_X = 104;
    public static final int PLAYER_INV_Y = 198;
    /**
     * Inventory indices 0 to 35 cover hotbar 0-8 and main grid 9-35; armor and offhand lie beyond
     * this range and are never touched by DEPOSIT_ALL.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * Minimum ticks between automatic syncs; once reached, the revision is checked on every tick
     * until a sync resets the counter.
     */
    private static final int AUTO_SYNC_INTERVAL_TICKS = 10;

    /**
     * Null on the client, which is how every server-only path tells the two sides apart.
     */
    private final @Nullable WarehouseTerminalAccess serverAccess;
    private final Inventory playerInventory;
    private LogisticsStorageTerminalState state;
    private String query = "";
    private LogisticsStorageTerminalPage.Sort sort = LogisticsStorageTerminalPage.Sort.NAME_ASCENDING;
    private int page;
    private int syncTicks;
    /**
     * Starting at -1 lets the first revision check after opening trigger a sync, unless the access
     * itself reports -1.
     */
    private long lastSentRevision = -1L;

    /**
     * Client-side constructor: it decodes the state the server wrote into the opening buffer, and
     * with no access it leaves every action to the server.
     */
    public LogisticsStorageTerminalMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        this(containerId, inventory, null, LogisticsStorageTerminalState.STREAM_CODEC.decode(extraData));
    }

    public LogisticsStorageTerminalMenu(int containerId, Inventory inventory, LogisticsStorageCoreBlockEntity core) {
        this(containerId, inventory, WarehouseTerminalAccess.local(core));
    }

    public LogisticsStorageTerminalMenu(
            int containerId,
            Inventory inventory,
            LogisticsStorageCoreBlockEntity core,
            WirelessTerminalBindings.Grant grant,
            InteractionHand hand
    ) {
        this(containerId, inventory, WarehouseTerminalAccess.wireless(core, grant, hand));
    }

    private LogisticsStorageTerminalMenu(int containerId, Inventory inventory, WarehouseTerminalAccess access) {
        // The first state uses an empty query, name-ascending sort and page 0; the constructor
        // below then reads the fields back from it.
        this(containerId, inventory, access, access.initialState("", LogisticsStorageTerminalPage.Sort.NAME_ASCENDING, 0));
    }

    private LogisticsStorageTerminalMenu(
            int containerId,
            Inventory inventory,
            @Nullable WarehouseTerminalAccess access,
            LogisticsStorageTerminalState state
    ) {
        super(ModMenuTypes.LOGISTICS_STORAGE_TERMINAL.get(), containerId);
        this.serverAccess = access;
        this.playerInventory = inventory;
        this.state = state;
        // Fields are copied from the state's page rather than from arguments, so any page the
        // access adjusted is where later actions start.
        this.query = state.page().query();
        this.sort = state.page().sort();
        this.page = state.page().page();
        this.addStandardInventorySlots(inventory, PLAYER_INV_X, PLAYER_INV_Y);
    }

    public LogisticsStorageTerminalState state() {
        return this.state;
    }

    /**
     * Takes effect only on the client; on the server the state is always recomputed from the
     * access and is never replaced this way.
     */
    public void applyClientState(LogisticsStorageTerminalState state) {
        if (this.serverAccess == null) {
            this.state = state;
            this.query = state.page().query();
            this.sort = state.page().sort();
            this.page = state.page().page();
        }
    }

    public void handleAction(ServerPlayer player, LogisticsStorageTerminalActionPayload payload) {
        // Checking the host first also guarantees that serverAccess is non-null for every branch
        // below.
        if (!validateHost(player)) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.logistics_storage_terminal.invalid_host"));
            return;
        }
        switch (payload.action()) {
            case SET_QUERY -> {
                this.query = payload.query();
                this.page = 0;
            }
            // The page may go below zero or past the last page here; refreshState below takes back
            // whatever page the access's state reports.
            case PREVIOUS_PAGE -> this.page--;
            case NEXT_PAGE -> this.page++;
            case CYCLE_SORT -> {
                this.sort = this.sort.next();
                this.page = 0;
            }
            case REFRESH -> this.serverAccess.refresh(player);
            case WITHDRAW_ONE -> this.withdraw(player, payload.keyStack(), 1);
            // An empty key maps to 0, which withdraw rejects; otherwise the amount is the item's
            // stack size, e.g. 64 or 16.
            case WITHDRAW_STACK -> this.withdraw(player, payload.keyStack(), payload.keyStack().isEmpty() ? 0 : payload.keyStack().getMaxStackSize());
            // MAX_VALUE asks for as much as the access will move into the inventory.
            case WITHDRAW_FILL_INVENTORY -> this.withdraw(player, payload.keyStack(), Integer.MAX_VALUE);
            case WITHDRAW_EXACT -> this.withdraw(player, payload.keyStack(), payload.amount());
            case DEPOSIT_CARRIED_ONE -> this.depositCarried(player, 1);
            case DEPOSIT_CARRIED_STACK -> this.depositCarried(player, Integer.MAX_VALUE);
            case DEPOSIT_CARRIED_EXACT -> this.depositCarried(player, payload.amount());
            case DEPOSIT_ALL -> this.depositAllPlayerStorage(player);
        }
        // State is refreshed and synced after every action, including actions that changed
        // nothing.
        this.refreshState(player);
        this.syncTo(player);
    }

    private void withdraw(ServerPlayer player, ItemStack stack, int amount) {
        // Zero or negative amounts, such as a WITHDRAW_EXACT of 0, are dropped without any
        // feedback.
        if (stack.isEmpty() || amount <= 0) {
            return;
        }
        LogisticsStorageTerminalTransfer.Result result = this.serverAccess.withdraw(
                player,
                player.getInventory(),
                StorageKey.of(stack),
                amount
        );
        this.sendTransferFeedback(player, result);
    }

    private void depositCarried(Player player, int amount) {
        if (amount <= 0) {
            return;
        }
        // The copy is used to detect whether the carried stack changed during the simulated
        // insert.
        ItemStack before = this.getCarried().copy();
        if (before.isEmpty()) {
            return;
        }
        // Example: carrying 40 with DEPOSIT_CARRIED_STACK gives requested 40; if the simulation
        // accepts 30, the commit inserts 30 and 10 stay carried.
        int requested = Math.min(before.getCount(), amount);
        StorageKey key = StorageKey.of(before);
        // insert returns a long; taking the min with requested keeps the cast to int in range.
        int accepted = (int) Math.min(requested, this.serverAccess.insert(player, key, requested, StorageInterface.Action.SIMULATE));
        // Skips the commit if nothing fits or if the carried stack no longer equals the copy taken
        // above.
        if (accepted <= 0 || !ItemStack.matches(before, this.getCarried())) {
            return;
        }
        long inserted = this.serverAccess.insert(player, key, accepted, StorageInterface.Action.COMMIT);
        // The carried stack shrinks only when the commit inserted exactly the simulated amount;
        // otherwise it is left untouched.
        if (inserted != accepted) {
            return;
        }
        ItemStack remaining = before.copy();
        remaining.shrink(accepted);
        // A copy shrunk to a count of zero is empty, so a full deposit clears the cursor.
        this.setCarried(remaining);
    }

    private void depositAllPlayerStorage(Player player) {
        // Walks hotbar and main slots only, skipping empty slots and any stack the access marks as
        // a credential.
        for (int slot = 0; slot < PLAYER_SLOT_COUNT; slot++) {
            ItemStack stack = this.playerInventory.getItem(slot);
            if (!stack.isEmpty() && !this.serverAccess.isCredential(stack)) {
                this.serverAccess.depositSlot(player, this.playerInventory, slot, stack.getCount());
            }
        }
    }

    /**
     * Committed transfers report the moved count; failures show a generic blocked message, except
     * INVALID_REQUEST, which stays silent.
     */
    private void sendTransferFeedback(ServerPlayer player, LogisticsStorageTerminalTransfer.Result result) {
        if (result.committed()) {
            player.sendOverlayMessage(Component.translatable(
                    "message.etg_engineering.logistics_storage_terminal.moved",
                    result.moved()
            ));
        } else if (result.status() != LogisticsStorageTerminalTransfer.Status.INVALID_REQUEST) {
            player.sendOverlayMessage(Component.translatable("message.etg_engineering.logistics_storage_terminal.blocked"));
        }
    }

    private void refreshState(Player player) {
        // The page index is read back so that the next PREVIOUS_PAGE or NEXT_PAGE step starts from
        // the page actually shown.
        this.state = this.serverAccess.state(player, this.query, this.sort, this.page);
        this.page = this.state.page().page();
    }

    /**
     * Recording the revision and zeroing the counter here means that both action-driven and timed
     * syncs postpone the next timed sync.
     */
    private void syncTo(ServerPlayer player) {
        this.lastSentRevision = this.state.revision();
        this.syncTicks = 0;
        PacketDistributor.sendToPlayer(player, new LogisticsStorageTerminalSyncPayload(this.containerId, this.state));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Client menus, and menus whose player is not a ServerPlayer, never auto-sync.
        if (this.serverAccess == null || !(this.playerInventory.player instanceof ServerPlayer player)) {
            return;
        }
        this.syncTicks++;
        // Example: after 10 ticks with an unchanged revision nothing is sent and the counter keeps
        // growing, so the first tick with a new revision syncs at once.
        if (this.syncTicks >= AUTO_SYNC_INTERVAL_TICKS && this.serverAccess.revision(player) != this.lastSentRevision) {
            this.refreshState(player);
            this.syncTo(player);
        }
    }

    private boolean validateHost(Player player) {
        return this.serverAccess != null && this.serverAccess.stillValid(player);
    }

    /**
     * Menu slots 0-26 map to inventory 9-35, and menu slots 27-35 map to hotbar 0-8. Example: row
     * 1, column 2 is inventory slot 2+9+9=20, placed at left+36, top+18.
     */
    private void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Always returns empty on the client, since the client has no access.
        if (!this.validateHost(player) || slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack before = slot.getItem().copy();
        if (this.serverAccess.isCredential(before)) {
            return ItemStack.EMPTY;
        }
        // Tries to move the whole clicked stack into storage, passing the slot's container index
        // rather than its menu index.
        LogisticsStorageTerminalTransfer.Result result = this.serverAccess.depositSlot(player, this.playerInventory, slot.getContainerSlot(), before.getCount());
        if (!result.committed()) {
            return ItemStack.EMPTY;
        }
        this.refreshState(player);
        if (player instanceof ServerPlayer serverPlayer) {
            this.syncTo(serverPlayer);
        }
        // The pre-move copy is returned whenever the deposit committed, whether or not the full
        // count was stored.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // Client menus always stay open; on the server the menu closes once the host check fails.
        return this.serverAccess == null || this.validateHost(player);
    }

    /**
     * Builds a state directly from a core, without an open menu or an access instance.
     */
    public static LogisticsStorageTerminalState stateFrom(
            LogisticsStorageCoreBlockEntity core,
            String query,
            LogisticsStorageTerminalPage.Sort sort,
            int page
    ) {
        return WarehouseTerminalAccess.stateFromCore(core, query, sort, page);
    }
}
