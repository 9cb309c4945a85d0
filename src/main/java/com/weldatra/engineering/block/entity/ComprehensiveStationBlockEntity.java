/*
 * Runs a multiblock crafting controller that keeps a 106-slot inventory, a 256-row order queue, an
 * energy store counted in tenths and a table of saved container modes keyed by position. On each
 * server tick it ejects legacy slot contents and rescans the structure and the containers around
 * it every ten ticks, or sooner after invalidation. It then pulls energy from energy block
 * entities next to the shell, captures endpoint inventories over as many ticks as needed, and
 * tries the front queued order and one maintain-stock recipe under a shared per-tick work budget.
 * The topology snapshot's generation ties these steps together: a capture or commit made against
 * an older generation is dropped. Menu actions edit the queue, blueprints, plugin entries and
 * container modes, and the load and save methods persist them.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.automation.AutomationWorldContainerResolver;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintIntentResolver;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.item.SynthesisPluginData;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.machine.ComprehensiveStationEndpointCatalog;
import com.weldatra.engineering.machine.ComprehensiveStationEndpointRetention;
import com.weldatra.engineering.machine.ComprehensiveStationOperatingProfile;
import com.weldatra.engineering.machine.ComprehensiveStationProductionClock;
import com.weldatra.engineering.machine.ComprehensiveStationProductionTransaction;
import com.weldatra.engineering.machine.ComprehensiveStationQueueCodec;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.ComprehensiveStationStructureIndex;
import com.weldatra.engineering.machine.ComprehensiveStationTopologySnapshot;
import com.weldatra.engineering.machine.ComprehensiveStationWorkBudget;
import com.weldatra.engineering.machine.ComprehensiveStationWorkCounters;
import com.weldatra.engineering.machine.SynthesisRecipeSupport;
import com.weldatra.engineering.menu.ComprehensiveStationMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKeyFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ComprehensiveStationBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Keys for the data written by saveAdditional and read back by loadAdditional. The X, Y, Z and
     * Mode keys belong to each row of the container-mode list, and the schema key lets loading
     * reject a list with a schema number it does not know.
     */
    private static final String TAG_ETG_TENTHS = "EtgTenths";
    private static final String TAG_STRUCTURE_COMPLETE = "StructureComplete";
    private static final String TAG_MAINTAIN_STOCK = "MaintainStock";
    private static final String TAG_BLUEPRINT_LOCKED = "BlueprintLocked";
    private static final String TAG_RUNNING = "Running";
    private static final String TAG_ORDINARY_PRODUCTION_WORK = "OrdinaryProductionWork";
    private static final String TAG_MAINTAIN_PRODUCTION_WORK = "MaintainProductionWork";
    private static final String TAG_QUEUE = "Queue";
    private static final String TAG_CONTAINER_MODES = "ContainerModes";
    private static final String TAG_CONTAINER_MODES_SCHEMA = "ContainerModesSchema";
    private static final String TAG_CONTAINER_X = "X";
    private static final String TAG_CONTAINER_Y = "Y";
    private static final String TAG_CONTAINER_Z = "Z";
    private static final String TAG_CONTAINER_MODE = "Mode";

    /**
     * Slot layout: 0-24 form a 5x5 crafting pattern read row by row, 25 holds the blueprint being
     * written, 26 is a display-only output preview, 27-86 hold the blueprint library (the same
     * range is also named storage), 87 holds the synthesis plugin, and 88-105 are legacy slots
     * whose contents are ejected on every tick.
     */
    public static final int PATTERN_SLOT_START = 0;
    public static final int PATTERN_SLOT_COUNT = 25;
    public static final int BLUEPRINT_RECORD_SLOT = 25;
    public static final int RECORD_OUTPUT_SLOT = 26;
    public static final int BLUEPRINT_LIBRARY_SLOT_START = 27;
    public static final int BLUEPRINT_LIBRARY_SLOT_COUNT = 60;
    public static final int STORAGE_SLOT_START = 27;
    public static final int STORAGE_SLOT_COUNT = 60;
    public static final int SYNTHESIS_PLUGIN_SLOT = 87;
    private static final int LEGACY_SYNTHESIS_SLOT_START = 88;
    private static final int LEGACY_SYNTHESIS_SLOT_COUNT = 18;
    private static final int LEGACY_SYNTHESIS_SLOT_END = LEGACY_SYNTHESIS_SLOT_START + LEGACY_SYNTHESIS_SLOT_COUNT;
    public static final int SLOT_COUNT = LEGACY_SYNTHESIS_SLOT_END;
    /**
     * QUEUE_SIZE only sizes the queue arrays; admission uses the smaller capacity from the
     * operating profile. Saved container modes are capped at 12 * 8 = 96 entries, and loading
     * reads at most twice that many rows (192) before it stops.
     */
    public static final int QUEUE_SIZE = 256;
    public static final int MANAGED_CONTAINER_COUNT = 12;
    public static final int CONTAINER_MODES_SCHEMA = 1;
    public static final int MAX_SAVED_CONTAINER_MODES = MANAGED_CONTAINER_COUNT * 8;
    private static final int MAX_CONTAINER_MODE_ROWS_TO_SCAN = MAX_SAVED_CONTAINER_MODES * 2;
    /**
     * Mode values act as two bits: 1 allows input, 2 allows output and 3 allows both, as
     * containerModeAllowsInput and containerModeAllowsOutput test. cycleContainerMode steps 0, 1,
     * 2, 3 and wraps back to 0.
     */
    public static final int CONTAINER_MODE_DISABLED = 0;
    public static final int CONTAINER_MODE_INPUT = 1;
    public static final int CONTAINER_MODE_OUTPUT = 2;
    public static final int CONTAINER_MODE_BOTH = 3;
    /**
     * Integer codes read by the menu: where an endpoint came from, and the status runProduction
     * reports. CraftAttemptResult uses -1 for "nothing to report", and that value is never passed
     * to setWorkStatus.
     */
    public static final int ENDPOINT_PROVENANCE_DIRECT = 0;
    public static final int ENDPOINT_PROVENANCE_REMOTE_LINK = 1;
    public static final int WORK_STATUS_IDLE = 0;
    public static final int WORK_STATUS_PAUSED = 1;
    public static final int WORK_STATUS_INCOMPLETE = 2;
    public static final int WORK_STATUS_NO_TASK = 3;
    public static final int WORK_STATUS_NO_ENERGY = 4;
    public static final int WORK_STATUS_MISSING_INPUT = 5;
    public static final int WORK_STATUS_OUTPUT_BLOCKED = 6;
    public static final int WORK_STATUS_RUNNING = 7;
    public static final int WORK_STATUS_WAITING_BUDGET = 8;
    public static final int WORK_STATUS_ACCUMULATING = 9;
    public static final int WORK_STATUS_SYNTHESIS_PLUGIN_REQUIRED = 10;
    public static final int WORK_STATUS_SYNTHESIS_METHOD_REQUIRED = 11;

    /**
     * Held once so the neighbour loops in the scans do not call Direction.values(), which builds a
     * new array on each call.
     */
    private static final Direction[] SCAN_DIRECTIONS = Direction.values();

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Only modes 1 to 3 are kept, because rememberContainerMode removes the key when given
     * DISABLED. Keys are immutable positions so later mutation of a caller's position cannot
     * change them.
     */
    private final Map<BlockPos, Integer> savedContainerModes = new HashMap<>();
    /**
     * Parallel arrays. A row is occupied when its recipe is non-null and its count is positive.
     * removeQueueSlot, moveQueueTo and compactQueue keep occupied rows packed at the front, and
     * occupiedQueueSlots and firstEmptyQueueIndex depend on that packing.
     */
    private final ComprehensiveStationRecipe[] queueRecipes = new ComprehensiveStationRecipe[QUEUE_SIZE];
    private final int[] queueCounts = new int[QUEUE_SIZE];
    /**
     * Holds accumulated work for the ordinary-order and maintain-stock channels separately. Both
     * values are saved, restored on load and consumed by a committed craft on that channel.
     */
    private final ComprehensiveStationProductionClock productionClock =
            new ComprehensiveStationProductionClock();
    /**
     * Replaced as a whole on each topology refresh. The menu reads endpoints from it by index, and
     * cycleContainerMode uses the same index.
     */
    private ComprehensiveStationEndpointCatalog<ContainerTarget> endpointCatalog =
            ComprehensiveStationEndpointCatalog.empty();
    /**
     * Decides across refreshes which saved mode positions have expired, given the endpoints found
     * and which positions are loaded. refreshTopology removes the expired ones from
     * savedContainerModes.
     */
    private final ComprehensiveStationEndpointRetention endpointRetention =
            new ComprehensiveStationEndpointRetention(20);

    /**
     * Last captured structure and endpoint list. It is null until a refresh finds a structure and
     * is set back to null when none is found. topologyGeneration counts each change of its
     * content.
     */
    private ComprehensiveStationTopologySnapshot topologySnapshot;
    private long topologyGeneration;
    private boolean topologyInvalidated;
    /**
     * Multi-tick inventory capture. It is valid only while inventoryCaptureGeneration equals the
     * snapshot's generation, and clearInventoryCapture drops it whenever production stops or the
     * topology is invalidated.
     */
    private AutomationInventorySnapshot.CaptureCursor inventoryCaptureCursor;
    private long inventoryCaptureGeneration;
    private boolean structureComplete;
    private boolean maintainStock;
    private boolean blueprintLocked;
    private boolean running;
    /**
     * Statistics copied from the last structure scan. requiredBoundaryBlocks starts at 82 and
     * falls back to 82 when a scan reports zero or less.
     */
    private int boundaryBlocks;
    private int requiredBoundaryBlocks = 82;
    private int processingMatrices;
    private int storageMatrices;
    private int ports;
    private int linkedContainers;
    private int inputContainers;
    private int outputContainers;
    /**
     * Stored energy in tenths of a unit; pullEtg stops filling at 1,000,000 tenths and loading
     * clamps it to at least 0.
     */
    private int etgTenths;

    /**
     * Starts at 10, so the first server tick raises it to 11 and refreshes the topology at once
     * instead of waiting ten ticks.
     */
    private int scanTicks = 10;
    /**
     * The last* counters describe the most recent tick only. tickServer resets the topology
     * counters and runProduction resets the crafting counters at the start of each tick.
     */
    private int lastCrafted;
    private int workStatus = WORK_STATUS_IDLE;
    private int missingItemId;
    private int missingItemCount;
    private int lastCraftAttempts;
    private int lastItemUnitsMoved;
    private int lastSlotInspections;
    private int lastInventorySlotsCaptured;
    private int lastTopologyRefreshes;
    private int lastStructureCellsScanned;
    private int lastEndpointProbes;
    /**
     * maintainCursor is the round-robin offset within the 60 library slots. maintainCandidateSlot
     * is the slot last chosen for maintain stock, or -1 when there is none.
     */
    private int maintainCursor;
    private int maintainCandidateSlot = -1;
    /**
     * Raised by every setChanged call and exposed through dirtyMarkCount.
     */
    private int dirtyMarkCount;
    /**
     * Copy of the plugin stack last decoded. synthesisPluginData compares it with
     * ItemStack.matches and decodes the plugin data again only when the stack changed.
     */
    private ItemStack cachedSynthesisPlugin = ItemStack.EMPTY;
    private SynthesisPluginData.Snapshot cachedSynthesisPluginData = SynthesisPluginData.emptySnapshot();

    public ComprehensiveStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.COMPREHENSIVE_STATION.get(), worldPosition, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.comprehensive_station");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId,
                                            Inventory inventory,
                                            Player player) {
        return new ComprehensiveStationMenu(
                containerId,
                inventory,
                this,
                worldPosition
        );
    }

    /**
     * Prefers the bounds of the cached snapshot and only runs a fresh structure search when no
     * snapshot structure exists. It is empty when there is no level or the search finds nothing.
     */
    public Optional<ComprehensiveStationStructure.Bounds> menuBounds() {
        if (topologySnapshot != null && topologySnapshot.structure() != null) {
            return Optional.of(topologySnapshot.structure().bounds());
        }
        if (level == null) {
            return Optional.empty();
        }
        return ComprehensiveStationStructure.find(level, this.worldPosition)
                .map(ComprehensiveStationStructure.Result::bounds);
    }

    /**
     * Fails if the player is in another level or this entity no longer sits at its position.
     * Without bounds it allows 8 blocks (64 squared) from the controller's centre. With bounds it
     * measures from the player to the nearest point of the structure's box, so any player inside
     * the box or within 8 blocks of it keeps the menu open.
     */
    public boolean menuStillValid(
            Player player,
            Optional<ComprehensiveStationStructure.Bounds> menuBounds
    ) {
        if (this.level == null
                || player.level() != this.level
                || this.level.getBlockEntity(this.worldPosition) != this) {
            return false;
        }
        if (menuBounds.isEmpty()) {
            return player.distanceToSqr(
                    this.worldPosition.getX() + 0.5,
                    this.worldPosition.getY() + 0.5,
                    this.worldPosition.getZ() + 0.5
            ) <= 64.0;
        }
        // Each max gets +1.0 because a block coordinate marks the block's low corner. A box from x
        // 0 to 4 spans 0.0 to 5.0, so a player at x 10 gets dx = 5.
        ComprehensiveStationStructure.Bounds bounds = menuBounds.orElseThrow();
        double dx = distanceOutside(
                player.getX(),
                bounds.min().getX(),
                bounds.max().getX() + 1.0
        );
        double dy = distanceOutside(
                player.getY(),
                bounds.min().getY(),
                bounds.max().getY() + 1.0
        );
        double dz = distanceOutside(
                player.getZ(),
                bounds.min().getZ(),
                bounds.max().getZ() + 1.0
        );
        return dx * dx + dy * dy + dz * dz <= 64.0;
    }

    /**
     * Gives 0 inside the range and otherwise the gap to the nearer edge. With min 0 and
     * maxExclusive 5, a value of -2 gives 2 and a value of 6 gives 1.
     */
    private static double distanceOutside(
            double value,
            double min,
            double maxExclusive
    ) {
        if (value < min) {
            return min - value;
        }
        return value > maxExclusive ? value - maxExclusive : 0.0;
    }

    /**
     * Ticker entry point. It does nothing on the client side, and all station work runs through
     * tickServer.
     */
    public static void tick(
            Level level,
            BlockPos pos,
            BlockState state,
            ComprehensiveStationBlockEntity blockEntity
    ) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.tickServer((ServerLevel) level, pos);
    }

    /**
     * The order matters. Legacy items are ejected first and the tick's topology counters are
     * cleared. The topology and record preview are refreshed every ten ticks or right after
     * invalidation. Energy is then pulled using the refreshed snapshot, and production runs
     * against that same snapshot.
     */
    private void tickServer(ServerLevel level, BlockPos pos) {
        returnLegacySynthesisBuffer(level, pos);
        lastTopologyRefreshes = 0;
        lastStructureCellsScanned = 0;
        lastEndpointProbes = 0;
        scanTicks++;
        if (topologyInvalidated || scanTicks >= 10) {
            scanTicks = 0;
            topologyInvalidated = false;
            refreshTopology(level, pos);
            refreshRecordPreview(level);
        }
        pullEtg(level, pos);
        runProduction(level, pos);
    }

    /**
     * Drops any stack in slots 88-105 at the top centre of the controller and empties the slot.
     * setItem, removeItem and removeItemNoUpdate ignore these slots, so while the block stands
     * this loop is what empties them.
     */
    private void returnLegacySynthesisBuffer(ServerLevel level, BlockPos pos) {
        boolean returnedAny = false;
        for (int slot = LEGACY_SYNTHESIS_SLOT_START;
             slot < LEGACY_SYNTHESIS_SLOT_END;
             slot++) {
            ItemStack legacy = items.get(slot);
            if (!legacy.isEmpty()) {
                Containers.dropItemStack(
                        level,
                        pos.getX() + 0.5,
                        pos.getY() + 1.0,
                        pos.getZ() + 0.5,
                        legacy.copy()
                );
                items.set(slot, ItemStack.EMPTY);
                returnedAny = true;
            }
        }
        if (returnedAny) {
            setChanged();
        }
    }

    /**
     * Rescans the structure and publishes the result to the structure index, which is how
     * invalidateTopologyAround later finds this controller. It then updates the cached statistics,
     * rediscovers endpoints, expires stale saved modes, rebuilds the catalog and, if needed, the
     * snapshot. setChanged runs once at the end if any of these differed.
     */
    private void refreshTopology(ServerLevel level, BlockPos pos) {
        lastTopologyRefreshes++;
        ComprehensiveStationStructure.ScanResult structureScan =
                ComprehensiveStationStructure.findWithStats(level, pos);
        ComprehensiveStationStructure.Result result =
                structureScan.result();
        ComprehensiveStationStructureIndex.publish(
                level,
                pos,
                result
        );
        lastStructureCellsScanned = structureScan.cellsInspected();
        boolean complete = result != null && result.complete();
        boolean wasComplete = this.structureComplete;
        int boundary = structureScan.boundaryBlocks();
        // A scan that reports a required count of 0 or less falls back to 82.
        int requiredBoundary = structureScan.requiredBoundaryBlocks() > 0
                ? structureScan.requiredBoundaryBlocks()
                : 82;
        int processing = structureScan.processingMatrices();
        int storage = structureScan.storageMatrices();
        int portCount = structureScan.ports();
        boolean changed = this.structureComplete != complete
                || this.boundaryBlocks != boundary
                || this.requiredBoundaryBlocks != requiredBoundary
                || this.processingMatrices != processing
                || this.storageMatrices != storage
                || this.ports != portCount;
        if (changed) {
            this.structureComplete = complete;
            this.boundaryBlocks = boundary;
            this.requiredBoundaryBlocks = requiredBoundary;
            this.processingMatrices = processing;
            this.storageMatrices = storage;
            this.ports = portCount;
        }
        // Uses the value from before this refresh, so particles appear only on the step from
        // incomplete to complete.
        if (!wasComplete && complete && result != null) {
            emitStructureCompleteParticles(level, pos, result);
        }

        ContainerScan scan = result != null
                ? scanContainers(level, pos, true, result)
                : ContainerScan.empty();
        // Expiry only advances while the structure is complete. While the shell is broken or
        // missing, saved modes are left untouched.
        Set<BlockPos> expiredModes = Set.of();
        if (result != null && result.complete()) {
            Set<BlockPos> presentEndpoints = scan.targets().stream()
                    .map(ContainerTarget::pos)
                    .collect(Collectors.toSet());
            expiredModes = endpointRetention.advance(
                    savedContainerModes.keySet(),
                    presentEndpoints,
                    level::isLoaded
            );
            if (!expiredModes.isEmpty()) {
                expiredModes.forEach(savedContainerModes::remove);
            }
        }
        // When remote discovery was cut short, the catalog is captured with a second argument of
        // the target count plus one. The change check below compares discoveredCount, so a change
        // between a truncated and a complete scan is noticed even if the entries match.
        ComprehensiveStationEndpointCatalog<ContainerTarget> nextCatalog =
                scan.discoveryTruncated()
                        ? ComprehensiveStationEndpointCatalog.capture(
                        scan.targets(),
                        scan.targets().size() + 1
                )
                        : ComprehensiveStationEndpointCatalog.capture(scan.targets());
        lastEndpointProbes = scan.probes();
        int nextLinkedContainers = nextCatalog.activeCount();
        // Input and output counts come from the catalog's active entries, not from the scan's own
        // counters, so they describe the same endpoints the menu lists.
        int nextInputContainers = (int) nextCatalog.activeEntries().stream()
                .filter(target -> containerModeAllowsInput(target.mode()))
                .count();
        int nextOutputContainers = (int) nextCatalog.activeEntries().stream()
                .filter(target -> containerModeAllowsOutput(target.mode()))
                .count();
        // Any change to statistics, counts, discovered total, catalog entries or saved modes marks
        // the entity changed. The fields below are then overwritten whether or not they changed.
        changed = changed
                || linkedContainers != nextLinkedContainers
                || inputContainers != nextInputContainers
                || outputContainers != nextOutputContainers
                || endpointCatalog.discoveredCount()
                != nextCatalog.discoveredCount()
                || !sameEndpointCatalog(endpointCatalog, nextCatalog)
                || !expiredModes.isEmpty();
        linkedContainers = nextLinkedContainers;
        inputContainers = nextInputContainers;
        outputContainers = nextOutputContainers;
        endpointCatalog = nextCatalog;
        // Snapshot endpoints mirror the catalog's active entries in the same order, and
        // sameTopology compares them index by index.
        List<ComprehensiveStationTopologySnapshot.Endpoint> endpoints =
                endpointCatalog.activeEntries().stream()
                        .map(target -> new ComprehensiveStationTopologySnapshot.Endpoint(
                                target.pos(),
                                target.container(),
                                target.face(),
                                target.mode(),
                                target.provenance(),
                                target.accessible(),
                                target.filters(),
                                target.identities()
                        ))
                        .toList();
        // A new generation is issued only when the structure or an endpoint's position,
        // identities, face, mode or filters changed. runProduction then restarts any capture begun
        // under the old generation, and attemptCraft refuses to commit a plan made under it.
        if (!sameTopology(result, endpoints)) {
            topologyGeneration++;
            topologySnapshot = result == null
                    ? null
                    : ComprehensiveStationTopologySnapshot.capture(
                            topologyGeneration,
                            result,
                            endpoints
                    );
            changed = true;
        }
        if (changed) {
            setChanged();
        }
    }



    /**
     * Forces a refresh on the next tick. It also drops any partial inventory capture, which may
     * describe containers that have changed.
     */
    public void invalidateTopology() {
        topologyInvalidated = true;
        clearInventoryCapture();
    }

    private void clearInventoryCapture() {
        inventoryCaptureCursor = null;
        inventoryCaptureGeneration = 0L;
    }

    /**
     * Called with a shell position that changed. Every controller the index lists as containing
     * that position is invalidated. The instanceof check skips positions whose block entity is
     * gone or of another type.
     */
    public static void invalidateTopologyAround(
            Level level,
            BlockPos shellPos
    ) {
        if (level.isClientSide()) {
            return;
        }
        for (BlockPos candidate : ComprehensiveStationStructureIndex.controllersContaining(
                level,
                shellPos
        )) {
            if (level.getBlockEntity(candidate)
                    instanceof ComprehensiveStationBlockEntity station) {
                station.invalidateTopology();
            }
        }
    }


    /**
     * Comparison is order-sensitive, so a reordered endpoint list counts as a change. Provenance
     * and accessibility are not compared here, whereas sameEndpointCatalog does compare them.
     */
    private boolean sameTopology(
            ComprehensiveStationStructure.Result result,
            List<ComprehensiveStationTopologySnapshot.Endpoint> endpoints
    ) {
        if (topologySnapshot == null
                || !Objects.equals(topologySnapshot.structure(), result)) {
            return false;
        }
        List<ComprehensiveStationTopologySnapshot.Endpoint> previous =
                topologySnapshot.endpoints();
        if (previous.size() != endpoints.size()) {
            return false;
        }
        for (int index = 0; index < previous.size(); index++) {
            ComprehensiveStationTopologySnapshot.Endpoint before = previous.get(index);
            ComprehensiveStationTopologySnapshot.Endpoint after = endpoints.get(index);
            if (!before.pos().equals(after.pos())
                    || !before.identities().equals(after.identities())
                    || before.contactedFace() != after.contactedFace()
                    || before.mode() != after.mode()
                    || !before.filters().equals(after.filters())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the active entries field by field in order, including provenance, accessibility and
     * modeLocked. Containers are compared only through their positions and identities.
     */
    private static boolean sameEndpointCatalog(
            ComprehensiveStationEndpointCatalog<ContainerTarget> before,
            ComprehensiveStationEndpointCatalog<ContainerTarget> after
    ) {
        List<ContainerTarget> previous = before.activeEntries();
        List<ContainerTarget> current = after.activeEntries();
        if (previous.size() != current.size()) {
            return false;
        }
        for (int index = 0; index < previous.size(); index++) {
            ContainerTarget left = previous.get(index);
            ContainerTarget right = current.get(index);
            if (!left.pos().equals(right.pos())
                    || left.face() != right.face()
                    || left.mode() != right.mode()
                    || left.provenance() != right.provenance()
                    || left.accessible() != right.accessible()
                    || !left.filters().equals(right.filters())
                    || left.modeLocked() != right.modeLocked()
                    || !left.identities().equals(right.identities())) {
                return false;
            }
        }
        return true;
    }
    /**
     * Room is measured in tenths against a cap of 1,000,000 but requested in whole units, so
     * nothing is pulled with less than one unit of room. With 999,985 tenths stored, 15 tenths are
     * free, one unit is requested and at most 10 tenths are added.
     */
    private void pullEtg(ServerLevel level, BlockPos pos) {
        int acceptedTenths = 1_000_000 - etgTenths;
        if (acceptedTenths < 10) {
            return;
        }
        // Energy is drawn only when the cached snapshot holds a complete structure. Otherwise the
        // method returns without pulling anything.
        if (topologySnapshot == null) {
            return;
        }
        ComprehensiveStationStructure.Result result =
                topologySnapshot.structure();
        if (result != null && result.complete()) {
            int extracted = extractEtgFromStructureNeighbors(
                    level,
                    pos,
                    result,
                    acceptedTenths / 10
            );
            if (extracted > 0) {
                etgTenths += extracted * 10;
                setChanged();
            }
            return;
        }

    }

    /**
     * Visits the six neighbours of each shell block, skipping positions inside the bounds, already
     * visited or not loaded. It extracts from each energy block entity found until the request is
     * met. The result is the total taken; once the request is filled it returns the full amount at
     * once.
     */
    private static int extractEtgFromStructureNeighbors(
            ServerLevel level,
            BlockPos pos,
            ComprehensiveStationStructure.Result result,
            int amount
    ) {
        int remaining = amount;
        List<BlockPos> shell =
                ComprehensiveStationStructure.shellPositions(result);
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos shellPos : shell) {
            for (Direction direction : SCAN_DIRECTIONS) {
                if (remaining <= 0) {
                    return amount;
                }
                BlockPos sourcePos = shellPos
                        .relative(direction)
                        .immutable();
                if (result.bounds().contains(sourcePos)
                        || !seen.add(sourcePos)
                        || !level.isLoaded(sourcePos)) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(sourcePos);
                if (!(blockEntity instanceof EtgBlockEntity source)) {
                    continue;
                }
                // Only a positive amount reduces the remaining request and marks the source
                // changed so its lower store is saved.
                int extracted = source.etg().extract(remaining, false);
                if (extracted > 0) {
                    remaining -= extracted;
                    blockEntity.setChanged();
                }
            }
        }
        return amount - remaining;
    }

    /**
     * Checks the structure, the running flag and the endpoint identities, then finishes the
     * inventory capture. It picks the front queue row and a maintain recipe and advances the
     * clock. It then tries an ordinary craft and a maintain craft that share one budget and one
     * snapshot. While an order is queued, the status comes from it; otherwise it comes from the
     * maintain outcome.
     */
    private void runProduction(ServerLevel level, BlockPos pos) {
        lastCrafted = 0;
        lastCraftAttempts = 0;
        lastItemUnitsMoved = 0;
        lastSlotInspections = 0;
        lastInventorySlotsCaptured = 0;
        if (!structureComplete) {
            clearInventoryCapture();
            setWorkStatus(WORK_STATUS_INCOMPLETE);
            return;
        }
        if (!running) {
            clearInventoryCapture();
            setWorkStatus(WORK_STATUS_PAUSED);
            return;
        }
        if (topologySnapshot == null
                || !topologySnapshot.endpointIdentitiesValid(level)) {
            clearInventoryCapture();
            setWorkStatus(WORK_STATUS_INCOMPLETE);
            return;
        }
        List<AutomationInventoryEndpoint.Resolved> sources =
                topologySnapshot.inputEndpoints();
        List<AutomationInventoryEndpoint.Resolved> destinations =
                topologySnapshot.outputEndpoints();
        long productionGeneration = topologySnapshot.generation();
        // A capture restarts when none exists or the generation moved since it began. 256 slots
        // are captured per tick, so 600 visible slots take three ticks and report WAITING_BUDGET
        // on the first two.
        if (inventoryCaptureCursor == null
                || inventoryCaptureGeneration != topologySnapshot.generation()) {
            inventoryCaptureCursor =
                    AutomationInventorySnapshot.beginCapture(sources, destinations);
            inventoryCaptureGeneration = topologySnapshot.generation();
        }
        lastInventorySlotsCaptured = inventoryCaptureCursor.capture(256);
        if (!inventoryCaptureCursor.complete()) {
            setWorkStatus(WORK_STATUS_WAITING_BUDGET);
            return;
        }
        // The finished snapshot serves this tick only. Clearing the cursor makes the next tick
        // begin a fresh capture.
        AutomationInventorySnapshot inventorySnapshot = inventoryCaptureCursor.snapshot();
        clearInventoryCapture();
        // One budget per tick is shared by maintain selection and both craft attempts, so a costly
        // ordinary craft can leave the maintain attempt waiting. Its totals are copied to the
        // last* counters at the end.
        ComprehensiveStationWorkBudget budget = new ComprehensiveStationWorkBudget(
                16,
                16,
                12
        );
        int ordinaryQueueIndex = firstQueueIndex();
        MaintainSelection maintainSelection = maintainRecipe(
                level, inventorySnapshot, destinations, budget
        );
        int workUnitsPerTick = operatingProfile().workUnitsPerTick();
        int ordinaryProgressBefore = productionClock.progress(
                ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
        );
        int maintainProgressBefore = productionClock.progress(
                ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
        );
        // Each channel accumulates work only when it has something to do this tick. ready() is
        // then checked for each channel on its own.
        productionClock.advance(
                ordinaryQueueIndex >= 0,
                maintainSelection.recipe() != null,
                workUnitsPerTick
        );
        // Clock progress is saved data, so any change to either channel marks the entity dirty.
        if (ordinaryProgressBefore != productionClock.progress(
                ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
        ) || maintainProgressBefore != productionClock.progress(
                ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
        )) {
            setChanged();
        }
        // Library recipes the plugin permits are offered to the planner as dependencies for
        // producing missing ingredients.
        List<ComprehensiveStationRecipe> dependencyRecipes =
                blueprintLibraryRecipes();

        CraftAttemptResult ordinaryResult = CraftAttemptResult.none();
        if (ordinaryQueueIndex >= 0
                && productionClock.ready(
                ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
        )) {
            ordinaryResult = attemptCraft(
                    level,
                    queueRecipes[ordinaryQueueIndex],
                    ordinaryQueueIndex,
                    ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER,
                    sources,
                    destinations,
                    productionGeneration,
                    inventorySnapshot,
                    budget,
                    dependencyRecipes
            );
        }

        CraftAttemptResult maintainResult = CraftAttemptResult.none();
        if (maintainSelection.recipe() != null
                && productionClock.ready(
                ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
        )) {
            maintainResult = attemptCraft(
                    level,
                    maintainSelection.recipe(),
                    -1,
                    ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK,
                    sources,
                    destinations,
                    productionGeneration,
                    inventorySnapshot,
                    budget,
                    dependencyRecipes
            );
        }

        // While ordinary orders are queued, their outcome decides the reported
        // status; maintenance results are only reported otherwise.
        if (ordinaryQueueIndex >= 0) {
            if (ordinaryResult.status() != -1) {
                setWorkStatus(
                        ordinaryResult.status(),
                        ordinaryResult.missingItemId(),
                        ordinaryResult.missingItemCount()
                );
            } else if (ordinaryResult.committed()) {
                setWorkStatus(WORK_STATUS_RUNNING);
            } else if (!productionClock.ready(
                    ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
            )) {
                setWorkStatus(WORK_STATUS_ACCUMULATING);
            }
        } else if (maintainResult.committed()) {
            setWorkStatus(WORK_STATUS_RUNNING);
        } else if (maintainResult.status() != -1) {
            setWorkStatus(
                    maintainResult.status(),
                    maintainResult.missingItemId(),
                    maintainResult.missingItemCount()
            );
        } else if (maintainSelection.recipe() != null
                && !productionClock.ready(
                ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
        )) {
            setWorkStatus(WORK_STATUS_ACCUMULATING);
        } else if (maintainSelection.budgetExhausted()) {
            setWorkStatus(WORK_STATUS_WAITING_BUDGET);
        } else {
            setWorkStatus(WORK_STATUS_NO_TASK);
        }
        lastCraftAttempts = budget.craftAttempts();
        lastItemUnitsMoved = budget.itemUnitsMoved();
        lastSlotInspections = budget.slotInspections();
    }

    /**
     * Checks run cheapest first: plugin presence, plugin permission, one craft attempt from the
     * budget, then any stored energy at all. Only then is a recursive plan built. The plan commits
     * only if its energy cost, extra craft attempts and item moves fit and the topology is
     * unchanged. Station state changes only inside the commit callback.
     */
    private CraftAttemptResult attemptCraft(
            ServerLevel level,
            ComprehensiveStationRecipe recipe,
            int queueIndex,
            ComprehensiveStationProductionClock.Channel channel,
            List<AutomationInventoryEndpoint.Resolved> sources,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            long productionGeneration,
            AutomationInventorySnapshot inventorySnapshot,
            ComprehensiveStationWorkBudget budget,
            List<ComprehensiveStationRecipe> dependencyRecipes
    ) {
        if (recipe.requiresSynthesisPlugin() && !hasSynthesisPlugin()) {
            return CraftAttemptResult.status(WORK_STATUS_SYNTHESIS_PLUGIN_REQUIRED);
        }
        if (recipe.requiresSynthesisPlugin()
                && !synthesisPermissionAvailable(recipe)) {
            return CraftAttemptResult.status(WORK_STATUS_SYNTHESIS_METHOD_REQUIRED);
        }
        if (!budget.tryStartCraftAttempt()) {
            return CraftAttemptResult.status(WORK_STATUS_WAITING_BUDGET);
        }
        if (etgTenths < 1) {
            return CraftAttemptResult.status(WORK_STATUS_NO_ENERGY);
        }
        // One attempt was already taken, so the plan may use it plus whatever remains. If 5
        // attempts remained before tryStartCraftAttempt, 4 remain now and availableCrafts is 5.
        int availableCrafts = 1 + budget.remainingCraftAttempts();
        ComprehensiveStationProductionTransaction.Plan plan =
                ComprehensiveStationProductionTransaction.planRecursive(
                        level,
                        recipe,
                        dependencyRecipes,
                        this,
                        sources,
                        destinations,
                        inventorySnapshot,
                        availableCrafts,
                        16
                );
        // Each failed plan maps to a status. A dependency cycle is reported as missing input
        // naming the plan's missing stack, with item id 0 when that stack is empty. A recursion
        // limit is reported as waiting for budget. Other plan statuses fall through to the commit
        // path.
        switch (plan.status()) {
            case RECIPE_INVALID -> {
                return CraftAttemptResult.status(WORK_STATUS_NO_TASK);
            }
            case MISSING_INPUT -> {
                ItemStack missing = plan.missingStack();
                return CraftAttemptResult.status(
                        WORK_STATUS_MISSING_INPUT,
                        missing.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(missing.getItem()),
                        missing.getCount()
                );
            }
            case RECURSION_CYCLE -> {
                ItemStack missing = plan.missingStack();
                return CraftAttemptResult.status(
                        WORK_STATUS_MISSING_INPUT,
                        missing.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(missing.getItem()),
                        missing.getCount()
                );
            }
            case RECURSION_LIMIT -> {
                return CraftAttemptResult.status(WORK_STATUS_WAITING_BUDGET);
            }
            case OUTPUT_BLOCKED -> {
                return CraftAttemptResult.status(WORK_STATUS_OUTPUT_BLOCKED);
            }
            default -> {
            }
        }
        int totalEtgCost = plan.etgCostTenths();
        if (etgTenths < totalEtgCost) {
            return CraftAttemptResult.status(WORK_STATUS_NO_ENERGY);
        }
        // A plan of 3 crafts reserves 2 more attempts on top of the one taken above.
        if (!budget.tryStartCraftAttempts(plan.craftCount() - 1)) {
            return CraftAttemptResult.status(WORK_STATUS_WAITING_BUDGET);
        }
        int itemUnits = plan.itemUnitsMoved();
        if (!budget.canCommit(itemUnits)) {
            return CraftAttemptResult.status(WORK_STATUS_WAITING_BUDGET);
        }
        // Confirms the snapshot used for planning is still the current generation and its endpoint
        // identities still hold before any item moves. On a mismatch the capture is dropped so the
        // next tick re-reads the inventories.
        if (topologySnapshot == null
                || topologySnapshot.generation() != productionGeneration
                || topologyGeneration != productionGeneration
                || !topologySnapshot.endpointIdentitiesValid(level)) {
            clearInventoryCapture();
            return CraftAttemptResult.status(WORK_STATUS_INCOMPLETE);
        }
        AutomationInventoryTransaction.CommitResult committed =
                ComprehensiveStationProductionTransaction.commit(
                        plan,
                        sources,
                        destinations,
                        inventorySnapshot,
                        () -> {
                            // Energy, the queue count and clock progress are charged together in
                            // the callback. A row whose count reaches 0 is removed and later rows
                            // shift up. A queueIndex of -1 marks a maintain craft, which has no
                            // row.
                            etgTenths -= totalEtgCost;
                            if (queueIndex >= 0) {
                                queueCounts[queueIndex]--;
                                if (queueCounts[queueIndex] <= 0) {
                                    removeQueueSlot(queueIndex);
                                }
                            }
                            productionClock.consume(channel);
                            lastCrafted += plan.craftCount();
                            setChanged();
                        }
                );
        // A failed commit maps to INCOMPLETE for ROLLED_BACK or INVARIANT_FAILURE and to
        // OUTPUT_BLOCKED for any other status. The budget records crafts and item units only after
        // a successful commit.
        if (committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            return CraftAttemptResult.status(workStatusForFailedCommit(committed.status()));
        }
        budget.recordCommittedCrafts(
                plan.craftCount(),
                itemUnits
        );
        return CraftAttemptResult.success();
    }

    /**
     * Gathers recipes from every library slot in slot order and keeps those the plugin permits.
     * The result is an unmodifiable list.
     */
    private List<ComprehensiveStationRecipe> blueprintLibraryRecipes() {
        List<ComprehensiveStationRecipe> recipes = new ArrayList<>();
        for (int slot = STORAGE_SLOT_START;
             slot < STORAGE_SLOT_START + STORAGE_SLOT_COUNT;
             slot++) {
            ComprehensiveStationRecipe recipe = ProcessingBlueprintItem.recipe(
                    this.items.get(slot)
            );
            if (recipe != null && synthesisPermissionAvailable(recipe)) {
                recipes.add(recipe);
            }
        }
        return List.copyOf(recipes);
    }

    /**
     * A status of -1 means there is nothing to report. committed is true only when built by
     * success().
     */
    private record CraftAttemptResult(
            int status,
            int missingItemId,
            int missingItemCount,
            boolean committed
    ) {
        private static CraftAttemptResult none() {
            return new CraftAttemptResult(-1, 0, 0, false);
        }

        private static CraftAttemptResult status(int status) {
            return new CraftAttemptResult(status, 0, 0, false);
        }

        private static CraftAttemptResult status(
                int status,
                int itemId,
                int count
        ) {
            return new CraftAttemptResult(status, itemId, count, false);
        }

        private static CraftAttemptResult success() {
            return new CraftAttemptResult(-1, 0, 0, true);
        }
    }

    /**
     * Either a recipe to maintain, no recipe (recipe null and not exhausted), or exhausted() when
     * inspections ran out before a decision was reached.
     */
    private record MaintainSelection(
            ComprehensiveStationRecipe recipe,
            boolean budgetExhausted
    ) {
        private static MaintainSelection none(ComprehensiveStationRecipe recipe) {
            return new MaintainSelection(recipe, false);
        }

        private static MaintainSelection exhausted() {
            return new MaintainSelection(null, true);
        }
    }

    /**
     * Returns no recipe and forgets the candidate when maintain stock is off. Otherwise it
     * rechecks the remembered candidate and then scans the library round-robin, each inspection
     * costing one unit of the budget.
     */
    private MaintainSelection maintainRecipe(
            ServerLevel level,
            AutomationInventorySnapshot inventorySnapshot,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            ComprehensiveStationWorkBudget budget
    ) {
        if (!maintainStock) {
            maintainCandidateSlot = -1;
            return MaintainSelection.none(null);
        }
        // The remembered slot costs one inspection. It is kept while it still qualifies and
        // forgotten otherwise, so the round-robin scan resumes from the cursor.
        if (maintainCandidateSlot >= 0) {
            MaintainSelection cached = inspectMaintainSlot(
                    level,
                    inventorySnapshot,
                    destinations,
                    budget,
                    maintainCandidateSlot
            );
            if (cached.recipe() != null || cached.budgetExhausted()) {
                return cached;
            }
            maintainCandidateSlot = -1;
        }
        // Inspects up to all 60 library slots, starting at maintainCursor and wrapping. With the
        // cursor at 58, it visits slots 85 and 86 and then continues from 27. The cursor moves
        // past each inspected slot, so the next scan goes on from where this one stopped.
        for (int inspected = 0; inspected < STORAGE_SLOT_COUNT; inspected++) {
            if (!budget.tryInspectSlot()) {
                return MaintainSelection.exhausted();
            }
            int slot = STORAGE_SLOT_START + maintainCursor;
            maintainCursor = (maintainCursor + 1) % STORAGE_SLOT_COUNT;
            ProcessingBlueprintIntentResolver.Resolution resolution =
                    ProcessingBlueprintIntentResolver.resolve(
                            level,
                            this.items.get(slot)
                    );
            ComprehensiveStationRecipe recipe =
                    ProcessingBlueprintItem.recipe(this.items.get(slot));
            // A slot qualifies when its blueprint resolves as VALID, yields a recipe the plugin
            // permits, and fewer than 64 matching items sit in output endpoints.
            if (resolution.status() == ProcessingBlueprintIntentResolver.Status.VALID
                    && recipe != null
                    && synthesisPermissionAvailable(recipe)
                    && externalCount(inventorySnapshot, destinations, recipe.output()) < 64) {
                maintainCandidateSlot = slot;
                return MaintainSelection.none(recipe);
            }
        }
        return MaintainSelection.none(null);
    }

    /**
     * Applies the same test as the scan loop to one slot, at the cost of one inspection.
     */
    private MaintainSelection inspectMaintainSlot(
            ServerLevel level,
            AutomationInventorySnapshot inventorySnapshot,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            ComprehensiveStationWorkBudget budget,
            int slot
    ) {
        if (!budget.tryInspectSlot()) {
            return MaintainSelection.exhausted();
        }
        ProcessingBlueprintIntentResolver.Resolution resolution =
                ProcessingBlueprintIntentResolver.resolve(
                        level,
                        this.items.get(slot)
                );
        ComprehensiveStationRecipe recipe =
                ProcessingBlueprintItem.recipe(this.items.get(slot));
        return resolution.status() == ProcessingBlueprintIntentResolver.Status.VALID
                && recipe != null
                && synthesisPermissionAvailable(recipe)
                && externalCount(inventorySnapshot, destinations, recipe.output()) < 64
                ? MaintainSelection.none(recipe)
                : MaintainSelection.none(null);
    }

    /**
     * Sums matching stacks (same item and components) over each destination's slots visible from
     * its contacted face. It reads the captured snapshot rather than the live containers. The sum
     * stops at Integer.MAX_VALUE instead of wrapping.
     */
    private int externalCount(
            AutomationInventorySnapshot inventorySnapshot,
            List<AutomationInventoryEndpoint.Resolved> destinations,
            ItemStack expected
    ) {
        int count = 0;
        for (AutomationInventoryEndpoint.Resolved endpoint : destinations) {
            for (int slot : AutomationInventoryAccess.visibleSlots(
                    endpoint.container(),
                    endpoint.contactedFace()
            )) {
                ItemStack stack = inventorySnapshot.stack(endpoint.container(), slot);
                if (ItemStack.isSameItemSameComponents(stack, expected)) {
                    count = (int) Math.min(Integer.MAX_VALUE, (long) count + stack.getCount());
                }
            }
        }
        return count;
    }

    /**
     * Runs a fresh structure search and scans with its result. A failed search gives an empty scan
     * through the four-argument overload.
     */
    private ContainerScan scanContainers(
            ServerLevel level,
            BlockPos pos,
            boolean includeTargets
    ) {
        ComprehensiveStationStructure.Result result =
                ComprehensiveStationStructure.find(level, pos).orElse(null);
        return scanContainers(level, pos, includeTargets, result);
    }

    /**
     * Finds direct containers touching the shell first, then asks each logistics interface found
     * there for remote containers. Each endpoint gets a mode from saved settings or from a network
     * connector. The scan counts linked, input and output endpoints and records probes and
     * truncation. Targets are only built when includeTargets is true.
     */
    private ContainerScan scanContainers(
            ServerLevel level,
            BlockPos pos,
            boolean includeTargets,
            ComprehensiveStationStructure.Result result
    ) {
        if (result == null) {
            return ContainerScan.empty();
        }
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(result);
        Map<BlockPos, Direction> adjacent = new LinkedHashMap<>();
        List<ContainerTarget> targets = new ArrayList<>();
        int linked = 0;
        int input = 0;
        int output = 0;
        // Collects each loaded position that touches the shell from outside the bounds.
        // putIfAbsent keeps the first direction found, and the linked map keeps discovery order,
        // so the endpoint list comes out in the same order on each scan.
        for (BlockPos shellPos : shell) {
            for (Direction direction : SCAN_DIRECTIONS) {
                BlockPos containerPos = shellPos.relative(direction).immutable();
                if (!result.bounds().contains(containerPos)
                        && level.isLoaded(containerPos)) {
                    adjacent.putIfAbsent(containerPos, direction);
                }
            }
        }
        // Each adjacent position counts as one probe. All of them go into seen so remote discovery
        // does not return them again.
        int probes = adjacent.size();
        Set<BlockPos> seen = new HashSet<>(adjacent.keySet());
        Set<BlockPos> resolvedContainerIdentities = new HashSet<>();
        List<LogisticsInterfaceBlockEntity> logisticsInterfaces = new ArrayList<>();
        for (Map.Entry<BlockPos, Direction> entry : adjacent.entrySet()) {
            BlockPos containerPos = entry.getKey();
            Direction direction = entry.getValue();
            BlockEntity blockEntity = level.getBlockEntity(containerPos);
            Optional<AutomationWorldContainerResolver.Resolved> resolvedContainer =
                    AutomationWorldContainerResolver.resolve(level, containerPos);
            if (resolvedContainer.isPresent()) {
                AutomationWorldContainerResolver.Resolved resolved =
                        resolvedContainer.orElseThrow();
                // A container spanning several positions is listed once. If any of its identity
                // positions was already resolved, this neighbour is skipped.
                boolean alreadyResolved = resolved.identities().stream()
                        .map(AutomationWorldContainerResolver.Identity::pos)
                        .anyMatch(resolvedContainerIdentities::contains);
                if (alreadyResolved) {
                    continue;
                }
                resolved.identities().stream()
                        .map(AutomationWorldContainerResolver.Identity::pos)
                        .forEach(resolvedContainerIdentities::add);
                Container container = resolved.container();
                // The mode saved for the touched position wins. Otherwise the first non-disabled
                // mode saved for any of the container's identity positions applies, so a mode set
                // through one part of a multi-position container covers the whole container.
                int mode = savedContainerModes.getOrDefault(
                        containerPos,
                        CONTAINER_MODE_DISABLED
                );
                if (mode == CONTAINER_MODE_DISABLED) {
                    mode = resolved.identities().stream()
                            .map(AutomationWorldContainerResolver.Identity::pos)
                            .mapToInt(identityPos -> savedContainerModes.getOrDefault(
                                    identityPos,
                                    CONTAINER_MODE_DISABLED
                            ))
                            .filter(configuredMode -> configuredMode != CONTAINER_MODE_DISABLED)
                            .findFirst()
                            .orElse(CONTAINER_MODE_DISABLED);
                }
                linked++;
                if (containerModeAllowsInput(mode)) {
                    input++;
                }
                if (containerModeAllowsOutput(mode)) {
                    output++;
                }
                if (includeTargets) {
                    // The face is the container's side that faces the shell, the opposite of the
                    // step from shell to container.
                    Direction face = direction.getOpposite();
                    targets.add(new ContainerTarget(
                            container,
                            face,
                            containerPos,
                            mode,
                            AutomationInventoryEndpoint.Provenance.DIRECT_ADJACENCY,
                            endpointAccessible(container, face),
                            List.of(),
                            false,
                            resolved.identities()
                    ));
                }
                // A position that resolved as a container is not also treated as a logistics
                // interface.
                continue;
            }
            // Logistics interfaces are handled in a second pass, after every direct container has
            // claimed its identities.
            if (blockEntity instanceof LogisticsInterfaceBlockEntity logistics) {
                logisticsInterfaces.add(logistics);
            }
        }
        boolean discoveryTruncated = false;
        for (LogisticsInterfaceBlockEntity logistics : logisticsInterfaces) {
            // An interface with a storage network and no legacy pair binding acts as a network
            // bridge. Its targets come from the station network scan, take their mode from the
            // connector's storage mode and are locked against cycling. Other interfaces list
            // remote containers whose mode comes from savedContainerModes, disabled by default.
            boolean networkBridge =
                    logistics.hasStorageNetwork()
                            && !logistics.allowsLegacyPairBinding();
            LogisticsNetworkAccess.TargetScan remoteScan = networkBridge
                    ? LogisticsNetworkAccess.stationNetworkContainersWithStats(
                    level,
                    logistics,
                    seen
            )
                    : LogisticsNetworkAccess.remoteContainersWithStats(
                    level,
                    logistics,
                    seen
            );
            probes += remoteScan.probes();
            // Truncation from any one interface marks the whole scan as truncated.
            discoveryTruncated |= remoteScan.truncated();
            for (LogisticsNetworkAccess.Target target : remoteScan.targets()) {
                int defaultMode = networkBridge
                        ? stationModeForNetworkConnector(logistics.storageMode())
                        : CONTAINER_MODE_DISABLED;
                int mode = networkBridge
                        ? defaultMode
                        : savedContainerModes.getOrDefault(target.pos(), defaultMode);
                linked++;
                if (containerModeAllowsInput(mode)) {
                    input++;
                }
                if (containerModeAllowsOutput(mode)) {
                    output++;
                }
                if (includeTargets) {
                    targets.add(new ContainerTarget(
                            target.container(),
                            target.face(),
                            target.pos(),
                            mode,
                            AutomationInventoryEndpoint.Provenance.REMOTE_LINK,
                            endpointAccessible(target.container(), target.face()),
                            target.filters(),
                            networkBridge,
                            target.identities()
                    ));
                }
            }
        }
        return new ContainerScan(
                linked,
                input,
                output,
                targets,
                probes,
                discoveryTruncated
        );
    }

    /**
     * Inverts the connector's direction into the station's view: a connector set to INPUT becomes
     * a station output endpoint and OUTPUT becomes an input. DISABLED and BOTH carry over
     * unchanged.
     */
    private static int stationModeForNetworkConnector(
            StorageAccessMode connectorMode
    ) {
        return switch (connectorMode) {
            case DISABLED -> CONTAINER_MODE_DISABLED;
            case INPUT -> CONTAINER_MODE_OUTPUT;
            case OUTPUT -> CONTAINER_MODE_INPUT;
            case BOTH -> CONTAINER_MODE_BOTH;
        };
    }

    /**
     * Writes the recipe matched by the current pattern into the blueprint in slot 25. It needs a
     * server level, a processing blueprint there, a pattern that matches a crafting recipe and a
     * non-empty preview. Otherwise it returns false and changes nothing.
     */
    public boolean recordBlueprint() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        ItemStack blueprint = items.get(BLUEPRINT_RECORD_SLOT);
        if (blueprint.isEmpty() || blueprint.getItem() != ModItems.PROCESSING_BLUEPRINT.get()) {
            return false;
        }
        ComprehensiveStationRecipe recipe = recordRecipe(serverLevel);
        if (recipe == null || items.get(RECORD_OUTPUT_SLOT).isEmpty()) {
            return false;
        }
        ProcessingBlueprintItem.writeRecipe(blueprint, recipe);
        setChanged();
        return true;
    }

    public boolean hasSynthesisPlugin() {
        return SynthesisPluginData.isPlugin(items.get(SYNTHESIS_PLUGIN_SLOT));
    }

    /**
     * A recipe that needs no plugin is allowed. One that does needs a plugin in slot 87 whose data
     * allows it. Null recipes are refused.
     */
    private boolean synthesisPermissionAvailable(ComprehensiveStationRecipe recipe) {
        return recipe != null
                && (!recipe.requiresSynthesisPlugin()
                || hasSynthesisPlugin()
                && SynthesisRecipeSupport.pluginAllows(
                synthesisPluginData(),
                recipe
        ));
    }

    /**
     * Resets the cache when slot 87 holds no plugin. It decodes the plugin again only when the
     * stored stack no longer matches the cached copy, so repeated calls within a tick reuse one
     * decoded snapshot.
     */
    public SynthesisPluginData.Snapshot synthesisPluginData() {
        ItemStack current = items.get(SYNTHESIS_PLUGIN_SLOT);
        if (!SynthesisPluginData.isPlugin(current)) {
            cachedSynthesisPlugin = ItemStack.EMPTY;
            cachedSynthesisPluginData = SynthesisPluginData.emptySnapshot();
            return cachedSynthesisPluginData;
        }
        if (cachedSynthesisPlugin.isEmpty()
                || !ItemStack.matches(cachedSynthesisPlugin, current)) {
            cachedSynthesisPlugin = current.copy();
            cachedSynthesisPluginData = SynthesisPluginData.read(current);
        }
        return cachedSynthesisPluginData;
    }

    public ItemStack synthesisPluginEntry(int slot) {
        return synthesisPluginData().slot(slot);
    }

    /**
     * Callers pass this revision back as expectedRevision to the update and remove methods, which
     * refuse the edit once it has moved on.
     */
    public long synthesisPluginRevision() {
        return synthesisPluginData().revision();
    }

    /**
     * Edits entry slot 0 to 17 on a copy of the plugin stack and stores the copy only when the
     * caller's revision still matches and the set succeeds, so a menu acting on stale data is
     * refused. The copy is stored through items.set, which skips setItem's checks and the preview
     * refresh.
     */
    public boolean updateSynthesisPluginEntry(
            int slot,
            ItemStack value,
            long expectedRevision
    ) {
        if (!hasSynthesisPlugin()
                || slot < 0
                || slot >= 18) {
            return false;
        }
        ItemStack plugin = items.get(SYNTHESIS_PLUGIN_SLOT).copy();
        SynthesisPluginData.Snapshot before =
                SynthesisPluginData.read(plugin);
        if (before.revision() != expectedRevision) {
            return false;
        }
        if (!SynthesisPluginData.set(plugin, slot, value)) {
            return false;
        }
        items.set(SYNTHESIS_PLUGIN_SLOT, plugin);
        setChanged();
        return true;
    }

    public ItemStack removeSynthesisPluginEntry(
            int slot,
            long expectedRevision
    ) {
        // Asking for Integer.MAX_VALUE items removes the whole entry.
        return removeSynthesisPluginEntry(slot, Integer.MAX_VALUE, expectedRevision);
    }

    /**
     * Uses the same slot and revision checks as the update. It returns the removed stack, or an
     * empty stack when the slot, count or revision is rejected or nothing was removed; the plugin
     * is rewritten only on a real removal.
     */
    public ItemStack removeSynthesisPluginEntry(
            int slot,
            int count,
            long expectedRevision
    ) {
        if (!hasSynthesisPlugin()
                || slot < 0
                || slot >= 18) {
            return ItemStack.EMPTY;
        }
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack plugin = items.get(SYNTHESIS_PLUGIN_SLOT).copy();
        SynthesisPluginData.Snapshot before =
                SynthesisPluginData.read(plugin);
        if (before.revision() != expectedRevision) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = SynthesisPluginData.remove(plugin, slot, count);
        if (removed.isEmpty()) {
            return ItemStack.EMPTY;
        }
        items.set(SYNTHESIS_PLUGIN_SLOT, plugin);
        setChanged();
        return removed;
    }

    /**
     * Erases the recipe only when slot 25 holds a processing blueprint that has one, and reports
     * whether it did.
     */
    public boolean clearRecordBlueprint() {
        ItemStack blueprint = items.get(BLUEPRINT_RECORD_SLOT);
        if (blueprint.isEmpty() || blueprint.getItem() != ModItems.PROCESSING_BLUEPRINT.get()
                || !ProcessingBlueprintItem.hasRecipe(blueprint)) {
            return false;
        }
        ProcessingBlueprintItem.clearRecipe(blueprint);
        setChanged();
        return true;
    }

    /**
     * While locked, canPlaceItem and canTakeItem refuse library slots. Queue admission accepts
     * orders only while locked, so the library cannot change under queued orders.
     */
    public void toggleBlueprintLock() {
        blueprintLocked = !blueprintLocked;
        setChanged();
    }

    public boolean addQueueFromBlueprintSlot(int slot, int count, int repeats) {
        return addQueueFromBlueprintSlotWithResult(slot, count, repeats).added();
    }

    /**
     * Queues a library blueprint as up to repeats rows of count crafts each. It needs a server
     * level, a locked library, a library slot and positive numbers, and returns a result that
     * names why nothing was added.
     */
    public BlueprintQueueResult addQueueFromBlueprintSlotWithResult(
            int slot,
            int count,
            int repeats
    ) {
        if (!(level instanceof ServerLevel serverLevel)
                || !blueprintLocked
                || !isBlueprintLibrarySlot(slot)
                || count <= 0
                || repeats <= 0) {
            return BlueprintQueueResult.INVALID_REQUEST;
        }
        ItemStack blueprint = items.get(slot);
        // A legacy blueprint is migrated first. When upgraded, the upgraded copy is resolved and
        // queued, and it replaces the library item only after at least one row was added.
        ProcessingBlueprintIntentResolver.MigrationResult migration =
                ProcessingBlueprintIntentResolver.migrateLegacy(serverLevel, blueprint);
        ItemStack executableBlueprint = migration.status()
                == ProcessingBlueprintIntentResolver.MigrationStatus.UPGRADED
                ? migration.blueprint()
                : blueprint;
        ProcessingBlueprintIntentResolver.Resolution resolution =
                ProcessingBlueprintIntentResolver.resolve(
                        serverLevel,
                        executableBlueprint
                );
        ComprehensiveStationRecipe recipe = ProcessingBlueprintItem.recipe(
                executableBlueprint
        );
        // A VALID resolution that still yields no recipe is reported as MALFORMED. Other failures
        // map through fromResolution.
        if (resolution.status() != ProcessingBlueprintIntentResolver.Status.VALID
                || recipe == null) {
            return recipe == null
                    && resolution.status() == ProcessingBlueprintIntentResolver.Status.VALID
                    ? BlueprintQueueResult.MALFORMED
                    : BlueprintQueueResult.fromResolution(resolution.status());
        }
        // A capacity of 0 means the structure offers no queue, which is reported apart from a full
        // queue.
        int capacity = queueCapacityForAdmission(serverLevel);
        if (capacity <= 0) {
            return BlueprintQueueResult.INSUFFICIENT_STORAGE;
        }
        if (occupiedQueueSlots() >= capacity) {
            return BlueprintQueueResult.QUEUE_FULL;
        }
        boolean added = false;
        // Rows fill from the first free index, one per repeat, each with the same count, until the
        // repeats run out or capacity is reached. With capacity 10, 7 rows occupied and 5 repeats,
        // rows 7 to 9 are filled and the call still reports success.
        int empty = firstEmptyQueueIndex(capacity);
        for (int repeat = 0;
             repeat < repeats && empty >= 0 && empty < capacity;
             repeat++, empty++) {
            queueRecipes[empty] = recipe;
            queueCounts[empty] = count;
            added = true;
        }
        if (!added) {
            return BlueprintQueueResult.QUEUE_FULL;
        }
        if (migration.status() == ProcessingBlueprintIntentResolver.MigrationStatus.UPGRADED) {
            items.set(slot, executableBlueprint);
        }
        setChanged();
        return migration.status() == ProcessingBlueprintIntentResolver.MigrationStatus.UPGRADED
                ? BlueprintQueueResult.UPGRADED_AND_ADDED
                : BlueprintQueueResult.ADDED;
    }

    /**
     * added tells callers whether rows were queued. The suffix builds a translation key; ADDED has
     * none, so its messageKey() is an empty string and shouldNotifyPlayer() is false for it alone.
     */
    public enum BlueprintQueueResult {
        ADDED(true, ""),
        UPGRADED_AND_ADDED(true, "upgraded"),
        INVALID_REQUEST(false, "invalid"),
        LEGACY_UNVERIFIED(false, "legacy_unverified"),
        UNSUPPORTED_SCHEMA(false, "unsupported_schema"),
        MALFORMED(false, "malformed"),
        MISSING_RECIPE(false, "missing_recipe"),
        INCOMPATIBLE(false, "incompatible"),
        UNSUPPORTED_RECIPE_FAMILY(false, "unsupported_recipe_family"),
        CHANGED(false, "changed"),
        INSUFFICIENT_STORAGE(false, "insufficient_storage"),
        QUEUE_FULL(false, "queue_full");

        private static final String MESSAGE_PREFIX =
                "message.etg_engineering.comprehensive_station.blueprint_queue.";
        private final boolean added;
        private final String messageSuffix;

        BlueprintQueueResult(boolean added, String messageSuffix) {
            this.added = added;
            this.messageSuffix = messageSuffix;
        }

        public boolean added() {
            return this.added;
        }

        public boolean shouldNotifyPlayer() {
            return this != ADDED;
        }

        public String messageKey() {
            return this.messageSuffix.isEmpty()
                    ? ""
                    : MESSAGE_PREFIX + this.messageSuffix;
        }

        private static BlueprintQueueResult fromResolution(
                ProcessingBlueprintIntentResolver.Status status
        ) {
            return switch (status) {
                // BLANK and a VALID status that reaches this point both count as an invalid
                // request.
                case BLANK, VALID -> INVALID_REQUEST;
                case LEGACY_UNVERIFIED -> LEGACY_UNVERIFIED;
                case UNSUPPORTED_SCHEMA -> UNSUPPORTED_SCHEMA;
                case MALFORMED -> MALFORMED;
                case MISSING -> MISSING_RECIPE;
                case INCOMPATIBLE -> INCOMPATIBLE;
                case UNSUPPORTED_RECIPE_FAMILY -> UNSUPPORTED_RECIPE_FAMILY;
                case CHANGED -> CHANGED;
            };
        }
    }

    /**
     * Swaps an occupied row with the one above. Index 0, out-of-range indexes and empty rows are
     * ignored.
     */
    public void moveQueueUp(int index) {
        if (index <= 0 || index >= QUEUE_SIZE || queueCounts[index] <= 0) {
            return;
        }
        swapQueue(index, index - 1);
    }

    /**
     * Both rows must be occupied, so no row moves into the empty tail and the packing is kept.
     */
    public void moveQueueDown(int index) {
        if (index < 0
                || index >= QUEUE_SIZE - 1
                || queueCounts[index] <= 0
                || queueCounts[index + 1] <= 0) {
            return;
        }
        swapQueue(index, index + 1);
    }

    /**
     * Moves a row within the occupied prefix, clamping the target to it, by shifting the rows in
     * between one step toward the gap. For rows A B C D, moving 1 to 3 gives A C D B, and moving 3
     * to 0 gives D A B C.
     */
    public void moveQueueTo(int fromIndex, int toIndex) {
        int occupied = occupiedQueueSlots();
        if (fromIndex < 0 || fromIndex >= occupied || occupied <= 1) {
            return;
        }
        int clampedToIndex = Math.max(0, Math.min(toIndex, occupied - 1));
        if (fromIndex == clampedToIndex) {
            return;
        }
        ComprehensiveStationRecipe recipe = queueRecipes[fromIndex];
        int count = queueCounts[fromIndex];
        if (fromIndex < clampedToIndex) {
            for (int index = fromIndex; index < clampedToIndex; index++) {
                queueRecipes[index] = queueRecipes[index + 1];
                queueCounts[index] = queueCounts[index + 1];
            }
        } else {
            for (int index = fromIndex; index > clampedToIndex; index--) {
                queueRecipes[index] = queueRecipes[index - 1];
                queueCounts[index] = queueCounts[index - 1];
            }
        }
        queueRecipes[clampedToIndex] = recipe;
        queueCounts[clampedToIndex] = count;
        setChanged();
    }

    /**
     * Takes one count off a row. A row reaching zero is removed and later rows shift up. The
     * ordinary clock resets only if no order remains, so accumulated work carries over to the next
     * order.
     */
    public void decrementQueue(int index) {
        if (index < 0 || index >= QUEUE_SIZE
                || queueCounts[index] <= 0
                || queueRecipes[index] == null) {
            return;
        }
        queueCounts[index]--;
        if (queueCounts[index] <= 0) {
            removeQueueSlot(index);
        }
        resetOrdinaryClockIfQueueEmpty();
        setChanged();
    }

    /**
     * Removes a whole occupied row and shifts the rest up. Empty or out-of-range indexes change
     * nothing.
     */
    public void clearQueue(int index) {
        if (index < 0 || index >= QUEUE_SIZE) {
            return;
        }
        if (queueCounts[index] <= 0
                || queueRecipes[index] == null) {
            return;
        }
        removeQueueSlot(index);
        resetOrdinaryClockIfQueueEmpty();
        setChanged();
    }

    /**
     * Empties every row. The ordinary clock resets only when something was actually cleared.
     */
    public void clearAllQueues() {
        boolean changed = false;
        for (int index = 0; index < QUEUE_SIZE; index++) {
            if (queueCounts[index] > 0 || queueRecipes[index] != null) {
                queueCounts[index] = 0;
                queueRecipes[index] = null;
                changed = true;
            }
        }
        if (changed) {
            productionClock.reset(
                    ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
            );
            setChanged();
        }
    }

    /**
     * Turning maintain stock off also forgets the candidate slot and resets its clock, so turning
     * it back on starts from zero work.
     */
    public void toggleMaintainStock() {
        maintainStock = !maintainStock;
        if (!maintainStock) {
            maintainCandidateSlot = -1;
            productionClock.reset(
                    ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
            );
        }
        setChanged();
    }

    public void toggleRunning() {
        running = !running;
        setChanged();
    }

    /**
     * Steps the mode of catalog entry index through 0 to 3 and wraps. Network-bridge endpoints are
     * locked and ignored. The mode is saved under the entry's position, and the next tick rescans
     * so the endpoint list shows it.
     */
    public void cycleContainerMode(int index) {
        ContainerTarget target = endpointCatalog.entry(index).orElse(null);
        if (target == null || target.modeLocked()) {
            return;
        }
        int mode = (target.mode() + 1) % 4;
        rememberContainerMode(target.pos(), mode);
        invalidateTopology();
        setChanged();
    }

    /**
     * Returns null when the pattern is empty or matches no crafting recipe in the level.
     */
    private ComprehensiveStationRecipe recordRecipe(ServerLevel level) {
        CraftingInput input = craftingInputFromPattern();
        if (input == null || input.isEmpty()) {
            return null;
        }
        return level.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> snapshot(holder, input))
                .orElse(null);
    }

    /**
     * Assembles the output for the cropped input, and an empty output gives null. The snapshot
     * keeps the recipe id, the full 25-slot pattern rather than the cropped grid, the output and
     * the remaining items.
     */
    private ComprehensiveStationRecipe snapshot(
            RecipeHolder<CraftingRecipe> holder,
            CraftingInput input
    ) {
        ItemStack output = holder.value().assemble(input);
        if (output.isEmpty()) {
            return null;
        }
        return ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(),
                patternStacks(),
                output,
                holder.value().getRemainingItems(input)
        );
    }

    /**
     * Crops the 5x5 pattern to the box around its non-empty slots. Items at (1,1) and (2,3) give
     * minX 1, maxX 2, minY 1 and maxY 3, so the input is 2 wide and 3 high. An empty pattern
     * leaves max below min and returns null.
     */
    private CraftingInput craftingInputFromPattern() {
        int minX = 5;
        int minY = 5;
        int maxX = -1;
        int maxY = -1;
        List<ItemStack> pattern = patternStacks();
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                if (!pattern.get(x + y * 5).isEmpty()) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < minX || maxY < minY) {
            return null;
        }
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        NonNullList<ItemStack> cropped = NonNullList.withSize(width * height, ItemStack.EMPTY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                cropped.set(x + y * width, pattern.get((minX + x) + (minY + y) * 5).copy());
            }
        }
        return CraftingInput.of(width, height, cropped);
    }

    /**
     * Writes a copy of the matched output into slot 26, or empty when nothing matches. It marks
     * the entity changed only when the preview actually differs.
     */
    private void refreshRecordPreview(ServerLevel level) {
        ComprehensiveStationRecipe recipe = recordRecipe(level);
        ItemStack preview = recipe == null ? ItemStack.EMPTY : recipe.output();
        if (!ItemStack.matches(items.get(RECORD_OUTPUT_SLOT), preview)) {
            items.set(RECORD_OUTPUT_SLOT, preview.copy());
            setChanged();
        }
    }

    /**
     * Returns a live view of slots 0 to 24, so reads see the current pattern.
     */
    private List<ItemStack> patternStacks() {
        return items.subList(PATTERN_SLOT_START, PATTERN_SLOT_START + PATTERN_SLOT_COUNT);
    }

    /**
     * Gives the index of the first occupied row, which is the order production tries next, or -1
     * when the queue is empty.
     */
    private int firstQueueIndex() {
        for (int index = 0; index < QUEUE_SIZE; index++) {
            if (queueCounts[index] > 0
                    && queueRecipes[index] != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scans at most min(capacity, QUEUE_SIZE) rows. A result of -1 means no free row within
     * capacity.
     */
    private int firstEmptyQueueIndex(int capacity) {
        int limit = Math.max(0, Math.min(capacity, QUEUE_SIZE));
        for (int index = 0; index < limit; index++) {
            if (queueCounts[index] <= 0
                    || queueRecipes[index] == null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counts from the front and stops at the first gap, which equals the total only while rows
     * stay packed.
     */
    private int occupiedQueueSlots() {
        int occupied = 0;
        for (int index = 0; index < QUEUE_SIZE; index++) {
            if (queueCounts[index] <= 0
                    || queueRecipes[index] == null) {
                break;
            }
            occupied++;
        }
        return occupied;
    }

    private void swapQueue(int left, int right) {
        ComprehensiveStationRecipe recipe = queueRecipes[left];
        int count = queueCounts[left];
        queueRecipes[left] = queueRecipes[right];
        queueCounts[left] = queueCounts[right];
        queueRecipes[right] = recipe;
        queueCounts[right] = count;
        setChanged();
    }

    /**
     * Shifts every later row up by one and clears the last row, keeping the queue packed.
     */
    private void removeQueueSlot(int removedIndex) {
        for (int index = removedIndex; index < QUEUE_SIZE - 1; index++) {
            queueRecipes[index] = queueRecipes[index + 1];
            queueCounts[index] = queueCounts[index + 1];
        }
        queueRecipes[QUEUE_SIZE - 1] = null;
        queueCounts[QUEUE_SIZE - 1] = 0;
    }

    /**
     * Moves occupied rows to the front in their original order and clears the rows they leave.
     * Loading uses it because saved entries carry their own indexes.
     */
    private void compactQueue() {
        int writeIndex = 0;
        for (int readIndex = 0; readIndex < QUEUE_SIZE; readIndex++) {
            if (queueRecipes[readIndex] == null || queueCounts[readIndex] <= 0) {
                continue;
            }
            if (writeIndex != readIndex) {
                queueRecipes[writeIndex] = queueRecipes[readIndex];
                queueCounts[writeIndex] = queueCounts[readIndex];
                queueRecipes[readIndex] = null;
                queueCounts[readIndex] = 0;
            }
            writeIndex++;
        }
    }

    private void resetOrdinaryClockIfQueueEmpty() {
        if (firstQueueIndex() < 0) {
            productionClock.reset(
                    ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
            );
        }
    }

    private static int workStatusForFailedCommit(
            AutomationInventoryTransaction.CommitStatus status
    ) {
        return switch (status) {
            case ROLLED_BACK, INVARIANT_FAILURE -> WORK_STATUS_INCOMPLETE;
            default -> WORK_STATUS_OUTPUT_BLOCKED;
        };
    }

    private void setWorkStatus(int status) {
        setWorkStatus(status, 0, 0);
    }

    /**
     * Marks the entity changed only when the status, item id or count differ, so an unchanged
     * status on each tick does not dirty the entity.
     */
    private void setWorkStatus(int status, int itemId, int count) {
        if (workStatus == status
                && missingItemId == itemId
                && missingItemCount == count) {
            return;
        }
        workStatus = status;
        missingItemId = itemId;
        missingItemCount = count;
        setChanged();
    }

    private static boolean containerModeAllowsInput(int mode) {
        return mode == CONTAINER_MODE_INPUT || mode == CONTAINER_MODE_BOTH;
    }

    private static boolean containerModeAllowsOutput(int mode) {
        return mode == CONTAINER_MODE_OUTPUT || mode == CONTAINER_MODE_BOTH;
    }

    /**
     * Sends 48 end-rod particles above the controller. It then sends one spark per surface point,
     * placed 0.58 blocks from the shell block's centre along its normal, just outside the face.
     */
    private static void emitStructureCompleteParticles(
            ServerLevel level,
            BlockPos pos,
            ComprehensiveStationStructure.Result result
    ) {
        level.sendParticles(
                ParticleTypes.END_ROD,
                pos.getX() + 0.5,
                pos.getY() + 1.2,
                pos.getZ() + 0.5,
                48,
                0.55,
                0.5,
                0.55,
                0.04
        );
        int index = 0;
        for (ComprehensiveStationStructure.SurfacePoint surface
                : ComprehensiveStationStructure.surfacePoints(result)) {
            Direction normal = surface.normal();
            BlockPos shellPos = surface.pos();
            double x = shellPos.getX() + 0.5 + normal.getStepX() * 0.58;
            double y = shellPos.getY() + 0.5 + normal.getStepY() * 0.58;
            double z = shellPos.getZ() + 0.5 + normal.getStepZ() * 0.58;
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    x,
                    y,
                    z,
                    1,
                    0.04,
                    0.04,
                    0.04,
                    0.025
            );
            // Points 0, 6, 12 and so on also get an end-rod particle.
            if (index++ % 6 == 0) {
                level.sendParticles(
                        ParticleTypes.END_ROD,
                        x,
                        y,
                        z,
                        1,
                        0.03,
                        0.03,
                        0.03,
                        0.01
                );
            }
        }
    }

    public boolean structureComplete() {
        return structureComplete;
    }

    public int boundaryBlocks() {
        return boundaryBlocks;
    }

    public int requiredBoundaryBlocks() {
        return requiredBoundaryBlocks;
    }

    public int processingMatrices() {
        return processingMatrices;
    }

    public int storageMatrices() {
        return storageMatrices;
    }

    /**
     * Derived from the matrix counts of the last structure scan.
     */
    public int queueCapacity() {
        return operatingProfile().queueCapacity();
    }

    public int queuedOrderRows() {
        return occupiedQueueSlots();
    }

    /**
     * Pages hold 5 rows and at least 5 rows count as visible, so an empty queue still has 1 page.
     * 12 rows give (12 + 4) / 5 = 3 pages.
     */
    public int queuePageCount() {
        int visibleRows = Math.max(5, queuedOrderRows());
        return Math.max(1, (visibleRows + 5 - 1) / 5);
    }

    /**
     * Uses the cached profile unless the topology is invalidated or the cached capacity is 0. In
     * that case it scans the structure directly, so a just-built station can accept orders before
     * its next refresh.
     */
    private int queueCapacityForAdmission(ServerLevel level) {
        int cachedCapacity = queueCapacity();
        if (!topologyInvalidated && cachedCapacity > 0) {
            return cachedCapacity;
        }
        ComprehensiveStationStructure.ScanResult scan =
                ComprehensiveStationStructure.findWithStats(level, worldPosition);
        return ComprehensiveStationOperatingProfile.fromMatrices(
                scan.processingMatrices(),
                scan.storageMatrices()
        ).queueCapacity();
    }

    public ComprehensiveStationOperatingProfile operatingProfile() {
        return ComprehensiveStationOperatingProfile.fromMatrices(
                processingMatrices,
                storageMatrices
        );
    }

    public int ordinaryProductionWork() {
        return productionClock.progress(
                ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
        );
    }

    public int maintainProductionWork() {
        return productionClock.progress(
                ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
        );
    }

    public int ports() {
        return ports;
    }

    public int linkedContainers() {
        return linkedContainers;
    }

    public int inputContainers() {
        return inputContainers;
    }

    public int outputContainers() {
        return outputContainers;
    }

    public long topologyGeneration() {
        return topologyGeneration;
    }

    public int etgTenths() {
        return etgTenths;
    }

    /**
     * Totals the remaining crafts over all rows, ignoring negative counts.
     */
    public int craftQueue() {
        int total = 0;
        for (int count : queueCounts) {
            total += Math.max(0, count);
        }
        return total;
    }

    public boolean maintainStock() {
        return maintainStock;
    }

    public boolean blueprintLocked() {
        return blueprintLocked;
    }

    public boolean running() {
        return running;
    }

    public int lastCrafted() {
        return lastCrafted;
    }

    public int workStatus() {
        return workStatus;
    }

    public int lastCraftAttempts() {
        return lastCraftAttempts;
    }

    public int lastItemUnitsMoved() {
        return lastItemUnitsMoved;
    }

    public int lastSlotInspections() {
        return lastSlotInspections;
    }

    public int lastInventorySlotsCaptured() {
        return lastInventorySlotsCaptured;
    }

    public int lastTopologyRefreshes() {
        return lastTopologyRefreshes;
    }

    public int lastStructureCellsScanned() {
        return lastStructureCellsScanned;
    }

    public int lastEndpointProbes() {
        return lastEndpointProbes;
    }

    /**
     * Bundles the per-tick counters in a single value.
     */
    public ComprehensiveStationWorkCounters lastWorkCounters() {
        return new ComprehensiveStationWorkCounters(
                lastCraftAttempts,
                lastItemUnitsMoved,
                lastSlotInspections,
                lastInventorySlotsCaptured,
                lastTopologyRefreshes,
                lastStructureCellsScanned,
                lastEndpointProbes
        );
    }

    public int dirtyMarkCount() { return dirtyMarkCount; }

    /**
     * Counting each call lets dirtyMarkCount show how often the entity was marked changed.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        dirtyMarkCount++;
    }

    public int missingItemId() {
        return missingItemId;
    }

    public int missingItemCount() {
        return missingItemCount;
    }

    /**
     * The container accessors read catalog entries by index. An index with no entry gives false,
     * DISABLED, BlockPos.ZERO or DIRECT as the default.
     */
    public boolean containerPresent(int index) {
        return endpointCatalog.entry(index).isPresent();
    }

    public int containerMode(int index) {
        return endpointCatalog.entry(index)
                .map(ContainerTarget::mode)
                .orElse(CONTAINER_MODE_DISABLED);
    }

    public BlockPos containerPos(int index) {
        return endpointCatalog.entry(index)
                .map(ContainerTarget::pos)
                .orElse(BlockPos.ZERO);
    }

    /**
     * Maps the endpoint provenance enum to the integer codes defined above.
     */
    public int containerProvenance(int index) {
        return endpointCatalog.entry(index)
                .map(target -> target.provenance()
                        == AutomationInventoryEndpoint.Provenance.REMOTE_LINK
                        ? ENDPOINT_PROVENANCE_REMOTE_LINK
                        : ENDPOINT_PROVENANCE_DIRECT)
                .orElse(ENDPOINT_PROVENANCE_DIRECT);
    }

    public boolean containerAccessible(int index) {
        return endpointCatalog.entry(index)
                .map(ContainerTarget::accessible)
                .orElse(false);
    }

    public int endpointCount() { return endpointCatalog.activeCount(); }
    public int endpointPageCount() { return endpointCatalog.pageCount(); }
    public int endpointExcludedCount() { return endpointCatalog.excludedCount(); }


    /**
     * Out-of-range indexes give 0 rather than throwing.
     */
    public int queueCount(int index) {
        return index >= 0 && index < queueCounts.length ? queueCounts[index] : 0;
    }

    /**
     * Returns the registry's numeric id of the row's output item, or 0 for an empty or
     * out-of-range row.
     */
    public int queueOutputItemId(int index) {
        if (index >= 0
                && index < queueRecipes.length
                && queueRecipes[index] != null) {
            return BuiltInRegistries.ITEM.getId(
                    queueRecipes[index].output().getItem()
            );
        }
        return 0;
    }

    public int queueOutputCount(int index) {
        if (index >= 0
                && index < queueRecipes.length
                && queueRecipes[index] != null) {
            return queueRecipes[index].output().getCount();
        }
        return 0;
    }

    /**
     * Lists non-disabled saved modes sorted by comparePositions and capped at 96.
     * saveContainerModes writes this same list, so saved rows come out in a fixed order.
     */
    public List<ContainerModeConfig> configuredContainerModesForProjection() {
        return savedContainerModes.entrySet().stream()
                .filter(entry -> normalizeContainerMode(entry.getValue())
                        != CONTAINER_MODE_DISABLED)
                .sorted((left, right) -> ComprehensiveStationEndpointCatalog.comparePositions(
                        left.getKey(), right.getKey()
                ))
                .limit(MAX_SAVED_CONTAINER_MODES)
                .map(entry -> new ContainerModeConfig(
                        entry.getKey(),
                        normalizeContainerMode(entry.getValue())
                ))
                .toList();
    }

    /**
     * Saves the mode without rescanning; the new mode shows once the next refresh runs.
     */
    public void setContainerModeForPosition(BlockPos pos, int mode) {
        rememberContainerMode(pos, mode);
        setChanged();
    }

    /**
     * Replaces every saved mode and clears retention state, then stores the given modes through
     * rememberContainerMode so they are normalized and capped. The running flag is not touched.
     */
    public void applyProjectionPublicConfiguration(
            boolean maintainStock,
            boolean blueprintLocked,
            List<ContainerModeConfig> containerModes
    ) {
        this.maintainStock = maintainStock;
        this.blueprintLocked = blueprintLocked;
        savedContainerModes.clear();
        endpointRetention.clear();
        for (ContainerModeConfig containerMode : containerModes) {
            rememberContainerMode(containerMode.pos(), containerMode.mode());
        }
        setChanged();
    }

    /**
     * The compact constructor makes the position immutable and turns any mode outside 0 to 3 into
     * DISABLED.
     */
    public record ContainerModeConfig(BlockPos pos, int mode) {
        public ContainerModeConfig {
            pos = pos.immutable();
            mode = ComprehensiveStationBlockEntity.normalizeContainerMode(mode);
        }
    }

    /**
     * On the server it removes this controller from the structure index and drops every slot
     * except the preview. clearContent then empties the items and the queue before the block goes.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            ComprehensiveStationStructureIndex.remove(level, pos);
            NonNullList<ItemStack> drops = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
            // The output preview slot is display-only and is not dropped.
            for (int index = 0; index < items.size(); index++) {
                if (index != RECORD_OUTPUT_SLOT) {
                    drops.set(index, items.get(index));
                }
            }
            Containers.dropContents(level, pos, drops);
            clearContent();
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    /**
     * The preview slot is ignored, so a station holding only a preview counts as empty.
     */
    @Override
    public boolean isEmpty() {
        for (int index = 0; index < items.size(); index++) {
            if (index != RECORD_OUTPUT_SLOT && !items.get(index).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /**
     * The preview and legacy slots cannot be taken from. A removal from the pattern refreshes the
     * preview.
     */
    @Override
    public ItemStack removeItem(int slot, int count) {
        if (slot == RECORD_OUTPUT_SLOT || isLegacySynthesisSlot(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            setChanged();
            updatePreviewAfterPatternChange(slot);
        }
        return removed;
    }

    /**
     * Refuses the same slots as removeItem. It does not mark the entity changed or refresh the
     * preview.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot == RECORD_OUTPUT_SLOT || isLegacySynthesisSlot(slot)) {
            return ItemStack.EMPTY;
        }
        return ContainerHelper.takeItem(items, slot);
    }

    /**
     * Writes to the preview and legacy slots are ignored. The plugin slot accepts only a synthesis
     * plugin and stores a single copy. A pattern change refreshes the preview.
     */
    @Override
    public void setItem(int slot, ItemStack itemStack) {
        if (slot == RECORD_OUTPUT_SLOT || isLegacySynthesisSlot(slot)) {
            return;
        }
        if (slot == SYNTHESIS_PLUGIN_SLOT) {
            if (!itemStack.isEmpty()
                    && itemStack.getItem() != ModItems.SYNTHESIS_PLUGIN.get()) {
                return;
            }
            itemStack = itemStack.isEmpty() ? ItemStack.EMPTY : itemStack.copyWithCount(1);
        }
        items.set(slot, itemStack);
        // The stack object was just stored, so limiting it trims the stored stack itself.
        itemStack.limitSize(getMaxStackSize(itemStack));
        setChanged();
        updatePreviewAfterPatternChange(slot);
    }

    private void updatePreviewAfterPatternChange(int slot) {
        if (slot >= PATTERN_SLOT_START
                && slot < PATTERN_SLOT_START + PATTERN_SLOT_COUNT
                && level instanceof ServerLevel serverLevel) {
            refreshRecordPreview(serverLevel);
        }
    }

    /**
     * Governs insertion through the Container interface. Only library slots (while unlocked, and
     * only blueprints holding a recipe) and the plugin slot (only a synthesis plugin) accept
     * items.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == BLUEPRINT_RECORD_SLOT) {
            return false;
        }
        if (slot == RECORD_OUTPUT_SLOT) {
            return false;
        }
        if (slot >= PATTERN_SLOT_START && slot < PATTERN_SLOT_START + PATTERN_SLOT_COUNT) {
            return false;
        }
        if (isBlueprintLibrarySlot(slot)) {
            return !blueprintLocked && ProcessingBlueprintItem.hasRecipe(stack);
        }
        if (slot == SYNTHESIS_PLUGIN_SLOT) {
            return stack.getItem() == ModItems.SYNTHESIS_PLUGIN.get();
        }
        return false;
    }

    /**
     * The plugin slot can always be taken from. Legacy, preview, record and pattern slots cannot,
     * and library slots can only while unlocked.
     */
    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        if (slot == SYNTHESIS_PLUGIN_SLOT) {
            return true;
        }
        if (isLegacySynthesisSlot(slot)) {
            return false;
        }
        return slot != RECORD_OUTPUT_SLOT
                && slot != BLUEPRINT_RECORD_SLOT
                && !(slot >= PATTERN_SLOT_START
                && slot < PATTERN_SLOT_START + PATTERN_SLOT_COUNT)
                && (!isBlueprintLibrarySlot(slot) || !blueprintLocked);
    }

    private static boolean isBlueprintLibrarySlot(int slot) {
        return slot >= BLUEPRINT_LIBRARY_SLOT_START
                && slot < BLUEPRINT_LIBRARY_SLOT_START + BLUEPRINT_LIBRARY_SLOT_COUNT;
    }

    private static boolean isLegacySynthesisSlot(int slot) {
        return slot >= LEGACY_SYNTHESIS_SLOT_START
                && slot < LEGACY_SYNTHESIS_SLOT_END;
    }

    /**
     * Uses the standard block-entity distance check rather than the structure-bounds check in
     * menuStillValid.
     */
    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /**
     * Clears the queue along with the items, so every queued order is lost.
     */
    @Override
    public void clearContent() {
        items.clear();
        Arrays.fill(queueRecipes, null);
        Arrays.fill(queueCounts, 0);
        setChanged();
    }

    /**
     * The preview slot is emptied and then refilled by the first refresh. Negative energy is
     * clamped to 0, and the queue and modes are loaded after the flags.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        items.set(RECORD_OUTPUT_SLOT, ItemStack.EMPTY);
        etgTenths = Math.max(0, input.getIntOr(TAG_ETG_TENTHS, 0));
        structureComplete = input.getBooleanOr(TAG_STRUCTURE_COMPLETE, false);
        maintainStock = input.getBooleanOr(TAG_MAINTAIN_STOCK, false);
        blueprintLocked = input.getBooleanOr(TAG_BLUEPRINT_LOCKED, false);
        running = input.getBooleanOr(TAG_RUNNING, false);
        productionClock.restore(
                input.getIntOr(TAG_ORDINARY_PRODUCTION_WORK, 0),
                input.getIntOr(TAG_MAINTAIN_PRODUCTION_WORK, 0)
        );
        loadQueue(input);
        loadContainerModes(input);
    }

    /**
     * Topology, endpoints, work status and per-tick counters are not saved. They are rebuilt by
     * the first refresh and production tick after loading.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt(TAG_ETG_TENTHS, etgTenths);
        output.putBoolean(TAG_STRUCTURE_COMPLETE, structureComplete);
        output.putBoolean(TAG_MAINTAIN_STOCK, maintainStock);
        output.putBoolean(TAG_BLUEPRINT_LOCKED, blueprintLocked);
        output.putBoolean(TAG_RUNNING, running);
        output.putInt(
                TAG_ORDINARY_PRODUCTION_WORK,
                productionClock.progress(
                        ComprehensiveStationProductionClock.Channel.ORDINARY_ORDER
                )
        );
        output.putInt(
                TAG_MAINTAIN_PRODUCTION_WORK,
                productionClock.progress(
                        ComprehensiveStationProductionClock.Channel.MAINTAIN_STOCK
                )
        );
        saveQueue(output);
        saveContainerModes(output);
    }

    /**
     * Clears both arrays first so rows absent from the save do not keep old values. It compacts
     * afterwards so the rows are packed again.
     */
    private void loadQueue(ValueInput input) {
        Arrays.fill(queueRecipes, null);
        Arrays.fill(queueCounts, 0);
        for (ComprehensiveStationQueueCodec.Entry entry
                : ComprehensiveStationQueueCodec.read(input, TAG_QUEUE, QUEUE_SIZE)) {
            queueRecipes[entry.index()] = entry.recipe();
            queueCounts[entry.index()] = entry.count();
        }
        compactQueue();
    }

    /**
     * Each occupied row is written with its index, count and recipe.
     */
    private void saveQueue(ValueOutput output) {
        List<ComprehensiveStationQueueCodec.Entry> entries = new ArrayList<>();
        for (int index = 0; index < QUEUE_SIZE; index++) {
            if (queueRecipes[index] != null && queueCounts[index] > 0) {
                entries.add(new ComprehensiveStationQueueCodec.Entry(
                        index,
                        queueCounts[index],
                        queueRecipes[index]
                ));
            }
        }
        ComprehensiveStationQueueCodec.write(output, TAG_QUEUE, entries);
    }

    /**
     * Clears saved modes and retention, then returns with none loaded if the schema is negative or
     * newer than this code knows. At most 192 rows are read. Rows missing any key or holding a
     * mode outside 1 to 3 are skipped, and for a repeated position the first row wins.
     */
    private void loadContainerModes(ValueInput input) {
        savedContainerModes.clear();
        endpointRetention.clear();
        int schema = input.getIntOr(TAG_CONTAINER_MODES_SCHEMA, 0);
        if (schema < 0 || schema > CONTAINER_MODES_SCHEMA) {
            return;
        }
        int inspected = 0;
        for (ValueInput modeInput : input.childrenListOrEmpty(TAG_CONTAINER_MODES)) {
            if (inspected++ >= MAX_CONTAINER_MODE_ROWS_TO_SCAN) {
                break;
            }
            if (modeInput.getInt(TAG_CONTAINER_X).isEmpty()
                    || modeInput.getInt(TAG_CONTAINER_Y).isEmpty()
                    || modeInput.getInt(TAG_CONTAINER_Z).isEmpty()
                    || modeInput.getInt(TAG_CONTAINER_MODE).isEmpty()) {
                continue;
            }
            int mode = modeInput.getIntOr(TAG_CONTAINER_MODE, CONTAINER_MODE_DISABLED);
            if (mode <= CONTAINER_MODE_DISABLED || mode > CONTAINER_MODE_BOTH) {
                continue;
            }
            BlockPos pos = new BlockPos(
                    modeInput.getIntOr(TAG_CONTAINER_X, 0),
                    modeInput.getIntOr(TAG_CONTAINER_Y, 0),
                    modeInput.getIntOr(TAG_CONTAINER_Z, 0)
            ).immutable();
            if (!savedContainerModes.containsKey(pos)) {
                rememberContainerMode(pos, mode);
            }
        }
    }

    /**
     * Writes the current schema number followed by the sorted, capped list of configured modes.
     */
    private void saveContainerModes(ValueOutput output) {
        output.putInt(TAG_CONTAINER_MODES_SCHEMA, CONTAINER_MODES_SCHEMA);
        ValueOutput.ValueOutputList list = output.childrenList(TAG_CONTAINER_MODES);
        configuredContainerModesForProjection().forEach(entry -> {
            ValueOutput modeOutput = list.addChild();
            modeOutput.putInt(TAG_CONTAINER_X, entry.pos().getX());
            modeOutput.putInt(TAG_CONTAINER_Y, entry.pos().getY());
            modeOutput.putInt(TAG_CONTAINER_Z, entry.pos().getZ());
            modeOutput.putInt(TAG_CONTAINER_MODE, entry.mode());
        });
    }

    /**
     * Values outside 0 to 3 become DISABLED.
     */
    private static int normalizeContainerMode(int mode) {
        return mode >= CONTAINER_MODE_DISABLED && mode <= CONTAINER_MODE_BOTH
                ? mode
                : CONTAINER_MODE_DISABLED;
    }

    private void rememberContainerMode(BlockPos pos, int mode) {
        BlockPos immutable = Objects.requireNonNull(pos, "pos").immutable();
        // An explicit configuration resets any pending expiry for this position.
        endpointRetention.forget(immutable);
        int normalized = normalizeContainerMode(mode);
        if (normalized == CONTAINER_MODE_DISABLED) {
            savedContainerModes.remove(immutable);
            return;
        }
        // An existing key only changes its mode and cannot push the map over the cap.
        if (savedContainerModes.containsKey(immutable)) {
            savedContainerModes.put(immutable, normalized);
            return;
        }
        savedContainerModes.put(immutable, normalized);
        // When a new key takes the map past 96 entries, the greatest position by comparePositions
        // is evicted, which may be the position just added.
        if (savedContainerModes.size() > MAX_SAVED_CONTAINER_MODES) {
            BlockPos last = savedContainerModes.keySet().stream()
                    .max(ComprehensiveStationEndpointCatalog::comparePositions)
                    .orElseThrow();
            savedContainerModes.remove(last);
        }
    }

    /**
     * An endpoint counts as accessible when at least one slot is visible from its contacted face.
     */
    private static boolean endpointAccessible(
            Container container,
            Direction face
    ) {
        return AutomationInventoryAccess.visibleSlots(container, face).length > 0;
    }

    /**
     * One endpoint as found by a scan. The compact constructor copies filters and identities into
     * unmodifiable lists, so the catalog comparisons see fixed values.
     */
    private record ContainerTarget(
            Container container,
            Direction face,
            BlockPos pos,
            int mode,
            AutomationInventoryEndpoint.Provenance provenance,
            boolean accessible,
            List<StorageKeyFilter> filters,
            boolean modeLocked,
            List<AutomationWorldContainerResolver.Identity> identities
    ) implements ComprehensiveStationEndpointCatalog.LocatedEndpoint {
        private ContainerTarget {
            filters = List.copyOf(filters);
            identities = List.copyOf(identities);
        }
    }

    /**
     * Counts, targets and the probe and truncation figures from one container scan. empty() stands
     * for a scan with no structure.
     */
    private record ContainerScan(
            int linked,
            int input,
            int output,
            List<ContainerTarget> targets,
            int probes,
            boolean discoveryTruncated
    ) {
        static ContainerScan empty() {
            return new ContainerScan(0, 0, 0, List.of(), 0, false);
        }
    }
}
