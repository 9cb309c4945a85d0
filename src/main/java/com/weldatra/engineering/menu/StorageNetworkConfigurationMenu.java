/*
 * Backs the storage network configuration screen, opened from a logistics interface block entity,
 * from a network manager item held in one hand (a manager session), or on the client from a state
 * decoded out of the opening buffer. Server-side handlers first check that the host is still
 * valid. They then change LogisticsNetworkSavedData or the interface block entity, rebuild the
 * state snapshot and send sync payloads to the player. The client replaces its state, directory
 * and admin view from those payloads. Filter and upgrade slots are ghost slots that read their
 * items from the state snapshot, and on the server clicked intercepts clicks on them. Menu slots
 * 0–35 are the player's inventory, 36–161 the filter grid and 162–173 the upgrade slots, in the
 * order the constructor adds them.
 */
package com.weldatra.engineering.menu;

import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.logistics.LogisticsNetworkAdminView;
import com.weldatra.engineering.logistics.LogisticsNetworkDirectoryModule;
import com.weldatra.engineering.logistics.LogisticsNetworkDirectoryView;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.logistics.NetworkSelectionToken;
import com.weldatra.engineering.network.StorageInterfaceFilterActionPayload;
import com.weldatra.engineering.network.StorageNetworkAdminActionPayload;
import com.weldatra.engineering.network.StorageNetworkAdminSyncPayload;
import com.weldatra.engineering.network.StorageNetworkConfigurationActionPayload;
import com.weldatra.engineering.network.StorageNetworkConfigurationSyncPayload;
import com.weldatra.engineering.network.StorageNetworkDirectoryQueryV3Payload;
import com.weldatra.engineering.network.StorageNetworkDirectorySyncV3Payload;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.registry.ModMenuTypes;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

public final class StorageNetworkConfigurationMenu extends AbstractContainerMenu {
    /**
     * Top-left pixel of the player inventory block; the hotbar row is drawn 58 pixels below this.
     */
    public static final int PLAYER_INV_X = 99;
    public static final int PLAYER_INV_Y = 160;
    /**
     * Menu slots below this index are the 27 main-inventory slots; slots from here up to
     * PLAYER_SLOT_END are the hotbar.
     */
    private static final int PLAYER_MAIN_END = 27;
    public static final int PLAYER_SLOT_END = 36;
    public static final int FILTER_SLOT_START = PLAYER_SLOT_END;
    /**
     * Every possible filter rule position gets a slot, but only the first filterSlotCapacity() of
     * them can ever be active.
     */
    public static final int FILTER_SLOT_COUNT = 126;
    /**
     * One grid page is three rows of FILTER_SLOT_COLUMNS slots.
     */
    public static final int FILTER_GRID_PAGE_SIZE = 27;
    private static final int FILTER_SLOT_COLUMNS = 9;
    public static final int FILTER_SLOT_X = 172;
    private static final int FILTER_SLOT_Y = 58;
    /**
     * 36 + 126 = 162, so the upgrade slots follow directly after the last filter slot.
     */
    public static final int UPGRADE_SLOT_START = FILTER_SLOT_START + FILTER_SLOT_COUNT;
    public static final int UPGRADE_SLOT_COUNT = 12;
    /**
     * Same origin as the filter grid; the two pages share screen space and the visibility flags
     * decide which one is shown.
     */
    public static final int UPGRADE_SLOT_X = 172;
    public static final int UPGRADE_SLOT_Y = 58;

    /**
     * The interface block entity on the server when opened from a block; null on the client and in
     * manager sessions.
     */
    private final @Nullable BlockEntity serverHost;
    /**
     * The hand holding the manager item in a server manager session; validateHost re-checks that
     * hand on every action.
     */
    private final @Nullable InteractionHand managerHand;
    private final boolean managerSession;
    private final LogisticsNetworkDirectoryModule directoryModule = new LogisticsNetworkDirectoryModule();
    /**
     * Network that directory queries and admin actions act on; in interface sessions it is also
     * the network APPLY joins.
     */
    private @Nullable UUID selectedNetworkId;
    /**
     * Snapshot shown by the screen. The server rebuilds it after each action, and the client swaps
     * it in from sync payloads.
     */
    private StorageNetworkConfigurationState state;
    private LogisticsNetworkDirectoryView networkDirectory = LogisticsNetworkDirectoryView.EMPTY;
    private LogisticsNetworkAdminView adminView = LogisticsNetworkAdminView.EMPTY;
    /**
     * Client-only view flags and grid page; the setters for the two visibility flags ignore calls
     * on a menu with a host block entity.
     */
    private boolean filterPageVisible;
    private boolean upgradePageVisible;
    private int filterGridPage;

    public StorageNetworkConfigurationMenu(
            final int containerId,
            final Inventory playerInventory,
            final RegistryFriendlyByteBuf extraData
    ) {
        // Client-side constructor: the server writes the state into the opening buffer, and no
        // host, selection or hand is known here.
        this(containerId, playerInventory, null, StorageNetworkConfigurationState.STREAM_CODEC.decode(extraData), null, null);
    }

    public StorageNetworkConfigurationMenu(
            final int containerId,
            final Inventory playerInventory,
            final BlockEntity serverHost
    ) {
        // Server constructor for an interface block; the selected network is taken from the block
        // in the shared constructor.
        this(containerId, playerInventory, serverHost, stateFrom(serverHost), null, null);
    }

    public StorageNetworkConfigurationMenu(
            final int containerId,
            final Inventory playerInventory,
            final Player player,
            final @Nullable UUID networkId,
            final InteractionHand hand
    ) {
        // Server constructor for the manager item; the cast means it can only run where the
        // player's level is a ServerLevel.
        this(containerId, playerInventory, null, stateFromNetwork((ServerLevel) player.level(), networkId), networkId, hand);
    }

