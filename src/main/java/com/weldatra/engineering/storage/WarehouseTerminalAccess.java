/*
 * Routes every terminal-menu request to a warehouse core through one private resolve step, which
 * yields the core only while the player may still use it. A local context requires the original
 * block entity to be unremoved, in the player's level, still at its position and within reach. A
 * wireless context instead requires the terminal in the recorded hand to carry the granted id, the
 * stored grant for that id and player to equal the one captured at open time, and the loaded
 * warehouse to be that same core. When resolve fails, reads fall back to defaults and writes
 * return failure results.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.item.WirelessStorageTerminalItem;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Validation bridge between the open terminal menu and the warehouse core.
 *
 * <p>Wireless access keeps the grant and the hand holding the terminal rather than a core
 * position. Every operation re-checks the item in that hand, the player's current grant and the
 * loaded warehouse before touching the core.</p>
 */
public final class WarehouseTerminalAccess {

    /**
     * The block entity the menu opened on; both modes require the resolved core to equal this
     * object, and it also backs the fallback state.
     */
    private final LogisticsStorageCoreBlockEntity initialCore;
    /**
     * Empty for local menus; its presence switches resolve from the reach checks to the item,
     * grant and warehouse checks.
     */
    private final Optional<WirelessGrantAnchor> wirelessGrant;

    private WarehouseTerminalAccess(LogisticsStorageCoreBlockEntity initialCore,
                                    Optional<WirelessGrantAnchor> wirelessGrant) {
        this.initialCore = initialCore;
        this.wirelessGrant = wirelessGrant;
    }

    /** Creates a local access context bound to the BlockEntity that originally opened the menu. */
    public static WarehouseTerminalAccess local(LogisticsStorageCoreBlockEntity core) {
        return new WarehouseTerminalAccess(core, Optional.empty());
    }

    /** Creates a wireless context for a server-created menu associated with one item grant. */
    public static WarehouseTerminalAccess wireless(LogisticsStorageCoreBlockEntity core,
                                                   WirelessTerminalBindings.Grant grant,
                                                   InteractionHand hand) {
        return new WarehouseTerminalAccess(core,
                Optional.of(new WirelessGrantAnchor(grant, hand)));
    }

    /** Builds a page from the core that opened the menu, without re-checking access. */
    public LogisticsStorageTerminalState initialState(String query,
                                                      LogisticsStorageTerminalPage.Sort sort,
                                                      int page) {
        return stateFromCore(initialCore, query, sort, page);
    }

    /**
     * The menu remains valid only while resolve succeeds for this player, so every local or
     * wireless condition is re-evaluated on each call.
     */
    public boolean stillValid(Player player) {
        return resolve(player).isPresent();
    }

    /**
     * A wireless credential is a terminal item whose id matches the grant's terminal id; local
     * menus accept no credentials.
     */
    public boolean isCredential(ItemStack stack) {
        // Returns false for local menus and for stacks without a terminal id; whichever hand holds
        // the stack does not matter here, unlike in resolve.
        return wirelessGrant
                .map(anchor -> WirelessStorageTerminalItem.terminalId(stack)
                        .filter(anchor.grant().terminalId()::equals)
                        .isPresent())
                .orElse(false);
    }

    /**
     * Falls back to -1 instead of the core's terminal revision whenever resolve fails.
     */
    public long revision(Player player) {
        return resolve(player)
                .map(LogisticsStorageCoreBlockEntity::terminalRevision)
                .orElse(-1L);
    }

    /**
     * On failed access this still returns a page, rebuilt from initialCore through initialState
     * rather than an empty state.
     */
    public LogisticsStorageTerminalState state(Player player,
                                               String query,
                                               LogisticsStorageTerminalPage.Sort sort,
                                               int page) {
        return resolve(player)
                .map(core -> stateFromCore(core, query, sort, page))
                .orElseGet(() -> initialState(query, sort, page));
    }

    /**
     * Rescans only a core that resolves; otherwise nothing happens.
     */
    public void refresh(Player player) {
        resolve(player).ifPresent(LogisticsStorageCoreBlockEntity::rescanStructure);
    }

    /**
     * Withdraws through the core's authority into the player inventory without rescanning first,
     * unlike depositSlot and insert.
     */
    public LogisticsStorageTerminalTransfer.Result withdraw(Player player,
                                                            Inventory inventory,
                                                            StorageKey key,
                                                            int amount) {
        return resolve(player)
                .map(core -> LogisticsStorageTerminalTransfer.withdraw(
                        core.authority(), inventory, key, amount))
                .orElseGet(WarehouseTerminalAccess::invalidTransfer);
    }

