/*
 * Runs a warehouse core: on the server, ticks rescan the surrounding structure when it is marked
 * dirty or once per audit interval, and the scan result sets the key capacity handed to the
 * storage authority. Every authority change advances the terminal revision and, outside a restore,
 * pushes the authority snapshot into world saved-data under the warehouse id. Loading runs in two
 * steps: loadAdditional only parses tags and buffers legacy data, and onLoad, which has the
 * ServerLevel, migrates the id, restores the authority from saved-data and registers the core in
 * both indexes. The core's own save holds only the schema, the id and the completion flag.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.storage.LogisticsStorageResourceHandler;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
import com.weldatra.engineering.storage.LogisticsStorageTerminalPage;
import com.weldatra.engineering.storage.LogisticsStorageTerminalState;
import com.weldatra.engineering.storage.LogisticsStorageTopologyIndex;
import com.weldatra.engineering.storage.LogisticsWarehouseRuntimeIndex;
import com.weldatra.engineering.storage.LogisticsWarehouseSavedData;
import com.weldatra.engineering.storage.StorageAmounts;
import com.weldatra.engineering.storage.StorageAuthority;
import com.weldatra.engineering.storage.StorageKey;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.extensions.IMenuProviderExtension;

import org.jspecify.annotations.Nullable;

/**
 * Warehouse core. Stock is tracked per {@link StorageKey} by the storage authority and persisted in
 * the warehouse saved-data under this core's warehouse id.
 */
public final class LogisticsStorageCoreBlockEntity extends BlockEntity implements MenuProvider, IMenuProviderExtension {
    /**
     * Saves with a lower or missing schema are treated as legacy in loadAdditional; saveAdditional
     * always writes this value.
     */
    private static final int STORAGE_SCHEMA = 2;
    /**
     * 1200 ticks, one minute at the standard 20 server ticks per second.
     */
    private static final int SAFETY_AUDIT_INTERVAL_TICKS = 20 * 60;

    private static final String TAG_SCHEMA = "StorageSchema";
    private static final String TAG_WAREHOUSE_ID = "WarehouseId";
    /**
     * Only read from legacy saves and never written back.
     */
    private static final String TAG_LEGACY_NETWORK_ID = "NetworkId";
    private static final String TAG_ENTRIES = "StorageEntries";
    private static final String TAG_KEY = "Key";
    private static final String TAG_AVAILABLE = "Available";
    private static final String TAG_RESERVED = "Reserved";
    private static final String TAG_IN_TRANSIT = "InTransit";
    private static final String TAG_STRUCTURE_COMPLETE = "StructureComplete";
    /**
     * The capacity supplier and change callback are bound to this instance, so the authority sees
     * the latest scan and its changes reach authorityChanged, including changes made during a
     * restore.
     */
    private final StorageAuthority<StorageKey> authority = new StorageAuthority<>(this::keyCapacity, this::authorityChanged);
    private final LogisticsStorageResourceHandler resourceHandler = new LogisticsStorageResourceHandler(this);

    /**
     * Random until loadAdditional reads a stored id or onLoad derives one from legacy data.
     */
    private UUID warehouseId = UUID.randomUUID();
    private @Nullable UUID legacyNetworkId;
    /**
     * Set by loadAdditional and used once in onLoad, which clears it together with the legacy
     * network id.
     */
    private boolean loadedLegacySchema;
    /**
     * Stock parsed from a schema 1 save, held until onLoad can hand it to saved-data; emptied
     * right after.
     */
    private Map<StorageKey, StorageAmounts> pendingLegacySnapshot = Map.of();
    /**
     * Null when no complete structure was found or no scan has run, which makes the capacity zero.
     */
    private LogisticsStorageStructure.@Nullable Result structureResult;
    /**
     * Persisted, so after a reload the first rescan compares against the saved state and an
     * already complete structure does not replay the completion particles.
     */
    private boolean knownStructureComplete;
    /**
     * Starts true so the first server tick scans.
     */
    private boolean topologyDirty = true;
    /**
     * True only while onLoad restores the authority, so authorityChanged does not write the
     * restored data straight back.
     */
    private boolean restoringAuthority;
    private int safetyAuditTicks;
    private long terminalRevision;