    private StorageNetworkConfigurationMenu(
            final int containerId,
            final Inventory playerInventory,
            final @Nullable BlockEntity serverHost,
            final StorageNetworkConfigurationState state,
            final @Nullable UUID selectedNetworkId,
            final @Nullable InteractionHand managerHand
    ) {
        super(ModMenuTypes.STORAGE_NETWORK_CONFIGURATION.get(), containerId);
        this.serverHost = serverHost;
        this.state = state;
        this.selectedNetworkId = selectedNetworkId;
        this.managerHand = managerHand;
        // Session kind comes from the state, so a client menu decoded from a MANAGER state also
        // behaves as a manager session.
        this.managerSession = state.hostKind() == StorageNetworkConfigurationState.HostKind.MANAGER;
        // For interface sessions the selection always starts at the network the block belongs to,
        // which may be null.
        if (!managerSession && serverHost instanceof LogisticsInterfaceBlockEntity logistics) {
            this.selectedNetworkId = logistics.storageNetworkId();
        }
        // The order of these three calls fixes the slot index ranges the constants above describe.
        this.addStandardInventorySlots(playerInventory, PLAYER_INV_X, PLAYER_INV_Y);
        this.addFilterSlots();
        this.addUpgradeSlots();
    }

    public StorageNetworkConfigurationState state() { return state; }

    public void setClientEditorKind(final StorageKeyFilter.Kind kind) {
        // Only a menu without a host block entity applies this. A null kind or one equal to the
        // current kind leaves the state unchanged.
        if (serverHost != null || kind == null || state.editorKind() == kind) return;
        // The state is rebuilt with every field copied except editorKind.
        state = new StorageNetworkConfigurationState(
                state.hostKind(),
                state.networkName(),
                state.group(),
                state.mode(),
                state.membershipStatus(),
                state.endpointOnline(),
                state.filter(),
                kind,
                state.upgrades()
        );
    }

    public void setFilterPageVisible(final boolean visible) { if (serverHost == null) filterPageVisible = visible; }
    public void setUpgradePageVisible(final boolean visible) { if (serverHost == null) upgradePageVisible = visible; }
    /**
     * Keeps the page inside 0..count-1. For example, with a capacity of 18 there is one page, so
     * any requested page becomes 0.
     */
    public void setFilterGridPage(final int page) { filterGridPage = Math.clamp(page, 0, filterGridPageCount() - 1); }
    public int filterGridPage() { return filterGridPage; }
    /**
     * Ceiling division of capacity by page size: capacity 45 gives (45 + 26) / 27 = 2 pages. The
     * Math.max keeps the count at least 1.
     */
    public int filterGridPageCount() { return Math.max(1, (filterSlotCapacity() + FILTER_GRID_PAGE_SIZE - 1) / FILTER_GRID_PAGE_SIZE); }

    /**
     * Grid slot n shows the n-th rule whose kind matches the editor kind. With rules [ITEM a, MOD
     * b, ITEM c] and kind ITEM, slot 0 maps to 0, slot 1 to 2 and slot 2 to -1. Returns -1 when
     * the kind does not use the grid.
     */
    public int filterRuleIndexForSlot(final int slot) {
        if (slot < 0 || slot >= FILTER_SLOT_COUNT) return -1;
        final var kind = state.editorKind();
        if (!isGridRuleKind(kind)) return -1;
        var ordinal = 0;
        final var rules = state.filter().rules();
        for (var index = 0; index < rules.size(); index++) {
            if (rules.get(index).kind() != kind) continue;
            if (ordinal++ == slot) return index;
        }
        return -1;
    }

    /**
     * Each installed capacity upgrade stack adds one 9-slot row to a base of 18. Three upgrades
     * give 45, and twelve give 18 + 108 = 126, the cap.
     */
    public int filterSlotCapacity() {
        var installed = 0;
        for (final var stack : state.upgrades()) {
            if (stack.is(ModItems.CAPACITY_UPGRADE.get())) installed++;
        }
        return Math.min(FILTER_SLOT_COUNT, 18 + installed * 9);
    }

    /**
     * Out-of-range slots, or slots past the end of the snapshot's upgrade list, read as empty.
     */
    public ItemStack upgradeSlotItem(final int slot) {
        return slot < 0 || slot >= UPGRADE_SLOT_COUNT || slot >= state.upgrades().size()
                ? ItemStack.EMPTY : state.upgrades().get(slot);
    }

    public ItemStack filterSlotItem(final int slot) {
        final var ruleIndex = filterRuleIndexForSlot(slot);
        return ruleIndex < 0 ? ItemStack.EMPTY : state.filter().rules().get(ruleIndex).displayStack();
    }

    /**
     * Selector-edited kinds (those not on the grid) list the matching rule indices instead; grid
     * kinds return an empty list here.
     */
    public List<Integer> selectorRuleIndices() {
        final var kind = state.editorKind();
        if (isGridRuleKind(kind)) return List.of();
        final var indices = new ArrayList<Integer>();
        final var rules = state.filter().rules();
        for (var index = 0; index < rules.size(); index++) {
            if (rules.get(index).kind() == kind) {
                indices.add(index);
            }
        }
        return List.copyOf(indices);
    }

    /**
     * EXACT, ITEM and MOD rules are edited through the slot grid; other kinds go through selector
     * lists.
     */
    private static boolean isGridRuleKind(final StorageKeyFilter.Kind kind) {
        return kind == StorageKeyFilter.Kind.EXACT
                || kind == StorageKeyFilter.Kind.ITEM
                || kind == StorageKeyFilter.Kind.MOD;
    }

    public LogisticsNetworkDirectoryView networkDirectory() { return networkDirectory; }
    public LogisticsNetworkAdminView adminView() { return adminView; }

    /**
     * After a new state arrives the page is clamped again, because fewer capacity upgrades can
     * shrink the page count.
     */
    public void applyClientState(final StorageNetworkConfigurationState replacement) {
        if (serverHost == null) {
            state = replacement;
            setFilterGridPage(filterGridPage);
        }
    }

    public void applyClientNetworkDirectory(final LogisticsNetworkDirectoryView replacement) {
        if (serverHost == null) networkDirectory = replacement;
    }

    public void applyClientAdminView(final LogisticsNetworkAdminView replacement) {
        if (serverHost == null) adminView = replacement;
    }