    public LogisticsStorageTerminalTransfer.Result depositSlot(Player player,
                                                               Container inventory,
                                                               int slot,
                                                               int amount) {
        return resolve(player)
                .map(core -> {
                    // Rescanning first means the deposit runs against the core's current structure
                    // rather than an earlier scan.
                    core.rescanStructure();
                    return LogisticsStorageTerminalTransfer.depositSlot(
                            core.authority(), inventory, slot, amount);
                })
                .orElseGet(WarehouseTerminalAccess::invalidTransfer);
    }

    /** Inserts into the warehouse after rescanning its structure; returns 0 when access is invalid. */
    public long insert(Player player,
                       StorageKey key,
                       long amount,
                       StorageInterface.Action action) {
        return resolve(player)
                .map(core -> {
                    core.rescanStructure();
                    // The action is passed through unchanged, and the result is whatever amount
                    // the authority reports.
                    return core.authority().insert(key, amount, action);
                })
                .orElse(0L);
    }

    /** Builds the terminal state from the core's structure and its current storage snapshot. */
    public static LogisticsStorageTerminalState stateFromCore(LogisticsStorageCoreBlockEntity core,
                                                              String query,
                                                              LogisticsStorageTerminalPage.Sort sort,
                                                              int page) {
        // Without a structure result every dimension and the matrix count report 0, while
        // completeness, capacities and revision still come from the core.
        Optional<LogisticsStorageStructure.Result> structure = core.structureResult();
        LogisticsStorageTerminalPage terminalPage = LogisticsStorageTerminalPage.build(
                core.authority().snapshot(), query, sort, page);
        return new LogisticsStorageTerminalState(core.getBlockPos(), core.warehouseId(),
                core.structureComplete(),
                structure.map(LogisticsStorageStructure.Result::xSize).orElse(0),
                structure.map(LogisticsStorageStructure.Result::ySize).orElse(0),
                structure.map(LogisticsStorageStructure.Result::zSize).orElse(0),
                structure.map(LogisticsStorageStructure.Result::storageMatrices).orElse(0),
                core.keyCapacity(), core.authority().usedKeyCapacity(), core.overCapacity(),
                core.terminalRevision(), terminalPage);
    }

    /**
     * Checks run cheapest first, and a removed core fails in both modes before anything else is
     * read.
     */
    private Optional<LogisticsStorageCoreBlockEntity> resolve(Player player) {
        if (initialCore.isRemoved()) {
            return Optional.empty();
        }
        // Local access needs the same level, the same object still stored at its position, and
        // Container.stillValidBlockEntity passing for the player.
        if (wirelessGrant.isEmpty()) {
            return initialCore.getLevel() == player.level()
                    && player.level().getBlockEntity(initialCore.getBlockPos()) == initialCore
                    && Container.stillValidBlockEntity(initialCore, player)
                    ? Optional.of(initialCore)
                    : Optional.empty();
        }

        // The empty case returned above, so an anchor is always present here.
        WirelessGrantAnchor anchor = wirelessGrant.orElseThrow();
        // Only the hand recorded when the menu opened is inspected; moving the terminal to the
        // other hand ends access.
        ItemStack credential = player.getItemInHand(anchor.hand());
        if (WirelessStorageTerminalItem.terminalId(credential)
                .filter(anchor.grant().terminalId()::equals)
                .isEmpty()) {
            return Optional.empty();
        }
        // Grant is a record, so equality covers every field including revision; a rebind, which
        // bumps the revision, invalidates menus opened under the old grant.
        Optional<WirelessTerminalBindings.Grant> currentGrant =
                WirelessTerminalBindings.get(player.level().getServer())
                .grant(anchor.grant().terminalId(), player.getUUID())
                .filter(anchor.grant()::equals);
        if (currentGrant.isEmpty()) {
            return Optional.empty();
        }
        // The warehouse must be loaded and be the very core the menu opened on; the same warehouse
        // id served by another block entity fails.
        return LogisticsWarehouseRuntimeIndex
                .findLoadedWarehouse(player.level().getServer(), anchor.grant().warehouseId())
                .filter(initialCore::equals);
    }

    /**
     * Shared failure result for transfers attempted without valid access: INVALID_REQUEST with a
     * count of 0.
     */
    private static LogisticsStorageTerminalTransfer.Result invalidTransfer() {
        return new LogisticsStorageTerminalTransfer.Result(
                LogisticsStorageTerminalTransfer.Status.INVALID_REQUEST, 0);
    }

    /**
     * Grant and hand captured when a wireless menu is created, compared again on every resolve.
     */
    private record WirelessGrantAnchor(WirelessTerminalBindings.Grant grant, InteractionHand hand) {
    }
}