    public LogisticsStorageCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LOGISTICS_STORAGE_CORE.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, LogisticsStorageCoreBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        // The counter grows every tick and is reset on any rescan, so a dirty flag also restarts
        // the audit interval.
        blockEntity.safetyAuditTicks++;
        if (blockEntity.topologyDirty || blockEntity.safetyAuditTicks >= SAFETY_AUDIT_INTERVAL_TICKS) {
            blockEntity.safetyAuditTicks = 0;
            blockEntity.rescanStructure();
        }
    }

    public StorageAuthority<StorageKey> authority() {
        return authority;
    }

    public LogisticsStorageResourceHandler resourceHandler() {
        return resourceHandler;
    }

    public UUID warehouseId() {
        return warehouseId;
    }

    /**
     * Key capacity is derived from the storage matrices of the last scanned structure; zero when the
     * structure is incomplete, saturating at {@link Long#MAX_VALUE} on overflow.
     */
    public long keyCapacity() {
        // No scan or an incomplete structure gives no capacity.
        if (structureResult == null) {
            return 0L;
        }

        try {
            // Each matrix adds 54 keys, e.g. 3 matrices give 162.
            return Math.multiplyExact(structureResult.storageMatrices(), 54L);
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    public boolean overCapacity() {
        return authority.overCapacity();
    }

    public boolean hasTrackedStock() {
        return !authority.snapshot().isEmpty();
    }

    public long terminalRevision() {
        return terminalRevision;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.logistics_storage_terminal");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Rescans first so the new menu is built from the current structure rather than one up to
        // a minute old.
        rescanStructure();
        return new LogisticsStorageTerminalMenu(containerId, inventory, this);
    }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        // A menu of another type gets a fresh state with an empty filter, name-ascending sort and
        // page 0.
        LogisticsStorageTerminalState.STREAM_CODEC.encode(buffer, menu instanceof LogisticsStorageTerminalMenu terminalMenu
                ? terminalMenu.state()
                : LogisticsStorageTerminalMenu.stateFrom(this, "", LogisticsStorageTerminalPage.Sort.NAME_ASCENDING, 0));
    }

    public Optional<LogisticsStorageStructure.Result> structureResult() {
        return Optional.ofNullable(structureResult);
    }

    public boolean structureComplete() {
        return structureResult != null;
    }

    public void markTopologyDirty() {
        topologyDirty = true;
    }

    /**
     * Rescans the structure around the core. On a change, the terminal revision advances and the
     * capabilities of both the old and the new shell are invalidated.
     */
    public void rescanStructure() {
        if (level instanceof ServerLevel serverLevel) {
            // Re-registered on every scan, so the topology index stays filled even if the onLoad
            // registration was missed.
            LogisticsStorageTopologyIndex.register(serverLevel, this);
            LogisticsStorageStructure.Result previous = structureResult;
            boolean wasComplete = knownStructureComplete;
            LogisticsStorageStructure.Result current = LogisticsStorageStructure.find(serverLevel, worldPosition)
                    .orElse(null);
            structureResult = current;
            knownStructureComplete = current != null;
            topologyDirty = false;
            // Particles fire only on the change from incomplete to complete, not on every audit of
            // a complete structure.
            if (!wasComplete && current != null) {
                emitStructureCompleteParticles(serverLevel, current);
            }

            // A record change such as a moved bound also counts, not only a change in completion.
            if (!Objects.equals(previous, structureResult) || wasComplete != knownStructureComplete) {
                advanceTerminalRevision();
                // Both shells are invalidated so blocks leaving the old shell and blocks joining
                // the new one re-query their capabilities.
                invalidateShellCapabilities(serverLevel, previous);
                invalidateShellCapabilities(serverLevel, structureResult);
                setChanged();
            }
            return;
        }

        // Without a server level the scan is dropped and the dirty flag stays set, so a later
        // server tick scans again.
        structureResult = null;
        topologyDirty = true;
    }

    private static void emitStructureCompleteParticles(ServerLevel level, LogisticsStorageStructure.Result structure) {
        BlockPos corePos = structure.controllerPos();
        level.sendParticles(
                ParticleTypes.END_ROD,
                corePos.getX() + 0.5D,
                corePos.getY() + 1.10D,
                corePos.getZ() + 0.5D,
                56,
                0.50D,
                0.55D,
                0.50D,
                0.035D
        );

        List<BlockPos> shell = LogisticsStorageStructure.shellPositions(structure.min(), structure.max());
        // Sample the shell so that at most about 192 positions emit particles.
        int stride = Math.max(1, (shell.size() + 191) / 192);
        int emitted = 0;
        for (int index = 0; index < shell.size(); index += stride) {
            BlockPos shellPos = shell.get(index);
            double x = shellPos.getX() + 0.5D + outwardOffset(shellPos.getX(), structure.min().getX(), structure.max().getX());
            double y = shellPos.getY() + 0.5D + outwardOffset(shellPos.getY(), structure.min().getY(), structure.max().getY());
            double z = shellPos.getZ() + 0.5D + outwardOffset(shellPos.getZ(), structure.min().getZ(), structure.max().getZ());
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 1, 0.06D, 0.06D, 0.06D, 0.025D);
            // Post-increment gives the first sampled position an extra particle and then every
            // eighth one after it.
            if ((emitted++ % 8) == 0) {
                level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0.03D, 0.03D, 0.03D, 0.010D);
            }
        }
    }

    /**
     * Pushes a particle 0.56 past the face on each axis where the block lies on a bound, so edges
     * and corners move diagonally; when minimum equals maximum the minimum side wins.
     */
    private static double outwardOffset(int coordinate, int minimum, int maximum) {
        if (coordinate == minimum) return -0.56D;
        if (coordinate == maximum) return 0.56D;
        return 0.0D;
    }

    private static void invalidateShellCapabilities(ServerLevel level, LogisticsStorageStructure.@Nullable Result structure) {
        if (structure == null) {
            return;
        }
        for (BlockPos shellPos : LogisticsStorageStructure.shellPositions(structure.min(), structure.max())) {
            level.invalidateCapabilities(shellPos);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (loadedLegacySchema) {
            // Legacy cores get an id built from the level, so the same save always migrates to the
            // same warehouse.
            warehouseId = migratedWarehouseId(serverLevel, legacyNetworkId);
            legacyNetworkId = null;
            loadedLegacySchema = false;
        }

        LogisticsWarehouseSavedData data = LogisticsWarehouseSavedData.get(serverLevel.getServer());
        // The buffered legacy snapshot, empty for current saves, is passed with the id, and the
        // authority is restored from the map returned.
        Map<StorageKey, StorageAmounts> restored = data.ensure(warehouseId, pendingLegacySnapshot);
        pendingLegacySnapshot = Map.of();
        // The finally block clears the flag even if the restore throws, so later changes are still
        // written to saved-data.
        restoringAuthority = true;
        try {
            authority.restore(restored);
        } finally {
            restoringAuthority = false;
        }

        // Registration happens only after the restore, and the dirty flag makes the next tick
        // scan.
        LogisticsStorageTopologyIndex.register(serverLevel, this);
        LogisticsWarehouseRuntimeIndex.register(serverLevel, this);
        markTopologyDirty();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel) {
            // Unregistered before the superclass call, while worldPosition and level are still
            // set.
            LogisticsStorageTopologyIndex.unregister(serverLevel, worldPosition);
            LogisticsWarehouseRuntimeIndex.unregister(serverLevel, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        knownStructureComplete = input.getBooleanOr(TAG_STRUCTURE_COMPLETE, false);

        // A missing schema reads as 0, which counts as legacy but has no entry list, so only the
        // network id is recovered.
        int schema = input.getIntOr(TAG_SCHEMA, 0);
        if (schema >= STORAGE_SCHEMA) {
            // A missing or malformed id falls back to a new random id.
            warehouseId = parseUuid(input.getStringOr(TAG_WAREHOUSE_ID, ""))
                    .orElseGet(UUID::randomUUID);
            legacyNetworkId = null;
            loadedLegacySchema = false;
            pendingLegacySnapshot = Map.of();
            return;
        }

        loadedLegacySchema = true;
        legacyNetworkId = parseUuid(input.getStringOr(TAG_LEGACY_NETWORK_ID, "")).orElse(null);
        Map<StorageKey, StorageAmounts> restored = new LinkedHashMap<>();
        if (schema == 1) {
            for (ValueInput entry : input.childrenListOrEmpty(TAG_ENTRIES)) {
                Optional<StorageKey> key = entry.read(TAG_KEY, StorageKey.CODEC);
                // A default of -1 marks a missing field, and the check below drops any row with a
                // negative or missing value.
                long available = entry.getLongOr(TAG_AVAILABLE, -1L);
                long reserved = entry.getLongOr(TAG_RESERVED, -1L);
                long inTransit = entry.getLongOr(TAG_IN_TRANSIT, -1L);
                if (key.isEmpty() || available < 0L || reserved < 0L || inTransit < 0L) {
                    continue;
                }
                try {
                    StorageAmounts amounts = new StorageAmounts(available, reserved, inTransit);
                    if (!amounts.isEmpty()) {
                        // Empty amounts are dropped, and putIfAbsent keeps the first row when a
                        // key repeats.
                        restored.putIfAbsent(key.get(), amounts);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Invalid rows are skipped.
                }
            }
        }
        // Stored as an immutable copy so the buffer cannot change before onLoad uses it.
        pendingLegacySnapshot = Map.copyOf(restored);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(TAG_SCHEMA, STORAGE_SCHEMA);
        output.putString(TAG_WAREHOUSE_ID, warehouseId.toString());
        // Lets the next load tell whether the structure was already complete.
        output.putBoolean(TAG_STRUCTURE_COMPLETE, knownStructureComplete);
        // Stock is not written to the core NBT; it lives in the warehouse saved-data.
    }

    private void authorityChanged() {
        // The revision advances and the entity is marked changed even during a restore; only the
        // saved-data write is skipped.
        advanceTerminalRevision();
        setChanged();
        if (!restoringAuthority && level instanceof ServerLevel serverLevel) {
            LogisticsWarehouseSavedData.get(serverLevel.getServer()).update(warehouseId, authority.snapshot());
        }
    }

    private void advanceTerminalRevision() {
        // Wraps to 0 instead of overflowing, so a change always yields a different revision.
        terminalRevision = terminalRevision == Long.MAX_VALUE ? 0L : terminalRevision + 1L;
    }

    private UUID migratedWarehouseId(ServerLevel level, @Nullable UUID oldNetworkId) {
        // Deterministic from dimension, core position and the legacy network id.
        String seed = "etg-warehouse-legacy:" + level.dimension().identifier()
                + ':' + worldPosition.asLong()
                + ':' + (oldNetworkId == null ? "missing-network-id" : oldNetworkId);
        // Name-based UUID from the seed bytes, so equal inputs always give the same id.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<UUID> parseUuid(String value) {
        try {
            // Blank and malformed strings both yield an empty result instead of an exception.
            return value == null || value.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