    /**
     * Resolves the optional selection token against saved data, selects the network if it resolves
     * and, in a manager session, rebuilds the state from it. The directory page and admin view are
     * then rebuilt with the query's search and page.
     */
    public void handleNetworkDirectoryQuery(final ServerPlayer player, final StorageNetworkDirectoryQueryV3Payload payload) {
        if (!validateHost(player)) return;
        final var data = LogisticsNetworkSavedData.get(player.level().getServer());
        payload.selection()
                .flatMap((NetworkSelectionToken token) -> directoryModule.resolve(data, token))
                .ifPresent((UUID networkId) -> {
            selectedNetworkId = networkId;
            if (managerSession) state = stateFromNetwork(player.level(), networkId);
        });
        refreshDirectoryAndAdmin(data, payload.search(), payload.pageIndex());
        sendDirectoryAndAdmin(player);
        // Only manager sessions resend the state here, because only their state depends on the
        // selection.
        if (managerSession) {
            PacketDistributor.sendToPlayer(player, new StorageNetworkConfigurationSyncPayload(containerId, state));
        }
    }

    public void handleAdminAction(
            final ServerPlayer player,
            final StorageNetworkAdminActionPayload payload
    ) {
        // Sessions without the manager item may only delete a network; deleteSelectedNetwork
        // narrows that further to the host's own network.
        if (!validateHost(player) || !permitsAdminAction(managerSession, payload.action())) return;
        final var data = LogisticsNetworkSavedData.get(player.level().getServer());
        // Each branch yields whether saved data changed; the group actions all need a selected
        // network and return false without one.
        final var changed = switch (payload.action()) {
            case REFRESH -> true;
            case CREATE_NETWORK -> createNetwork(data, payload.value());
            case DELETE_NETWORK -> deleteSelectedNetwork(data, player.level());
            case ADD_GROUP -> selectedNetworkId != null
                    && data.addGroup(selectedNetworkId, payload.value());
            case DELETE_GROUP -> selectedNetworkId != null
                    && data.deleteGroup(selectedNetworkId, payload.value());
            case SET_GROUP_PRIORITY -> selectedNetworkId != null
                    && data.setGroupPriority(selectedNetworkId, payload.value(), payload.priority());
        };
        // State is rebuilt before the directory snapshot, so both reflect the changes made above,
        // and the state payload goes out before the directory and admin payloads.
        refreshState(player.level());
        refreshDirectoryAndAdmin(data, networkDirectory.search(), networkDirectory.pageIndex());
        PacketDistributor.sendToPlayer(player, new StorageNetworkConfigurationSyncPayload(containerId, state));
        sendDirectoryAndAdmin(player);
        // REFRESH gives no overlay message; every other action reports applied or rejected.
        if (payload.action() != StorageNetworkAdminActionPayload.Action.REFRESH) {
            player.sendOverlayMessage(Component.translatable(
                    changed
                            ? "message.etg_engineering.storage_network_configuration.applied"
                            : "message.etg_engineering.storage_network_configuration.rejected"
            ));
        }
    }

    static boolean permitsAdminAction(
            final boolean managerSession,
            final StorageNetworkAdminActionPayload.Action action
    ) {
        // Package-private and static so the permission rule can be checked without building a
        // menu.
        return managerSession || action == StorageNetworkAdminActionPayload.Action.DELETE_NETWORK;
    }

    public void handleAction(ServerPlayer player, StorageNetworkConfigurationActionPayload payload) {
        // Manager sessions have no interface to leave or configure, so these actions are ignored
        // for them.
        if (managerSession || !validateHost(player)) return;
        final var result = switch (payload.action()) {
            case REFRESH -> ActionResult.REFRESHED;
            case LEAVE -> leaveNetwork();
            case APPLY -> applyConfiguration(player.level(), payload);
        };
        refreshState(player.level());
        final var networkData = LogisticsNetworkSavedData.get(player.level().getServer());
        // Re-reads the block's actual network after leaving or joining, so a selection that APPLY
        // rejected does not stay highlighted.
        if (serverHost instanceof LogisticsInterfaceBlockEntity logistics) {
            selectedNetworkId = logistics.storageNetworkId();
        }
        refreshDirectoryAndAdmin(networkData, networkDirectory.search(), networkDirectory.pageIndex());
        PacketDistributor.sendToPlayer(player, new StorageNetworkConfigurationSyncPayload(containerId, state));
        sendDirectoryAndAdmin(player);
        player.sendOverlayMessage(Component.translatable(result.translationKey()));
    }

    /**
     * For SET_GRID_PAGE, ADD_UPGRADE and REMOVE_UPGRADE the payload's ruleIndex carries a page
     * number, a player inventory slot or an upgrade slot rather than a rule index.
     */
    public void handleFilterAction(
            final ServerPlayer player,
            final StorageInterfaceFilterActionPayload payload
    ) {
        var changed = false;
        if (!managerSession && validateHost(player) && serverHost instanceof LogisticsInterfaceBlockEntity logistics) {
            // Page changes return early without any sync or message, because they only move the
            // view.
            if (payload.action() == StorageInterfaceFilterActionPayload.Action.SET_GRID_PAGE) {
                setFilterGridPage(payload.ruleIndex());
                return;
            } else if (payload.action() == StorageInterfaceFilterActionPayload.Action.SET_EDITOR_KIND) {
                // Switching kind resets to the first page, since the grid then shows a different
                // set of rules.
                setFilterGridPage(0);
                changed = parseFilterKind(payload.selector())
                        .map(logistics::setStorageFilterEditorKind)
                        .orElse(false);
            } else if (payload.action() == StorageInterfaceFilterActionPayload.Action.ADD_UPGRADE) {
                changed = insertUpgradeFromPlayer(player, payload.ruleIndex(), logistics);
            } else if (payload.action() == StorageInterfaceFilterActionPayload.Action.REMOVE_UPGRADE) {
                changed = logistics.setUpgrade(payload.ruleIndex(), ItemStack.EMPTY);
            } else {
                final var current = logistics.storageFilter();
                final var updated = applyFilterAction(player, current, logistics, payload);
                changed = !updated.equals(current);
                if (changed) {
                    logistics.setStorageFilter(updated);
                }
            }
        }
        // Even when the host fails validation the player gets a fresh state and an unchanged
        // message.
        refreshState(player.level());
        PacketDistributor.sendToPlayer(
                player,
                new StorageNetworkConfigurationSyncPayload(containerId, state)
        );
        player.sendOverlayMessage(Component.translatable(
                changed
                        ? "message.etg_engineering.storage_network_configuration.filter_applied"
                        : "message.etg_engineering.storage_network_configuration.filter_unchanged"
        ));
    }

