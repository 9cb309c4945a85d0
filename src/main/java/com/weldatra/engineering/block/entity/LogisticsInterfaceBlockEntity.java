/*
 * Backs a logistics interface block that works in one of two ways: as one half of a point-to-point
 * pair with a source or sink role, or as a member of a server-wide storage network with a group
 * and an access mode. When paired, the server tick checks the link and, from the source side only,
 * calls the interface transfer at a fixed interval. When networked, membership lives in
 * LogisticsNetworkSavedData, and storageEndpoints exposes the neighbouring storage through the
 * configured key filter. The block type can force a fixed storage mode, which overrides the stored
 * mode and the visual role. Persistence is versioned by schema numbers, and onLoad finishes
 * migrating legacy network data and reconciles membership after the fields are read.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.logistics.LogisticsLinkIdentity;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.logistics.LogisticsNetworkService;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.FilteredStorageInterface;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageAdapters;
import com.weldatra.engineering.storage.StorageKey;
import com.weldatra.engineering.storage.StorageKeyFilter;
import com.weldatra.engineering.storage.StorageNetworkConfigurationPolicy;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;
import com.weldatra.engineering.storage.StorageNetworkEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.neoforged.neoforge.common.extensions.IMenuProviderExtension;

import org.jspecify.annotations.Nullable;

public class LogisticsInterfaceBlockEntity extends BlockEntity implements MenuProvider, IMenuProviderExtension {
    /**
     * Role values are stored both in the block state ROLE property and in saved data;
     * normalizeRole turns anything outside 0..2 into ROLE_UNBOUND.
     */
    public static final int ROLE_UNBOUND = 0;
    public static final int ROLE_SOURCE = 1;
    public static final int ROLE_SINK = 2;

    private static final String TAG_LINKED = "Linked";
    private static final String TAG_LINKED_X = "LinkedX";
    private static final String TAG_LINKED_Y = "LinkedY";
    private static final String TAG_LINKED_Z = "LinkedZ";
    private static final String TAG_ROLE = "Role";
    private static final String TAG_LINK_SCHEMA = "LinkSchema";
    private static final String TAG_ENDPOINT_ID = "EndpointId";
    private static final String TAG_LINKED_ENDPOINT_ID = "LinkedEndpointId";
    private static final String TAG_STORAGE_NETWORK_SCHEMA = "StorageNetworkSchema";
    private static final String TAG_STORAGE_NETWORK_ID = "StorageNetworkId";
    private static final String TAG_STORAGE_CONTROLLER_X = "StorageControllerX";
    private static final String TAG_STORAGE_CONTROLLER_Y = "StorageControllerY";
    private static final String TAG_STORAGE_CONTROLLER_Z = "StorageControllerZ";
    private static final String TAG_STORAGE_GROUP = "StorageGroup";
    private static final String TAG_STORAGE_MODE = "StorageMode";
    private static final String TAG_FILTER_MODE = "StorageFilterMode";
    private static final String TAG_FILTER_EDITOR_KIND = "StorageFilterEditorKind";
    private static final String TAG_FILTER_RULES = "StorageFilterRules";
    private static final String TAG_FILTER_KIND = "Kind";
    private static final String TAG_FILTER_KEY = "Key";
    private static final String TAG_FILTER_SELECTOR = "Selector";
    /**
     * loadAdditional restores a pair link only when the stored link schema equals this value
     * exactly; any other value drops the link.
     */
    public static final int LINK_SCHEMA = 1;
    /**
     * Every save writes this value. On load, network ids are read for schemas 1 to 8, filters from
     * schema 3, and the filter editor kind only from schema 8. Schema 1 additionally needs the
     * stored controller coordinates.
     */
    public static final int STORAGE_NETWORK_SCHEMA = 8;
    /**
     * Each slot holding a capacity upgrade adds 9 filter rules to a base of 18, so all 12 filled
     * gives 18 + 108 = 126 rules.
     */
    public static final int UPGRADE_SLOT_COUNT = 12;
    private static final String TAG_UPGRADE_PREFIX = "InterfaceUpgrade";

    /**
     * A fresh random id for new instances; loadAdditional replaces it with the stored id, or draws
     * a new random one when the stored id is missing or malformed.
     */
    private UUID endpointId = UUID.randomUUID();
    private @Nullable BlockPos linkedPos;
    private @Nullable UUID linkedEndpointId;
    private int role = ROLE_UNBOUND;
    private int transferTicks;
    private @Nullable UUID storageNetworkId;
    /**
     * These two legacy fields are filled only from schema-1 data and are used once by onLoad to
     * resolve the real network id, then cleared.
     */
    private @Nullable BlockPos legacyStorageControllerPos;
    private boolean loadedLegacyStorageNetwork;
    private String storageGroup = "default";
    /**
     * Raw stored mode; callers should read storageMode(), which lets a fixed block mode take
     * precedence.
     */
    private StorageAccessMode storageMode = StorageAccessMode.DISABLED;
    private StorageKeyFilter storageFilter = StorageKeyFilter.ALLOW_ALL;
    private StorageKeyFilter.Kind storageFilterEditorKind = StorageKeyFilter.Kind.ITEM;
    private final NonNullList<ItemStack> upgrades = NonNullList.withSize(UPGRADE_SLOT_COUNT, ItemStack.EMPTY);

    /**
     * The initial role follows the block state so a freshly placed block matches its visual role.
     */
    public LogisticsInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STATION_LOGISTICS_INTERFACE.get(), pos, state);
        if (state.hasProperty(LogisticsInterfaceBlock.ROLE)) {
            role = normalizeRole(state.getValue(LogisticsInterfaceBlock.ROLE));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.storage_network_configuration");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new StorageNetworkConfigurationMenu(id, inventory, this);
    }

    /**
     * An already open configuration menu supplies its own state; otherwise a state is built from
     * this entity so the client menu still gets decodable data.
     */
    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        StorageNetworkConfigurationState.STREAM_CODEC.encode(buffer,
                menu instanceof StorageNetworkConfigurationMenu configurationMenu
                        ? configurationMenu.state()
                        : StorageNetworkConfigurationMenu.stateFrom(this));
    }

    /**
     * Static ticker entry point; all work happens on the server.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, LogisticsInterfaceBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.tickServer((ServerLevel)level);
    }

    /**
     * Pair transfers run only when there is no active storage network and the block type permits
     * pairing. The link is reconciled every tick, which may clear a broken link before any
     * transfer is tried. Only the source side pushes. transferTicks counts 1 to 10; on reaching 10
     * it resets and makes one transfer call limited to 16, so one call every 10 ticks.
     */
    private void tickServer(ServerLevel level) {
        if (hasStorageNetwork() || !allowsLegacyPairBinding()) return;

        if (reconcileLink(level) != LogisticsLinkIdentity.Status.VALID
                || role != ROLE_SOURCE
                || linkedPos == null) {
            return;
        }
        transferTicks++;
        if (transferTicks < 10) return;
        transferTicks = 0;
        int moved = LogisticsNetworkAccess.transferBetweenInterfaces(level, worldPosition, linkedPos, 16);
        if (moved > 0) setChanged();
    }

    public boolean hasLinkedPos() {
        return linkedPos != null;
    }

    /**
     * Returns BlockPos.ZERO when unlinked, so callers must check hasLinkedPos to tell a real link
     * at the origin from no link.
     */
    public BlockPos linkedPos() {
        return linkedPos == null ? BlockPos.ZERO : linkedPos;
    }

    public boolean isLinkedTo(BlockPos pos) {
        return linkedPos != null && linkedPos.equals(pos);
    }

    /**
     * Both the position and the remembered partner endpoint id must match. A link made without a
     * partner id never passes this check.
     */
    public boolean isLinkedTo(BlockPos pos, UUID expectedEndpointId) {
        return isLinkedTo(pos) && linkedEndpointId != null && linkedEndpointId.equals(expectedEndpointId);
    }

    public UUID endpointId() {
        return endpointId;
    }

    /**
     * The group is always normalized and the entity always marked dirty, but neighbouring topology
     * is invalidated only when the normalized group differs from the current one.
     */
    public void applyNetworkGroup(String requestedGroup) {
        String group = StorageNetworkConfigurationPolicy.normalizeGroup(requestedGroup);
        boolean routingChanged = !storageGroup.equals(group);
        storageGroup = group;
        setChanged();
        if (routingChanged && level != null) ComprehensiveStationBlockEntity.invalidateTopologyAround(level, worldPosition);
    }

    public @Nullable UUID linkedEndpointId() {
        return linkedEndpointId;
    }

    public int role() {
        return role;
    }

    /**
     * Needs both a network id and an effective mode other than DISABLED, so a fixed block mode can
     * make an entity count as networked even when the stored mode is DISABLED.
     */
    public boolean hasStorageNetwork() {
        return storageNetworkId != null && storageMode() != StorageAccessMode.DISABLED;
    }

    public @Nullable UUID storageNetworkId() {
        return storageNetworkId;
    }

    public String storageGroup() {
        return storageGroup;
    }

    /**
     * A fixed block mode wins; the stored mode applies only when the block reports DISABLED as its
     * fixed mode.
     */
    public StorageAccessMode storageMode() {
        StorageAccessMode fixedMode = fixedStorageMode();
        return fixedMode == StorageAccessMode.DISABLED ? storageMode : fixedMode;
    }

    public boolean modeEditable() {
        return fixedStorageMode() == StorageAccessMode.DISABLED;
    }

    /**
     * Any block that is not a LogisticsInterfaceBlock disallows pairing.
     */
    public boolean allowsLegacyPairBinding() {
        if (getBlockState().getBlock() instanceof LogisticsInterfaceBlock block) return block.allowsLegacyPairBinding();
        return false;
    }

    public StorageKeyFilter storageFilter() { return storageFilter; }

    /**
     * Null means ALLOW_ALL. An equal filter returns early so no save is scheduled.
     */
    public void setStorageFilter(StorageKeyFilter filter) {
        StorageKeyFilter normalized = filter == null ? StorageKeyFilter.ALLOW_ALL : filter;
        if (normalized.equals(storageFilter)) return;
        storageFilter = normalized;
        setChanged();
    }

    public StorageKeyFilter.Kind storageFilterEditorKind() {
        return storageFilterEditorKind;
    }

    /**
     * Returns true only when the kind actually changed; null falls back to ITEM.
     */
    public boolean setStorageFilterEditorKind(StorageKeyFilter.Kind kind) {
        StorageKeyFilter.Kind normalized = kind == null ? StorageKeyFilter.Kind.ITEM : kind;
        if (normalized == storageFilterEditorKind) return false;
        storageFilterEditorKind = normalized;
        setChanged();
        return true;
    }

    /**
     * Returns copies, so callers cannot change the stored stacks through the list.
     */
    public List<ItemStack> upgradeSnapshot() { return upgrades.stream().map(ItemStack::copy).toList(); }

    /**
     * Counts slots rather than items. setUpgrade and loadAdditional store count 1 per slot, so for
     * example 3 filled slots give 18 + 3 * 9 = 45.
     */
    public int filterRuleCapacity() {
        long installed = upgrades.stream().filter(stack -> stack.is(ModItems.CAPACITY_UPGRADE.get())).count();
        return 18 + (int)installed * 9;
    }

    /**
     * Out-of-range slots read as EMPTY instead of throwing.
     */
    public ItemStack upgrade(int slot) {
        return slot >= 0 && slot < upgrades.size() ? upgrades.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Rejects bad slots and anything other than a capacity upgrade, and stores a single-count
     * copy. It returns false when the slot already matches, so callers can tell whether anything
     * changed.
     */
    public boolean setUpgrade(int slot, ItemStack stack) {
        if (slot < 0 || slot >= upgrades.size()) return false;
        if (!stack.isEmpty() && !stack.is(ModItems.CAPACITY_UPGRADE.get())) return false;
        ItemStack normalized = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (ItemStack.matches(upgrades.get(slot), normalized)) return false;
        upgrades.set(slot, normalized);
        setChanged();
        return true;
    }

    public boolean canPlaceUpgrade(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModItems.CAPACITY_UPGRADE.get());
    }

    /**
     * Requires a server level, a non-null network and mode, and a mode other than DISABLED. When
     * the block has a fixed mode, the requested mode must equal it. The network must exist and
     * already contain the normalized group. Local fields change only after the saved data accepts
     * the membership, so any rejection leaves the entity untouched.
     */
    public boolean joinStorageNetwork(UUID networkId, String group, StorageAccessMode mode) {
        StorageAccessMode fixedMode = fixedStorageMode();
        if (!(level instanceof ServerLevel serverLevel) || networkId == null || mode == null
                || mode == StorageAccessMode.DISABLED
                || fixedMode != StorageAccessMode.DISABLED && mode != fixedMode) return false;

        LogisticsNetworkSavedData data = LogisticsNetworkSavedData.get(serverLevel.getServer());
        String normalizedGroup = StorageNetworkConfigurationPolicy.normalizeGroup(group);
        if (data.network(networkId).isEmpty() || !data.groups(networkId).contains(normalizedGroup)) return false;

        StorageAccessMode joinedMode = fixedMode == StorageAccessMode.DISABLED ? mode : fixedMode;
        LogisticsNetworkSavedData.EndpointMembership membership = new LogisticsNetworkSavedData.EndpointMembership(
                endpointId,
                serverLevel.dimension().identifier().toString(),
                worldPosition,
                LogisticsNetworkSavedData.EndpointKind.STORAGE_INTERFACE,
                joinedMode,
                normalizedGroup);
        if (!data.join(networkId, membership)) return false;

        // Joining a network ends any pair link; tickServer would ignore the link anyway once
        // hasStorageNetwork is true.
        clearLink();
        storageNetworkId = networkId;
        storageGroup = normalizedGroup;
        storageMode = joinedMode;
        loadedLegacyStorageNetwork = false;
        legacyStorageControllerPos = null;
        setChanged();
        ComprehensiveStationBlockEntity.invalidateTopologyAround(serverLevel, worldPosition);
        return true;
    }

    /**
     * Removes the saved membership only on the server, but resets the local fields on either side.
     */
    public void leaveStorageNetwork() {
        if (level instanceof ServerLevel serverLevel) {
            LogisticsNetworkSavedData.get(serverLevel.getServer()).leave(endpointId);
        }
        storageNetworkId = null;
        legacyStorageControllerPos = null;
        loadedLegacyStorageNetwork = false;
        storageGroup = "default";
        storageMode = StorageAccessMode.DISABLED;
        setChanged();
        if (level != null) ComprehensiveStationBlockEntity.invalidateTopologyAround(level, worldPosition);
    }

    /**
     * Reports BROKEN when the network no longer exists or the saved data records this endpoint in
     * no network or another network. Only UNBOUND, BROKEN and ACTIVE are produced here.
     */
    public StorageNetworkMembershipStatus storageNetworkStatus(ServerLevel level) {
        if (!hasStorageNetwork()) return StorageNetworkMembershipStatus.UNBOUND;
        LogisticsNetworkSavedData data = LogisticsNetworkSavedData.get(level.getServer());
        if (data.network(storageNetworkId).isEmpty() || data.networkOf(endpointId).filter(storageNetworkId::equals).isEmpty()) {
            return StorageNetworkMembershipStatus.BROKEN;
        }
        return StorageNetworkMembershipStatus.ACTIVE;
    }

    /**
     * Yields at most one endpoint. It needs ACTIVE membership, a block with storage connection
     * geometry and a FACING property. The storage is looked up on the neighbour in the facing
     * direction, accessed from its opposite side, and wrapped so only keys the filter accepts pass
     * through. The group set holds just this entity's group.
     */
    public List<StorageNetworkEndpoint<StorageKey>> storageEndpoints(ServerLevel level) {
        StorageNetworkMembershipStatus status = storageNetworkStatus(level);
        if (status != StorageNetworkMembershipStatus.ACTIVE) return List.of();
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof LogisticsInterfaceBlock block)
                || !block.hasStorageConnectionGeometry()
                || !state.hasProperty(LogisticsInterfaceBlock.FACING)) return List.of();
        Direction attachment = state.getValue(LogisticsInterfaceBlock.FACING);
        return StorageAdapters.resolve(level, worldPosition.relative(attachment), attachment.getOpposite(), storageMode())
                .map(storage -> List.<StorageNetworkEndpoint<StorageKey>>of(new StorageNetworkEndpoint<>(
                        endpointId,
                        new FilteredStorageInterface<>(storage, storageFilter::accepts),
                        Set.of(storageGroup),
                        0,
                        0)))
                .orElseGet(List::of);
    }

    /**
     * Refuses the same instance, different levels, the same position, either side disallowing
     * pairing, or roles that are not reciprocal. Each side then stores the other's position and
     * endpoint id, so the id-checked isLinkedTo holds in both directions.
     */
    public static boolean bindReciprocal(LogisticsInterfaceBlockEntity first, int firstRole, LogisticsInterfaceBlockEntity second, int secondRole) {
        if (first == second || first.level != second.level || first.worldPosition.equals(second.worldPosition)) return false;
        if (!first.allowsLegacyPairBinding() || !second.allowsLegacyPairBinding()) return false;
        if (!LogisticsLinkIdentity.rolesAreReciprocal(firstRole, secondRole)) return false;
        first.setLink(second.worldPosition, second.endpointId, firstRole);
        second.setLink(first.worldPosition, first.endpointId, secondRole);
        return true;
    }

    /**
     * Stores no partner id. Such a link is not written by saveAdditional and gives
     * identityEndpoint a null binding.
     */
    public void setLink(@Nullable BlockPos linkedPos, int role) {
        setLink(linkedPos, null, role);
    }

    /**
     * When pairing is not allowed, any link is wiped and the role follows the fixed mode.
     * Otherwise a null position or an unbound role clears everything, and the role is unbound
     * whenever there is no position. For example, a role of 5 normalizes to 0, so the link is
     * cleared.
     */
    public void setLink(@Nullable BlockPos linkedPos, @Nullable UUID linkedEndpointId, int role) {
        if (!allowsLegacyPairBinding()) {
            this.linkedPos = null;
            this.linkedEndpointId = null;
            this.role = fixedVisualRole();
            syncBlockStateRole();
            setChanged();
            return;
        }
        int normalizedRole = normalizeRole(role);
        this.linkedPos = linkedPos == null || normalizedRole == ROLE_UNBOUND ? null : linkedPos.immutable();
        this.linkedEndpointId = this.linkedPos == null ? null : linkedEndpointId;
        this.role = this.linkedPos == null ? ROLE_UNBOUND : normalizedRole;
        syncBlockStateRole();
        if (level != null) ComprehensiveStationBlockEntity.invalidateTopologyAround(level, worldPosition);
        setChanged();
    }

    public void clearLink() {
        setLink(null, ROLE_UNBOUND);
    }

    /**
     * The loaded check comes first, so an unloaded partner reports WAITING_UNLOADED. A block
     * entity that is not an interface passes a null remote to validate.
     */
    public LogisticsLinkIdentity.Status linkValidation(ServerLevel level) {
        if (linkedPos == null) return LogisticsLinkIdentity.Status.UNBOUND;
        if (!level.isLoaded(linkedPos)) return LogisticsLinkIdentity.Status.WAITING_UNLOADED;
        BlockEntity remoteBlockEntity = level.getBlockEntity(linkedPos);
        LogisticsLinkIdentity.Endpoint remote = remoteBlockEntity instanceof LogisticsInterfaceBlockEntity remoteInterface
                ? remoteInterface.identityEndpoint()
                : null;
        return LogisticsLinkIdentity.validate(identityEndpoint(), remote, true);
    }

    /**
     * Only BROKEN triggers cleanup. The previous position and id are saved first because clearLink
     * nulls them. The partner is cleared only if it still points at this position and endpoint id,
     * so a partner that was re-paired elsewhere keeps its own link. The BROKEN status is returned
     * even though the link is now cleared.
     */
    public LogisticsLinkIdentity.Status reconcileLink(ServerLevel level) {
        LogisticsLinkIdentity.Status status = linkValidation(level);
        if (status != LogisticsLinkIdentity.Status.BROKEN) return status;

        BlockPos previousLinkedPos = linkedPos;
        UUID previousLinkedId = linkedEndpointId;
        clearLink();
        if (previousLinkedPos != null && previousLinkedId != null && level.isLoaded(previousLinkedPos)
                && level.getBlockEntity(previousLinkedPos) instanceof LogisticsInterfaceBlockEntity remote
                && remote.isLinkedTo(worldPosition, endpointId)) {
            remote.clearLink();
        }
        return status;
    }

    /**
     * A binding exists only when both the partner position and id are known.
     */
    public LogisticsLinkIdentity.Endpoint identityEndpoint() {
        LogisticsLinkIdentity.Binding binding = linkedPos == null || linkedEndpointId == null
                ? null
                : new LogisticsLinkIdentity.Binding(linkedPos, linkedEndpointId);
        return new LogisticsLinkIdentity.Endpoint(endpointId, worldPosition, role, binding);
    }

    /**
     * Interfaces that cannot pair show the role derived from the fixed mode. The block is written
     * only when the value differs, which avoids needless block updates.
     */
    private void syncBlockStateRole() {
        if (level == null) return;
        BlockState state = getBlockState();
        int visualRole = allowsLegacyPairBinding() ? role : fixedVisualRole();
        if (state.hasProperty(LogisticsInterfaceBlock.ROLE)
                && state.getValue(LogisticsInterfaceBlock.ROLE) != visualRole) {
            level.setBlock(worldPosition, state.setValue(LogisticsInterfaceBlock.ROLE, visualRole), Block.UPDATE_ALL);
        }
    }

    /**
     * Role sync runs on both sides. The rest runs only on the server for an entity with a network
     * id. Schema-1 data is first converted to a resolved network id. After that, an existing
     * network is reconciled, and a vanished network makes the entity leave and reset.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        syncBlockStateRole();
        if (!(level instanceof ServerLevel serverLevel) || storageNetworkId == null) return;
        LogisticsNetworkSavedData data = LogisticsNetworkSavedData.get(serverLevel.getServer());
        if (loadedLegacyStorageNetwork && legacyStorageControllerPos != null) {
            storageNetworkId = data.resolveLegacyNetwork(serverLevel.dimension().identifier().toString(),
                    legacyStorageControllerPos, storageNetworkId);
            loadedLegacyStorageNetwork = false;
            legacyStorageControllerPos = null;
            setChanged();
        }
        if (data.network(storageNetworkId).isPresent()) {
            LogisticsNetworkService.reconcileLoadedInterface(this);
        } else {
            leaveStorageNetwork();
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel) {
            LogisticsNetworkSavedData.get(serverLevel.getServer()).leave(endpointId);
        }
        if (level instanceof ServerLevel serverLevel && linkedPos != null && serverLevel.isLoaded(linkedPos)) {
            BlockEntity remote = serverLevel.getBlockEntity(linkedPos);
            if (remote instanceof LogisticsInterfaceBlockEntity logistics
                    && logistics.isLinkedTo(pos, endpointId)) {
                logistics.clearLink();
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        endpointId = parseUuid(input.getStringOr(TAG_ENDPOINT_ID, "")).orElseGet(UUID::randomUUID);
        int schema = input.getIntOr(TAG_LINK_SCHEMA, 0);
        boolean currentLink = schema == LINK_SCHEMA
                && input.getBooleanOr(TAG_LINKED, false)
                && input.getInt(TAG_LINKED_X).isPresent()
                && input.getInt(TAG_LINKED_Y).isPresent()
                && input.getInt(TAG_LINKED_Z).isPresent();
        UUID loadedLinkedEndpointId = currentLink
                ? parseUuid(input.getStringOr(TAG_LINKED_ENDPOINT_ID, "")).orElse(null)
                : null;
        int loadedRole = normalizeRole(input.getIntOr(TAG_ROLE, ROLE_UNBOUND));
        if (allowsLegacyPairBinding() && currentLink && loadedLinkedEndpointId != null && loadedRole != ROLE_UNBOUND) {
            linkedPos = new BlockPos(input.getIntOr(TAG_LINKED_X, 0), input.getIntOr(TAG_LINKED_Y, 0),
                    input.getIntOr(TAG_LINKED_Z, 0)).immutable();
            linkedEndpointId = loadedLinkedEndpointId;
            role = loadedRole;
        } else {
            linkedPos = null;
            linkedEndpointId = null;
            role = allowsLegacyPairBinding() ? ROLE_UNBOUND : fixedVisualRole();
        }
        // A network membership survives loading only with a parsable id from schema 1 to 8,
        // controller coordinates when the schema is 1, and an effective mode other than DISABLED.
        // Otherwise all network fields reset to defaults.
        int storageSchema = input.getIntOr(TAG_STORAGE_NETWORK_SCHEMA, 0);
        UUID loadedStorageNetworkId = storageSchema >= 1 && storageSchema <= 8
                ? parseUuid(input.getStringOr(TAG_STORAGE_NETWORK_ID, "")).orElse(null)
                : null;
        boolean hasController = input.getInt(TAG_STORAGE_CONTROLLER_X).isPresent()
                && input.getInt(TAG_STORAGE_CONTROLLER_Y).isPresent()
                && input.getInt(TAG_STORAGE_CONTROLLER_Z).isPresent();
        StorageAccessMode loadedMode = readStorageMode(input.getStringOr(TAG_STORAGE_MODE, ""));
        StorageAccessMode effectiveLoadedMode = fixedStorageMode() == StorageAccessMode.DISABLED
                ? loadedMode : fixedStorageMode();
        if (loadedStorageNetworkId != null && (storageSchema >= 2 || hasController)
                && effectiveLoadedMode != StorageAccessMode.DISABLED) {
            storageNetworkId = loadedStorageNetworkId;
            loadedLegacyStorageNetwork = storageSchema == 1;
            legacyStorageControllerPos = loadedLegacyStorageNetwork
                    ? new BlockPos(input.getIntOr(TAG_STORAGE_CONTROLLER_X, 0), input.getIntOr(TAG_STORAGE_CONTROLLER_Y, 0),
                    input.getIntOr(TAG_STORAGE_CONTROLLER_Z, 0)).immutable()
                    : null;
            storageGroup = StorageNetworkConfigurationPolicy.normalizeGroup(input.getStringOr(TAG_STORAGE_GROUP, "default"));
            storageMode = effectiveLoadedMode;
        } else {
            storageNetworkId = null;
            legacyStorageControllerPos = null;
            loadedLegacyStorageNetwork = false;
            storageGroup = "default";
            storageMode = StorageAccessMode.DISABLED;
        }
        storageFilter = readStorageFilter(input, storageSchema);
        storageFilterEditorKind = readStorageFilterEditorKind(input, storageSchema);
        // Stacks that are not capacity upgrades are dropped, and valid ones are cut to a count of
        // 1.
        for (int slot = 0; slot < upgrades.size(); slot++) {
            upgrades.set(slot, input.read(TAG_UPGRADE_PREFIX + slot, ItemStack.OPTIONAL_CODEC)
                    .filter(this::canPlaceUpgrade).map(stack -> stack.copyWithCount(1))
                    .orElse(ItemStack.EMPTY));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(TAG_LINK_SCHEMA, LINK_SCHEMA);
        output.putString(TAG_ENDPOINT_ID, endpointId.toString());
        boolean identityBound = linkedPos != null && linkedEndpointId != null && role != ROLE_UNBOUND;
        output.putBoolean(TAG_LINKED, identityBound);
        if (identityBound) {
            output.putInt(TAG_LINKED_X, linkedPos.getX());
            output.putInt(TAG_LINKED_Y, linkedPos.getY());
            output.putInt(TAG_LINKED_Z, linkedPos.getZ());
            output.putString(TAG_LINKED_ENDPOINT_ID, linkedEndpointId.toString());
        }
        output.putInt(TAG_ROLE, identityBound ? role : ROLE_UNBOUND);
        output.putInt(TAG_STORAGE_NETWORK_SCHEMA, STORAGE_NETWORK_SCHEMA);
        if (hasStorageNetwork()) {
            output.putString(TAG_STORAGE_NETWORK_ID, storageNetworkId.toString());
            output.putString(TAG_STORAGE_GROUP, storageGroup);
            output.putString(TAG_STORAGE_MODE, storageMode().name());
        }
        writeStorageFilter(output);
        output.putString(TAG_FILTER_EDITOR_KIND, storageFilterEditorKind.name());
        for (int slot = 0; slot < upgrades.size(); slot++) {
            output.store(TAG_UPGRADE_PREFIX + slot, ItemStack.OPTIONAL_CODEC, upgrades.get(slot));
        }
    }

    /**
     * Filters are read only for schemas 3 to 8; an unknown mode becomes ALLOW_ALL. At most 256
     * rule entries are inspected, counting ones skipped for an unknown kind or rejected by decode.
     */
    private StorageKeyFilter readStorageFilter(ValueInput input, int storageSchema) {
        if (storageSchema < 3 || storageSchema > STORAGE_NETWORK_SCHEMA) return StorageKeyFilter.ALLOW_ALL;
        StorageKeyFilter.Mode mode;
        try { mode = StorageKeyFilter.Mode.valueOf(input.getStringOr(TAG_FILTER_MODE, StorageKeyFilter.Mode.ALLOW_ALL.name())); }
        catch (IllegalArgumentException ignored) { mode = StorageKeyFilter.Mode.ALLOW_ALL; }
        List<StorageKeyFilter.Rule> rules = new ArrayList<>();
        int inspected = 0;
        for (ValueInput ruleInput : input.childrenListOrEmpty(TAG_FILTER_RULES)) {
            if (inspected++ >= 256) break;
            StorageKeyFilter.Kind kind;
            try { kind = StorageKeyFilter.Kind.valueOf(ruleInput.getStringOr(TAG_FILTER_KIND, "")); }
            catch (IllegalArgumentException ignored) { continue; }
            Optional<StorageKey> exactKey = ruleInput.read(TAG_FILTER_KEY, StorageKey.CODEC);
            StorageKeyFilter.Rule.decode(kind, exactKey, ruleInput.getStringOr(TAG_FILTER_SELECTOR, ""))
                    .ifPresent(rules::add);
        }
        return new StorageKeyFilter(mode, rules);
    }

    /**
     * Only schema 8 stored an editor kind; older or unknown data and bad names give ITEM.
     */
    private StorageKeyFilter.Kind readStorageFilterEditorKind(ValueInput input, int storageSchema) {
        if (storageSchema < 8 || storageSchema > STORAGE_NETWORK_SCHEMA) return StorageKeyFilter.Kind.ITEM;
        try { return StorageKeyFilter.Kind.valueOf(input.getStringOr(TAG_FILTER_EDITOR_KIND, StorageKeyFilter.Kind.ITEM.name())); }
        catch (IllegalArgumentException ignored) { return StorageKeyFilter.Kind.ITEM; }
    }

    /**
     * EXACT rules store their key through the codec and other kinds store a selector string; an
     * EXACT rule without a key makes orElseThrow throw during save.
     */
    private void writeStorageFilter(ValueOutput output) {
        output.putString(TAG_FILTER_MODE, storageFilter.mode().name());
        ValueOutput.ValueOutputList list = output.childrenList(TAG_FILTER_RULES);
        for (StorageKeyFilter.Rule rule : storageFilter.rules()) {
            ValueOutput row = list.addChild();
            row.putString(TAG_FILTER_KIND, rule.kind().name());
            if (rule.kind() == StorageKeyFilter.Kind.EXACT) row.store(TAG_FILTER_KEY, StorageKey.CODEC, rule.exactKey().orElseThrow());
            else row.putString(TAG_FILTER_SELECTOR, rule.selector());
        }
    }

    private static int normalizeRole(int role) {
        return role >= ROLE_UNBOUND && role <= ROLE_SINK ? role : ROLE_UNBOUND;
    }

    /**
     * Null, blank or malformed text gives an empty Optional instead of an exception.
     */
    private static Optional<UUID> parseUuid(String value) {
        if (value == null || value.isBlank()) return Optional.empty();
        try { return Optional.of(UUID.fromString(value)); }
        catch (IllegalArgumentException ignored) { return Optional.empty(); }
    }

    /**
     * A missing or unknown mode name becomes DISABLED.
     */
    private static StorageAccessMode readStorageMode(String value) {
        try {
            return StorageAccessMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return StorageAccessMode.DISABLED;
        }
    }

    /**
     * Blocks other than LogisticsInterfaceBlock report DISABLED, meaning no fixed mode.
     */
    private StorageAccessMode fixedStorageMode() {
        return getBlockState().getBlock() instanceof LogisticsInterfaceBlock block
                ? block.fixedStorageMode() : StorageAccessMode.DISABLED;
    }

    /**
     * INPUT shows as source and OUTPUT as sink; BOTH and DISABLED show as unbound.
     */
    private int fixedVisualRole() {
        return switch (fixedStorageMode()) {
            case INPUT -> ROLE_SOURCE;
            case OUTPUT -> ROLE_SINK;
            case DISABLED, BOTH -> ROLE_UNBOUND;
        };
    }

    public enum StorageNetworkMembershipStatus {
        UNBOUND,
        ACTIVE,
        WAITING_UNLOADED,
        STRUCTURE_INCOMPLETE,
        BROKEN
    }
}