    @Override
    public void clicked(
            final int slotIndex,
            final int button,
            final ContainerInput input,
            final Player player
    ) {
        // On the server in interface sessions, clicks on ghost slots never reach the default
        // handling. Left and right pickups are applied; every other input type on these slots is
        // dropped.
        if (!managerSession && player instanceof ServerPlayer serverPlayer) {
            if (slotIndex >= FILTER_SLOT_START && slotIndex < UPGRADE_SLOT_START) {
                if (input == ContainerInput.PICKUP
                        && (button == 0 || button == 1)) {
                    applyFilterSlotAction(serverPlayer, slotIndex - FILTER_SLOT_START, button);
                }
                return;
            }
            if (slotIndex >= UPGRADE_SLOT_START && slotIndex < UPGRADE_SLOT_START + UPGRADE_SLOT_COUNT) {
                if (input == ContainerInput.PICKUP
                        && (button == 0 || button == 1)) {
                    applyUpgradeSlotAction(serverPlayer, slotIndex - UPGRADE_SLOT_START);
                }
                return;
            }
        }
        // Client-side clicks and manager sessions fall through; the ghost slots refuse both
        // placing and pickup.
        super.clicked(slotIndex, button, input, player);
    }

    private boolean createNetwork(
            final LogisticsNetworkSavedData data,
            final String requestedName
    ) {
        // Names are trimmed. An empty name, a duplicate name, or saved data already holding 16384
        // networks is rejected, and on success the new network becomes the selection.
        final var name = requestedName.trim();
        if (name.isEmpty() || data.summaries().size() >= 16384
                || data.networkByName(name).isPresent()) return false;
        selectedNetworkId = data.createNetwork(name);
        return true;
    }

    private boolean deleteSelectedNetwork(
            final LogisticsNetworkSavedData data,
            final ServerLevel activeLevel
    ) {
        if (selectedNetworkId == null || data.network(selectedNetworkId).isEmpty()) return false;
        // Without the manager item, only the network the host interface belongs to may be deleted.
        if (!managerSession && !(serverHost instanceof LogisticsInterfaceBlockEntity logistics
                && selectedNetworkId.equals(logistics.storageNetworkId()))) return false;
        // The isEmpty check above guarantees this lookup succeeds.
        final var network = data.network(selectedNetworkId).orElseThrow();
        // Networks with anything in transit are not deleted.
        if (!network.transit().isEmpty()) return false;

        // Every member is removed from saved data. A member's block entity is also told to leave
        // only if it is loaded in the dimension the membership names and still carries the same
        // endpoint id; unloaded members are updated in saved data only.
        for (final var membership : network.members()) {
            data.leave(membership.endpointId());
            for (final var level : activeLevel.getServer().getAllLevels()) {
                if (!level.dimension().identifier().toString().equals(membership.dimension())
                        || !level.isLoaded(membership.pos())
                        || !(level.getBlockEntity(membership.pos()) instanceof LogisticsInterfaceBlockEntity logistics)
                        || !logistics.endpointId().equals(membership.endpointId())) continue;
                logistics.leaveStorageNetwork();
            }
        }
        // The host interface leaves as well, covering the case where it was not matched in the
        // loop above.
        if (serverHost instanceof LogisticsInterfaceBlockEntity logistics
                && selectedNetworkId.equals(logistics.storageNetworkId())) {
            logistics.leaveStorageNetwork();
        }
        if (!data.deleteNetwork(selectedNetworkId)) return false;
        // After deletion the selection moves to the first remaining network, or null when none
        // remain.
        selectedNetworkId = data.summaries().stream()
                .map(LogisticsNetworkSavedData.NetworkSummary::networkId)
                .findFirst()
                .orElse(null);
        return true;
    }

    private ActionResult leaveNetwork() {
        if (!(serverHost instanceof LogisticsInterfaceBlockEntity logistics)) return ActionResult.WRONG_HOST_KIND;
        logistics.leaveStorageNetwork();
        return ActionResult.LEFT;
    }

    /**
     * Joins the selected network using the group from the payload while keeping the interface's
     * current access mode. The join is rejected when nothing is selected or the group does not
     * exist in that network.
     */
    private ActionResult applyConfiguration(
            final ServerLevel level,
            final StorageNetworkConfigurationActionPayload payload
    ) {
        if (!(serverHost instanceof LogisticsInterfaceBlockEntity logistics)) return ActionResult.WRONG_HOST_KIND;
        final var data = LogisticsNetworkSavedData.get(level.getServer());
        final var networkId = selectedNetworkId;
        if (networkId == null || !data.groups(networkId).contains(payload.group())) {
            return ActionResult.REJECTED;
        }
        final var joined = logistics.joinStorageNetwork(networkId, payload.group(), logistics.storageMode());
        return joined ? ActionResult.APPLIED : ActionResult.REJECTED;
    }

    /**
     * Returns the new filter for the action, or the current filter when input is missing or
     * invalid, so the caller can detect a change with equals. Any IllegalArgumentException thrown
     * while building or adding a rule also yields the current filter.
     */
    private StorageKeyFilter applyFilterAction(
            final ServerPlayer player,
            final StorageKeyFilter current,
            final LogisticsInterfaceBlockEntity logistics,
            final StorageInterfaceFilterActionPayload payload
    ) {
        try {
            return switch (payload.action()) {
                case SET_MODE -> parseFilterMode(payload.selector())
                        .map(current::withMode)
                        .orElse(current);
                case CYCLE_MODE -> current.withMode(current.mode().next());
                // The carried-stack variants build the rule from the cursor stack, and the cursor
                // is not consumed.
                case ADD_CARRIED_EXACT -> getCarried().isEmpty() ? current
                        : current.add(StorageKeyFilter.Rule.exact(StorageKey.of(getCarried())),
                        logistics.filterRuleCapacity());
                case ADD_CARRIED_ITEM -> getCarried().isEmpty() ? current
                        : current.add(StorageKeyFilter.Rule.item(getCarried().getItem()),
                        logistics.filterRuleCapacity());
                case ADD_CARRIED_MOD -> getCarried().isEmpty() ? current
                        : current.add(StorageKeyFilter.Rule.mod(
                        BuiltInRegistries.ITEM.getKey(getCarried().getItem()).getNamespace()
                ), logistics.filterRuleCapacity());
                // In ADD_SLOT_* actions ruleIndex names a player inventory slot from 0 to 35.
                case ADD_SLOT_EXACT -> playerInventoryRule(player, payload.ruleIndex(), true)
                        .map(rule -> current.add(rule, logistics.filterRuleCapacity()))
                        .orElse(current);
                case ADD_SLOT_ITEM -> playerInventoryRule(player, payload.ruleIndex(), false)
                        .map(rule -> current.add(rule, logistics.filterRuleCapacity()))
                        .orElse(current);
                // Builds an item rule from the slot, parses its selector as an identifier and
                // keeps only the namespace as a mod rule; a selector that does not parse leaves
                // the filter unchanged.
                case ADD_SLOT_MOD -> playerInventoryRule(player, payload.ruleIndex(), false)
                        .map(rule -> Identifier.tryParse(rule.selector()))
                        .filter(Objects::nonNull)
                        .map(Identifier::getNamespace)
                        .map(StorageKeyFilter.Rule::mod)
                        .map(rule -> current.add(rule, logistics.filterRuleCapacity()))
                        .orElse(current);
                // Accepts the mod name with or without a leading '@'.
                case ADD_MOD -> current.add(
                        StorageKeyFilter.Rule.mod(stripPrefix(payload.selector(), '@')),
                        logistics.filterRuleCapacity()
                );
                case ADD_TAG -> {
                    // A leading '#' is optional, and a selector that is not a valid identifier
                    // leaves the filter unchanged.
                    final var id = Identifier.tryParse(stripPrefix(payload.selector(), '#'));
                    yield id == null ? current : current.add(
                            StorageKeyFilter.Rule.tag(id), logistics.filterRuleCapacity());
                }
                case ADD_DURABILITY -> StorageKeyFilter.Rule
                        .decode(StorageKeyFilter.Kind.DURABILITY, Optional.empty(), payload.selector())
                        .map(rule -> current.add(rule, logistics.filterRuleCapacity()))
                        .orElse(current);
                case SET_DURABILITY -> StorageKeyFilter.Rule
                        .decode(StorageKeyFilter.Kind.DURABILITY, Optional.empty(), payload.selector())
                        .map(rule -> replaceDurabilityRule(
                                current, rule, payload.ruleIndex(), logistics.filterRuleCapacity()))
                        .orElse(current);
                case REMOVE_RULE -> current.remove(payload.ruleIndex());
                case CLEAR_RULES -> current.clear();
                // These actions are handled before this method is reached, so here they change
                // nothing.
                case ADD_UPGRADE, REMOVE_UPGRADE, SET_EDITOR_KIND, SET_GRID_PAGE -> current;
            };
        } catch (final IllegalArgumentException ignored) {
            return current;
        }
    }

    /**
     * Uses index when it points at a durability rule, and otherwise the first durability rule. For
     * rules [ITEM, DURABILITY] and index 0, the target becomes 1; that rule is removed before the
     * replacement is added, so the removed rule does not count against capacity. With no
     * durability rule at all, the replacement is simply added.
     */
    private static StorageKeyFilter replaceDurabilityRule(
            final StorageKeyFilter current,
            final StorageKeyFilter.Rule replacement,
            final int index,
            final int capacity
    ) {
        var target = index;
        if (target < 0 || target >= current.rules().size()
                || current.rules().get(target).kind() != StorageKeyFilter.Kind.DURABILITY) {
            target = -1;
            for (var candidate = 0; candidate < current.rules().size(); candidate++) {
                if (current.rules().get(candidate).kind() == StorageKeyFilter.Kind.DURABILITY) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target < 0) return current.add(replacement, capacity);
        return current.remove(target).add(replacement, capacity);
    }

    private boolean insertUpgradeFromPlayer(
            final ServerPlayer player,
            final int preferredSlot,
            final LogisticsInterfaceBlockEntity logistics
    ) {
        // A player slot from 0 to 35 is the source when given; any other value means the cursor
        // stack.
        final var source = preferredSlot >= 0 && preferredSlot < PLAYER_SLOT_END
                ? player.getInventory().getItem(preferredSlot)
                : getCarried();
        if (source.isEmpty() || !logistics.canPlaceUpgrade(source)) return false;
        // Only one item is installed, into the first empty upgrade slot that accepts it. The
        // source is then shrunk and written back to where it came from.
        for (var slot = 0; slot < UPGRADE_SLOT_COUNT; slot++) {
            if (!logistics.upgrade(slot).isEmpty()) continue;
            if (!logistics.setUpgrade(slot, source.copyWithCount(1))) continue;
            source.shrink(1);
            if (preferredSlot >= 0 && preferredSlot < PLAYER_SLOT_END) {
                player.getInventory().setItem(preferredSlot, source);
            } else {
                setCarried(source);
            }
            return true;
        }
        return false;
    }

    /**
     * An empty cursor takes the upgrade out onto the cursor. A carried stack places one item, and
     * any upgrade that was already there goes to the cursor if the stack ran out, or into the
     * inventory otherwise. For example, carrying 3 onto an occupied slot leaves 2 on the cursor
     * and moves the old upgrade into the inventory.
     */
    private void applyUpgradeSlotAction(final ServerPlayer player, final int upgradeSlot) {
        if (!validateHost(player) || !(serverHost instanceof LogisticsInterfaceBlockEntity logistics)) return;
        final var carried = getCarried();
        // The previous upgrade is copied before setUpgrade so it can still be handed back after
        // the slot is overwritten.
        final var previous = logistics.upgrade(upgradeSlot).copy();
        final var changed = carried.isEmpty()
                ? !previous.isEmpty() && logistics.setUpgrade(upgradeSlot, ItemStack.EMPTY)
                : logistics.canPlaceUpgrade(carried)
                        && logistics.setUpgrade(upgradeSlot, carried.copyWithCount(1));
        if (changed) {
            if (carried.isEmpty()) {
                setCarried(previous);
            } else {
                carried.shrink(1);
                if (previous.isEmpty()) {
                    setCarried(carried);
                } else if (carried.isEmpty()) {
                    setCarried(previous);
                } else {
                    setCarried(carried);
                    player.getInventory().placeItemBackInInventory(previous);
                }
            }
        }
        refreshState(player.level());
        PacketDistributor.sendToPlayer(
                player,
                new StorageNetworkConfigurationSyncPayload(containerId, state)
        );
        player.sendOverlayMessage(Component.translatable(
                changed
                        ? "message.etg_engineering.storage_network_configuration.upgrade_applied"
                        : "message.etg_engineering.storage_network_configuration.upgrade_unchanged"
        ));
    }

    /**
     * Builds an exact rule, matching the whole stack, or an item rule from a player inventory
     * slot; empty or out-of-range slots give nothing.
     */
    private static Optional<StorageKeyFilter.Rule> playerInventoryRule(
            final ServerPlayer player,
            final int slot,
            final boolean exact
    ) {
        if (slot < 0 || slot >= PLAYER_SLOT_END) return Optional.empty();
        final var stack = player.getInventory().getItem(slot);
        if (stack.isEmpty()) return Optional.empty();
        return Optional.of(exact
                ? StorageKeyFilter.Rule.exact(StorageKey.of(stack))
                : StorageKeyFilter.Rule.item(stack.getItem()));
    }

    /**
     * Case-insensitive enum lookup, so " exact " gives EXACT; unknown names give an empty
     * Optional.
     */
    private static Optional<StorageKeyFilter.Kind> parseFilterKind(final String selector) {
        try {
            return Optional.of(StorageKeyFilter.Kind.valueOf(selector.strip().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<StorageKeyFilter.Mode> parseFilterMode(final String selector) {
        try {
            return Optional.of(StorageKeyFilter.Mode.valueOf(selector.strip().toUpperCase(Locale.ROOT)));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The admin view is empty when no network is selected; the directory snapshot receives the
     * selection so it can mark it.
     */
    private void refreshDirectoryAndAdmin(
            final LogisticsNetworkSavedData data,
            final String search,
            final int pageIndex
    ) {
        networkDirectory = directoryModule.snapshot(data, Optional.ofNullable(selectedNetworkId), search, pageIndex);
        adminView = selectedNetworkId == null
                ? LogisticsNetworkAdminView.EMPTY
                : adminView(data, selectedNetworkId);
    }

    private static LogisticsNetworkAdminView adminView(
            final LogisticsNetworkSavedData data,
            final UUID networkId
    ) {
        // A network missing from saved data gives the empty view. Each group row counts the
        // members whose group name equals that group.
        return data.network(networkId).map(network -> new LogisticsNetworkAdminView(
                network.revision(),
                network.name(),
                network.members().size(),
                network.groups().stream()
                        .map(group -> new LogisticsNetworkAdminView.GroupRow(
                                group,
                                (int) network.members().stream()
                                        .filter(member -> member.group().equals(group))
                                        .count(),
                                data.groupPriority(networkId, group)
                        ))
                        .toList()
        )).orElse(LogisticsNetworkAdminView.EMPTY);
    }

    private void sendDirectoryAndAdmin(final ServerPlayer player) {
        PacketDistributor.sendToPlayer(
                player,
                new StorageNetworkDirectorySyncV3Payload(containerId, networkDirectory)
        );
        PacketDistributor.sendToPlayer(
                player,
                new StorageNetworkAdminSyncPayload(containerId, adminView)
        );
    }

    /**
     * A manager session stays valid only while the recorded hand still holds the manager item. An
     * interface session needs the block entity to be unremoved, in the player's level, still the
     * block entity at its own position, and within reach according to
     * Container.stillValidBlockEntity.
     */
    private boolean validateHost(final ServerPlayer player) {
        if (managerSession) {
            return managerHand != null
                    && player.getItemInHand(managerHand).is(ModItems.LOGISTICS_NETWORK_MANAGER.get());
        }
        return serverHost != null
                && !serverHost.isRemoved()
                && serverHost.getLevel() == player.level()
                && player.level().getBlockEntity(serverHost.getBlockPos()) == serverHost
                && Container.stillValidBlockEntity(serverHost, player);
    }

    /**
     * An interface state is re-read only while the block is in the given level and not removed;
     * otherwise the previous snapshot is kept. The page is clamped again because capacity may have
     * changed.
     */
    private void refreshState(final ServerLevel level) {
        if (managerSession) {
            state = stateFromNetwork(level, selectedNetworkId);
        } else if (serverHost != null && serverHost.getLevel() == level && !serverHost.isRemoved()) {
            state = stateFrom(serverHost);
        }
        setFilterGridPage(filterGridPage);
    }

    /**
     * Manager states carry only the network name and status; group, mode, filter and upgrades are
     * fixed placeholders. A missing network falls back to the unbound state built for a null id.
     */
    private static StorageNetworkConfigurationState stateFromNetwork(
            final ServerLevel level,
            final @Nullable UUID networkId
    ) {
        if (networkId == null) {
            return new StorageNetworkConfigurationState(
                    StorageNetworkConfigurationState.HostKind.MANAGER,
                    "",
                    "default",
                    StorageAccessMode.DISABLED,
                    StorageNetworkConfigurationState.MembershipStatus.UNBOUND,
                    false,
                    StorageKeyFilter.ALLOW_ALL,
                    StorageKeyFilter.Kind.ITEM,
                    List.of()
            );
        }
        return LogisticsNetworkSavedData.get(level.getServer()).network(networkId)
                .map(network -> new StorageNetworkConfigurationState(
                        StorageNetworkConfigurationState.HostKind.MANAGER,
                        network.name(),
                        "default",
                        StorageAccessMode.DISABLED,
                        StorageNetworkConfigurationState.MembershipStatus.ACTIVE,
                        true,
                        StorageKeyFilter.ALLOW_ALL,
                        StorageKeyFilter.Kind.ITEM,
                        List.of()
                ))
                .orElseGet(() -> stateFromNetwork(level, null));
    }

    /**
     * Status and network name are resolved only when the block sits in a ServerLevel; otherwise
     * they stay UNBOUND and empty. The endpoint counts as online only for ACTIVE status, and hosts
     * that are not interfaces give EMPTY.
     */
    public static StorageNetworkConfigurationState stateFrom(final BlockEntity host) {
        if (host instanceof LogisticsInterfaceBlockEntity logistics) {
            var status = StorageNetworkConfigurationState.MembershipStatus.UNBOUND;
            var networkName = "";
            if (logistics.getLevel() instanceof ServerLevel level) {
                status = mapStatus(logistics.storageNetworkStatus(level));
                if (logistics.storageNetworkId() != null) {
                    networkName = LogisticsNetworkSavedData.get(level.getServer())
                            .network(logistics.storageNetworkId())
                            .map(LogisticsNetworkSavedData.NetworkRecord::name)
                            .orElse("");
                }
            }
            return new StorageNetworkConfigurationState(
                    StorageNetworkConfigurationState.HostKind.INTERFACE,
                    networkName,
                    logistics.storageGroup(),
                    logistics.storageMode(),
                    status,
                    status == StorageNetworkConfigurationState.MembershipStatus.ACTIVE,
                    logistics.storageFilter(),
                    logistics.storageFilterEditorKind(),
                    logistics.upgradeSnapshot()
            );
        }
        return StorageNetworkConfigurationState.EMPTY;
    }

    private static StorageNetworkConfigurationState.MembershipStatus mapStatus(
            final LogisticsInterfaceBlockEntity.StorageNetworkMembershipStatus status
    ) {
        // One-to-one mapping; the exhaustive switch stops compiling if either enum gains a
        // constant.
        return switch (status) {
            case UNBOUND -> StorageNetworkConfigurationState.MembershipStatus.UNBOUND;
            case ACTIVE -> StorageNetworkConfigurationState.MembershipStatus.ACTIVE;
            case WAITING_UNLOADED -> StorageNetworkConfigurationState.MembershipStatus.WAITING_UNLOADED;
            case STRUCTURE_INCOMPLETE -> StorageNetworkConfigurationState.MembershipStatus.STRUCTURE_INCOMPLETE;
            case BROKEN -> StorageNetworkConfigurationState.MembershipStatus.BROKEN;
        };
    }

    private static String stripPrefix(final String value, final char prefix) {
        final var stripped = value == null ? "" : value.strip();
        return !stripped.isEmpty() && stripped.charAt(0) == prefix ? stripped.substring(1).strip() : stripped;
    }

    private void addStandardInventorySlots(final Inventory playerInventory, final int left, final int top) {
        // Menu slots 0–26 are inventory indices 9–35 (menu slot 0 is inventory index 9), placed
        // row by row.
        for (var row = 0; row < 3; row++) {
            for (var column = 0; column < 9; column++) {
                addSlot(playerSlot(
                        playerInventory,
                        column + row * 9 + 9,
                        left + column * 18,
                        top + row * 18
                ));
            }
        }
        // The hotbar, inventory indices 0–8, becomes menu slots 27–35 and sits 58 pixels below the
        // top, leaving a gap after the three 18-pixel rows.
        for (var column = 0; column < 9; column++) {
            addSlot(playerSlot(playerInventory, column, left + column * 18, top + 58));
        }
    }

    private void addFilterSlots() {
        for (var index = 0; index < FILTER_SLOT_COUNT; index++) {
            // Every page reuses the same 27 positions. Filter slot 30 has visible index 3, so it
            // lands at column 3, row 0; isActive shows only the current page.
            final var visibleIndex = index % FILTER_GRID_PAGE_SIZE;
            final var column = visibleIndex % FILTER_SLOT_COLUMNS;
            final var row = visibleIndex / FILTER_SLOT_COLUMNS;
            addSlot(new FilterGhostSlot(this, index, FILTER_SLOT_X + column * 18, FILTER_SLOT_Y + row * 18));
        }
    }

    private void addUpgradeSlots() {
        for (var index = 0; index < UPGRADE_SLOT_COUNT; index++) {
            // The upgrade slots form two rows of six.
            final var column = index % 6;
            final var row = index / 6;
            addSlot(new UpgradeGhostSlot(this, index, UPGRADE_SLOT_X + column * 18, UPGRADE_SLOT_Y + row * 18));
        }
    }

    private Slot playerSlot(final Inventory inventory, final int slot, final int x, final int y) {
        return new Slot(inventory, slot, x, y) {
            // Hidden in manager sessions, where the screen shows no player inventory.
            @Override public boolean isActive() { return !managerSession; }
        };
    }

    /**
     * Displays a filter rule's stack without holding it; the one-slot container is never read
     * because getItem is overridden, and placing and pickup are refused.
     */
    private static final class FilterGhostSlot extends Slot {
        private final StorageNetworkConfigurationMenu menu;
        private final int filterSlot;

        private FilterGhostSlot(final StorageNetworkConfigurationMenu menu, final int filterSlot,
                                 final int x, final int y) {
            super(new SimpleContainer(1), 0, x, y);
            this.menu = menu;
            this.filterSlot = filterSlot;
        }

        @Override public ItemStack getItem() { return menu.filterSlotItem(filterSlot); }
        @Override public boolean hasItem() { return !getItem().isEmpty(); }
        @Override public boolean mayPlace(final ItemStack itemStack) { return false; }
        @Override public boolean mayPickup(final Player player) { return false; }

        @Override
        public boolean isActive() {
            // Active only while the filter page is shown in an interface session with a grid kind,
            // and only for slots on the current page below the capacity. For example, on page 1
            // slots 27–53 qualify.
            final var pageStart = menu.filterGridPage() * FILTER_GRID_PAGE_SIZE;
            return menu.filterPageVisible && !menu.managerSession
                    && StorageNetworkConfigurationMenu.isGridRuleKind(menu.state.editorKind())
                    && filterSlot >= pageStart
                    && filterSlot < pageStart + FILTER_GRID_PAGE_SIZE
                    && filterSlot < menu.filterSlotCapacity();
        }

        @Override public void setByPlayer(final ItemStack itemStack) {}
    }

    /**
     * Displays the upgrade at its index from the state snapshot; placing and pickup are refused,
     * and clicks on the server go through applyUpgradeSlotAction instead.
     */
    private static final class UpgradeGhostSlot extends Slot {
        private final StorageNetworkConfigurationMenu menu;
        private final int upgradeSlot;

        private UpgradeGhostSlot(final StorageNetworkConfigurationMenu menu, final int upgradeSlot,
                                  final int x, final int y) {
            super(new SimpleContainer(1), 0, x, y);
            this.menu = menu;
            this.upgradeSlot = upgradeSlot;
        }

        @Override public ItemStack getItem() { return menu.upgradeSlotItem(upgradeSlot); }
        @Override public boolean hasItem() { return !getItem().isEmpty(); }
        @Override public boolean mayPlace(final ItemStack itemStack) { return false; }
        @Override public boolean mayPickup(final Player player) { return false; }
        @Override public boolean isActive() { return menu.upgradePageVisible && !menu.managerSession; }
        @Override public void setByPlayer(final ItemStack itemStack) {}
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int slotIndex) {
        // Shift-click only moves between the main inventory and the hotbar; ghost slots and
        // manager sessions move nothing.
        if (managerSession || slotIndex < 0 || slotIndex >= PLAYER_SLOT_END) return ItemStack.EMPTY;
        final var slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        final var stack = slot.getItem();
        final var result = stack.copy();
        // Main-inventory stacks go to the hotbar and hotbar stacks go to the main inventory.
        final var moved = slotIndex < PLAYER_MAIN_END
                ? moveItemStackTo(stack, PLAYER_MAIN_END, PLAYER_SLOT_END, false)
                : moveItemStackTo(stack, 0, PLAYER_MAIN_END, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    /**
     * An empty cursor removes the rule shown in the slot. A carried stack replaces it, or adds a
     * new rule on an empty slot, with a rule of the block's editor kind; the cursor stack is not
     * consumed.
     */
    private void applyFilterSlotAction(final ServerPlayer player, final int filterSlot, final int button) {
        if (!validateHost(player) || !(serverHost instanceof LogisticsInterfaceBlockEntity logistics)) return;
        final var current = logistics.storageFilter();
        final var existingIndex = filterRuleIndexForSlot(filterSlot);
        final var carried = getCarried();
        final StorageKeyFilter updated;
        if (carried.isEmpty()) {
            updated = existingIndex < 0 ? current : current.remove(existingIndex);
        } else {
            // Removing the existing rule first means a replacement does not count against the rule
            // capacity.
            final var base = existingIndex < 0 ? current : current.remove(existingIndex);
            final StorageKeyFilter.Rule rule = switch (logistics.storageFilterEditorKind()) {
                case EXACT -> StorageKeyFilter.Rule.exact(StorageKey.of(carried));
                case ITEM -> StorageKeyFilter.Rule.item(carried.getItem());
                case MOD -> StorageKeyFilter.Rule.mod(
                        BuiltInRegistries.ITEM.getKey(carried.getItem()).getNamespace());
                case TAG, DURABILITY -> null;
            };
            // Tag and durability rules are not edited through the slot grid.
            if (rule == null) return;
            updated = base.add(rule, logistics.filterRuleCapacity());
        }
        applyFilterUpdate(player, logistics, current, updated);
    }

    /**
     * Writes the filter only when it differs, then always resyncs the state and reports whether it
     * changed.
     */
    private void applyFilterUpdate(
            final ServerPlayer player,
            final LogisticsInterfaceBlockEntity logistics,
            final StorageKeyFilter current,
            final StorageKeyFilter updated
    ) {
        final var changed = !updated.equals(current);
        if (changed) logistics.setStorageFilter(updated);
        refreshState(player.level());
        PacketDistributor.sendToPlayer(
                player,
                new StorageNetworkConfigurationSyncPayload(containerId, state)
        );
        player.sendOverlayMessage(Component.translatable(
                changed
                        ? "message.etg_engineering.storage_network_configuration.filter_applied"
                        : "message.etg_engineering.storage_network_configuration.filter_unchanged"
        ));
    }

    @Override
    public boolean stillValid(final Player player) {
        // A menu with neither a host nor a manager hand, as on the client, never closes itself;
        // otherwise the host must pass validateHost.
        if (serverHost == null && managerHand == null) return true;
        return player instanceof ServerPlayer serverPlayer && validateHost(serverPlayer);
    }

    /**
     * Result of an interface action, each carrying the translation key of the overlay message that
     * reports it.
     */
    private enum ActionResult {
        APPLIED("message.etg_engineering.storage_network_configuration.applied"),
        LEFT("message.etg_engineering.storage_network_configuration.left"),
        REFRESHED("message.etg_engineering.storage_network_configuration.refreshed"),
        WRONG_HOST_KIND("message.etg_engineering.storage_network_configuration.wrong_host"),
        REJECTED("message.etg_engineering.storage_network_configuration.rejected");

        private final String translationKey;

        ActionResult(final String translationKey) {
            this.translationKey = translationKey;
        }

        private String translationKey() { return translationKey; }
    }
}
