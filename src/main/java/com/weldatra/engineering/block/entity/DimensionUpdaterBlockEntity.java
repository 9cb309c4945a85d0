/*
 * Runs a machine core that, on the server, draws ETG from neighbouring blocks every tick and runs
 * a full scan every tenth tick. A scan checks for a valid surrounding structure. It then speeds up
 * growth of tagged plants inside it by giving them extra random ticks, paid for in ETG. With the
 * module present it can also till bare ground and harvest ripe crops, pushing their drops into
 * internal output slots or enabled neighbouring containers. Nine filter slots steer all three
 * actions through a whitelist or blacklist. Settings, stored ETG and fractional cost and attempt
 * carry-overs persist across saves, while the per-scan figures are only kept in memory for the
 * menu and status message.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.automation.AutomationContainerSlice;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.automation.DimensionUpdaterOutputTransfer;
import com.weldatra.engineering.etg.AdjacentEtgAccess;
import com.weldatra.engineering.etg.EtgBalance;
import com.weldatra.engineering.etg.EtgBlockEntity;
import com.weldatra.engineering.etg.EtgStorage;
import com.weldatra.engineering.machine.DimensionUpdaterGrowthBudget;
import com.weldatra.engineering.machine.DimensionUpdaterStructure;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;
import com.weldatra.engineering.registry.ModBlockEntities;
import com.weldatra.engineering.registry.ModBlockTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DimensionUpdaterBlockEntity extends BlockEntity implements Container, MenuProvider, EtgBlockEntity {
    private static final String TAG_ETG = "Etg";
    private static final String TAG_STRUCTURE_COMPLETE = "StructureComplete";
    private static final String TAG_GROWTH_MULTIPLIER = "GrowthMultiplier";
    private static final String TAG_AUTO_TILL = "AutoTill";
    private static final String TAG_AUTO_HARVEST = "AutoHarvest";
    private static final String TAG_GROWTH_COST_DEBT = "GrowthCostDebt";
    private static final String TAG_GROWTH_ATTEMPT_REMAINDER = "GrowthAttemptRemainder";
    private static final String TAG_FILTER_MODE = "FilterMode";
    private static final String TAG_CONTAINER_OUTPUT_MASK = "ContainerOutputMask";
    /**
     * Allowed growth multipliers; cycleGrowthMultiplier uses a binary search and
     * normalizeGrowthMultiplier picks the first entry at or above a value, so both need this array
     * sorted ascending.
     */
    private static final int[] GROWTH_MULTIPLIERS = EtgBalance.DIMENSION_UPDATER_GROWTH_MULTIPLIERS;
    /**
     * Growth costs are summed in units of 1/200 ETG, so a scan of half a second can charge tenths
     * of ETG per block-second in whole numbers.
     */
    private static final int TENTH_ETG_DENOMINATOR = 200;
    private static final int VANILLA_BASELINE_RANDOM_TICK_SPEED = 3;
    public static final int FILTER_MODE_OFF = 0;
    public static final int FILTER_MODE_WHITELIST = 1;
    public static final int FILTER_MODE_BLACKLIST = 2;
    /**
     * Neighbours of the core within its 3x3x3 cube, core excluded; each one owns one bit in the
     * presence and output masks.
     */
    public static final int ADJACENT_CONTAINER_COUNT = 26;
    /**
     * Slots 0 to 17 are the output buffer and slots 18 to 26 hold filter items, all in the one
     * items list.
     */
    private static final int OUTPUT_SLOT_COUNT = 18;
    private static final int FILTER_SLOT_COUNT = 9;
    private static final int FILTER_SLOT_START = OUTPUT_SLOT_COUNT;
    /**
     * Low 26 bits set, one per neighbour; used as the default "all outputs on" value and to trim
     * loaded masks.
     */
    private static final int ALL_CONTAINER_OUTPUTS_MASK = (1 << ADJACENT_CONTAINER_COUNT) - 1;

    private final NonNullList<ItemStack> items = NonNullList.withSize(OUTPUT_SLOT_COUNT + FILTER_SLOT_COUNT, ItemStack.EMPTY);
    private final EtgStorage etg = new EtgStorage(100000);

    private boolean structureComplete;
    private boolean agricultureModulePresent;
    private boolean autoTill;
    private boolean autoHarvest;
    private int growthMultiplier = 1;
    private int filterMode;
    /**
     * Bit i enables output to neighbour i as numbered by adjacentContainerIndex; a container must
     * also be present for output to go there.
     */
    private int containerOutputMask = ALL_CONTAINER_OUTPUTS_MASK;
    /**
     * Bit i is set when neighbour i held a Container at the last scan; this mask is not saved and
     * is rebuilt every scan.
     */
    private int containerPresenceMask;
    /**
     * Leftover growth cost below one whole ETG, in 1/200 units, kept in the range 0 to 199.
     */
    private int growthCostDebt;
    /**
     * Carry-over owned by DimensionUpdaterGrowthBudget between scans; it is only stored here and
     * saved.
     */
    private int growthAttemptRemainder;

    /**
     * Counts ticks since the last full scan; a scan runs when it reaches 10 and it is then reset.
     */
    private int scanTicks;
    /**
     * Snapshot of stored ETG for storedEtg(), refreshed every tick and again after a scan spends
     * ETG.
     */
    private int lastStoredEtg;
    /**
     * Figures from the most recent scan; the per-action counts are reset at each scan start and
     * keep their values between scans.
     */
    private int lastAreaBlocks;
    private int lastBoundaryBlocks;
    private int lastAccelerated;
    private int lastTilled;
    private int lastHarvested;
    private int lastOutputItems;
    private int linkedContainers;
    private int outputContainers;

    public DimensionUpdaterBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.DIMENSION_UPDATER.get(), worldPosition, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.etg_engineering.dimension_updater");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new DimensionUpdaterMenu(containerId, inventory, this, worldPosition);
    }

    @Override
    public EtgStorage etg() {
        return etg;
    }

    /**
     * Shared ticker entry; the client side does nothing, so every change to state happens on the
     * server.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, DimensionUpdaterBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.tickServer((ServerLevel) level, pos);
    }

    /**
     * ETG is pulled and the snapshot refreshed on every tick, while the costly structure scan runs
     * once per 10 ticks. wasComplete is read before updateStructure so the completion particles
     * fire only on the scan where the structure first becomes complete. Growth is skipped at
     * multiplier 1, and tilling and harvesting need the module plus their toggle. When no
     * structure is found, the stored figures drop to zero and the module flag to false.
     */
    private void tickServer(ServerLevel level, BlockPos pos) {
        pullEtgFromAdjacent(level, pos);
        refreshStoredEtg();
        // Example: starting at 0, ticks 1 to 9 return here and the tenth tick runs the scan and
        // resets the counter.
        scanTicks++;
        if (scanTicks < 10) {
            return;
        }
        scanTicks = 0;
        boolean wasComplete = structureComplete;
        lastAccelerated = 0;
        lastTilled = 0;
        lastHarvested = 0;
        lastOutputItems = 0;
        // Container presence is refreshed before the structure work so harvest output in this scan
        // sees current neighbours.
        refreshAdjacentContainers(level, pos);
        DimensionUpdaterStructure.find(level, pos).ifPresentOrElse(result -> {
            updateStructure(true, result.interior().size(), result.boundaryBlocks(), result.agricultureModulePresent());
            if (!wasComplete) {
                emitStructureCompleteParticles(level, pos, result);
            }
            if (growthMultiplier > 1) {
                lastAccelerated = accelerateGrowth(level, result);
            }
            if (agricultureModulePresent) {
                if (autoTill) {
                    lastTilled = tillInterior(level, result);
                }
                if (autoHarvest) {
                    lastHarvested = harvestInterior(level, result);
                }
            }
            // Growth, tilling and harvesting may have spent ETG, so the snapshot is taken again
            // after them.
            refreshStoredEtg();
        }, () -> updateStructure(false, 0, 0, false));
    }

    /**
     * Asks the neighbours for no more than the free space, so receive never overflows capacity; a
     * full store skips the request.
     */
    private void pullEtgFromAdjacent(Level level, BlockPos pos) {
        int accepted = etg.capacity() - etg.stored();
        if (accepted <= 0) {
            return;
        }
        int extracted = AdjacentEtgAccess.extract(level, pos, 1, accepted);
        if (extracted > 0) {
            etg.receive(extracted, false);
            setChanged();
        }
    }

    /**
     * Stores the structure figures and marks the entity dirty only when one of them differs from
     * what is held.
     */
    private void updateStructure(boolean complete, int areaBlocks, int boundaryBlocks, boolean agricultureModulePresent) {
        if (structureComplete == complete
                && lastAreaBlocks == areaBlocks
                && lastBoundaryBlocks == boundaryBlocks
                && this.agricultureModulePresent == agricultureModulePresent) {
            return;
        }
        structureComplete = complete;
        lastAreaBlocks = areaBlocks;
        lastBoundaryBlocks = boundaryBlocks;
        this.agricultureModulePresent = agricultureModulePresent;
        setChanged();
    }

    /**
     * Returns the number of random ticks applied, not the number of blocks that actually changed.
     * Every pass reshuffles the full list and takes its first passSize entries, so within a pass
     * no block is ticked twice. Example: 10 attempts over 4 targets run passes of 4, 4 and 2.
     */
    private int accelerateGrowth(ServerLevel level, DimensionUpdaterStructure.Result result) {
        List<BlockPos> growthTargets = collectGrowthTargets(level, result);
        // Growth is paid once per scan, for every collected target, before any attempt; if the
        // charge fails the whole scan does no growth.
        if (growthTargets.isEmpty() || !chargeGrowthCost(growthTargets.size())) {
            return 0;
        }
        int attempts = growthAttemptsPerScan(growthTargets.size());
        if (attempts <= 0) {
            return 0;
        }

        RandomSource random = level.getRandom();
        int attempted = 0;
        int particlesEmitted = 0;
        // Attempts may exceed the number of targets, so targets are reshuffled and revisited in passes.
        for (int remaining = attempts; remaining > 0; ) {
            Util.shuffle(growthTargets, random);
            int passSize = Math.min(remaining, growthTargets.size());
            for (int index = 0; index < passSize; index++) {
                BlockPos targetPos = growthTargets.get(index);
                // Each target is checked again because earlier ticks in this scan may have changed
                // or removed it.
                if (!level.isLoaded(targetPos)) {
                    continue;
                }
                BlockState targetState = level.getBlockState(targetPos);
                if (!isGrowthTarget(targetState) || !passesFilter(targetState, List.of())) {
                    continue;
                }
                targetState.randomTick(level, targetPos, random);
                attempted++;
                // Particles show only where the random tick changed the block state, with at most
                // 64 bursts per scan.
                if (particlesEmitted < 64
                        && !targetState.equals(level.getBlockState(targetPos))) {
                    emitGrowthParticles(level, targetPos);
                    particlesEmitted++;
                }
            }
            // Skipped targets still use up their share of the attempt budget.
            remaining -= passSize;
        }
        if (attempted > 0) {
            setChanged();
        }
        return attempted;
    }

    /**
     * Looks at seven heights per interior column, from one below to five above, and stores an
     * immutable copy of each target position that passes the tag and filter checks. Filters see no
     * drops here, so only the block's own item can match.
     */
    private List<BlockPos> collectGrowthTargets(ServerLevel level, DimensionUpdaterStructure.Result result) {
        List<BlockPos> targets = new ArrayList<>();
        for (BlockPos column : result.interior()) {
            for (int dy = -1; dy <= 5; dy++) {
                BlockPos targetPos = column.above(dy);
                if (!level.isLoaded(targetPos)) {
                    continue;
                }
                BlockState targetState = level.getBlockState(targetPos);
                if (!isGrowthTarget(targetState) || !passesFilter(targetState, List.of())) {
                    continue;
                }
                targets.add(targetPos.immutable());
            }
        }
        return targets;
    }

    // Growth cost is tracked in fractional units; the remainder below one whole ETG carries over as debt.
    private boolean chargeGrowthCost(int targetBlocks) {
        int rateTenths = growthCostTenthsPerBlockSecond(growthMultiplier);
        if (rateTenths <= 0 || targetBlocks <= 0) {
            return false;
        }
        boolean changed;
        // Brings any saved debt back into 0 to 199 before adding to it.
        int carriedDebt = normalizeGrowthCostDebt(growthCostDebt);
        changed = carriedDebt != growthCostDebt;
        growthCostDebt = carriedDebt;

        // A scan lasts 10 ticks, half a second at Minecraft's 20 ticks per second, so targets
        // times tenths per second times 10 gives the scan's cost in 1/200 ETG; long math keeps
        // large target counts from overflowing.
        long addedDebt = (long) targetBlocks * (long) rateTenths * 10L;
        long totalDebt = (long) growthCostDebt + addedDebt;
        int cost = (int) (totalDebt / TENTH_ETG_DENOMINATOR);
        int remainder = (int) (totalDebt % TENTH_ETG_DENOMINATOR);
        if (cost > 0) {
            if (!etg.hasAtLeast(cost)) {
                if (changed) {
                    setChanged();
                }
                return false;
            }
            etg.extract(cost, false);
            changed = true;
        }
        if (growthCostDebt != remainder) {
            growthCostDebt = remainder;
            changed = true;
        }
        if (changed) {
            setChanged();
        }
        return true;
    }

    /**
     * Passes the target count, multiplier, the 10-tick scan length, the baseline random tick speed
     * and the carried remainder to the budget, then saves the new remainder only when it changed.
     */
    private int growthAttemptsPerScan(int targetBlocks) {
        var allocation = DimensionUpdaterGrowthBudget.accrue(
                targetBlocks,
                growthMultiplier,
                10,
                VANILLA_BASELINE_RANDOM_TICK_SPEED,
                growthAttemptRemainder,
                4096
        );
        if (growthAttemptRemainder != allocation.remainder()) {
            growthAttemptRemainder = allocation.remainder();
            setChanged();
        }
        return allocation.attempts();
    }

    /**
     * Both checks are needed: the block must take random ticks and also be in the mod's
     * growth-target tag.
     */
    private static boolean isGrowthTarget(BlockState state) {
        return state.isRandomlyTicking() && state.is(ModBlockTags.DIMENSION_UPDATER_GROWTH_TARGETS);
    }

    /**
     * Multiplier 1 or lower costs nothing; above that the rate is half the multiplier, rounded
     * down, so 2 gives 1 and 5 gives 2.
     */
    private static int growthCostTenthsPerBlockSecond(int multiplier) {
        if (multiplier <= 1) {
            return 0;
        }
        return multiplier / 2;
    }

    /**
     * Converts the block under each interior column to farmland, at most 32 per scan and 1 ETG
     * each. The ETG check comes after the filter check, so filtered-out columns don't end the
     * loop, while running out of ETG ends it at once.
     */
    private int tillInterior(ServerLevel level, DimensionUpdaterStructure.Result result) {
        int tilled = 0;
        for (BlockPos column : result.interior()) {
            if (tilled >= 32) {
                return tilled;
            }
            BlockPos ground = column.below();
            if (!level.isLoaded(ground)) {
                continue;
            }
            if (!isTillable(level, ground)) {
                continue;
            }
            if (!passesFilter(level.getBlockState(ground), List.of())) {
                continue;
            }
            if (!etg.hasAtLeast(1)) {
                return tilled;
            }
            etg.extract(1, false);
            level.setBlock(ground, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            tilled++;
            setChanged();
        }
        return tilled;
    }

    /**
     * Ground needs air directly above it and must be one of six dirt-like blocks.
     */
    private static boolean isTillable(ServerLevel level, BlockPos ground) {
        if (!level.getBlockState(ground.above()).isAir()) {
            return false;
        }
        BlockState state = level.getBlockState(ground);
        return state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.DIRT_PATH);
    }

    /**
     * Harvests at most 32 ripe blocks per scan over the same seven heights per column used for
     * growth. Drops are computed with no entity and must all be accepted by the output transfer
     * before the block is reset. A full output leaves the crop standing for a later scan. The 1
     * ETG charge comes after the output succeeds, and the earlier hasAtLeast check means that
     * charge is covered.
     */
    private int harvestInterior(ServerLevel level, DimensionUpdaterStructure.Result result) {
        int harvested = 0;
        for (BlockPos column : result.interior()) {
            if (harvested >= 32) {
                return harvested;
            }
            for (int dy = -1; dy <= 5 && harvested < 32; dy++) {
                BlockPos targetPos = column.above(dy);
                if (!level.isLoaded(targetPos)) {
                    continue;
                }
                BlockState targetState = level.getBlockState(targetPos);
                if (!isHarvestable(targetState) || !etg.hasAtLeast(1)) {
                    continue;
                }
                List<ItemStack> drops = Block.getDrops(targetState, level, targetPos, null);
                if (drops.isEmpty() || !passesFilter(targetState, drops) || !storeGeneratedOutput(level, drops)) {
                    continue;
                }
                etg.extract(1, false);
                level.setBlock(targetPos, resetHarvestedState(targetState), Block.UPDATE_ALL);
                emitHarvestParticles(level, targetPos);
                harvested++;
                setChanged();
            }
        }
        return harvested;
    }

    /**
     * Crop blocks use their own maximum-age check; nether wart, cocoa and sweet berry bushes must
     * have an integer "age" property at its highest value; any other block is not harvested.
     */
    private static boolean isHarvestable(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (!(state.is(Blocks.NETHER_WART) || state.is(Blocks.COCOA) || state.is(Blocks.SWEET_BERRY_BUSH))) {
            return false;
        }
        IntegerProperty age = ageProperty(state);
        return age != null && state.getValue(age) >= maxAge(age);
    }

    /**
     * Crop blocks go back to age 0 and other blocks to their lowest age value; a block with no
     * "age" property becomes air.
     */
    private static BlockState resetHarvestedState(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) {
            return crop.getStateForAge(0);
        }
        IntegerProperty age = ageProperty(state);
        return age == null ? Blocks.AIR.defaultBlockState() : state.setValue(age, minAge(age));
    }

    /**
     * Finds the property by name and type, returning null when the block has no integer property
     * called "age".
     */
    private static IntegerProperty ageProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if ("age".equals(property.getName()) && property instanceof IntegerProperty integerProperty) {
                return integerProperty;
            }
        }
        return null;
    }

    /**
     * Reads the bounds from the property's possible values; an empty value set gives 0.
     */
    private static int minAge(IntegerProperty property) {
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0);
    }

    private static int maxAge(IntegerProperty property) {
        return property.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    /**
     * Returns true only when the batch transfer commits, and counts moved items toward this scan's
     * total. On any other status it returns false, and harvestInterior then leaves the block in
     * place.
     */
    public boolean storeGeneratedOutput(ServerLevel level, List<ItemStack> generatedDrops) {
        List<AutomationInventoryEndpoint.Resolved> destinations = outputDestinations(level);
        DimensionUpdaterOutputTransfer.BatchResult result = DimensionUpdaterOutputTransfer.exportAll(destinations, generatedDrops);
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            return false;
        }
        lastOutputItems += result.movedCount();
        return true;
    }

    /**
     * The machine's own 18 output slots always come first in the list. Neighbours are added in
     * index order if the last scan saw them, their output bit is set, their chunk is loaded and
     * they still hold a Container now, each tagged with the face touching the core.
     */
    private List<AutomationInventoryEndpoint.Resolved> outputDestinations(ServerLevel level) {
        List<AutomationInventoryEndpoint.Resolved> destinations = new ArrayList<>();
        destinations.add(new AutomationInventoryEndpoint.Resolved(
                new AutomationContainerSlice(this, 0, OUTPUT_SLOT_COUNT),
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        ));
        for (int index = 0; index < ADJACENT_CONTAINER_COUNT; index++) {
            if (!adjacentContainerPresent(index) || !adjacentContainerOutputEnabled(index)) {
                continue;
            }
            int dx = adjacentContainerDx(index);
            int dy = adjacentContainerDy(index);
            int dz = adjacentContainerDz(index);
            BlockPos containerPos = worldPosition.offset(dx, dy, dz);
            if (!level.isLoaded(containerPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(containerPos);
            if (blockEntity instanceof Container container) {
                destinations.add(new AutomationInventoryEndpoint.Resolved(
                        container,
                        DimensionUpdaterOutputTransfer.contactedFace(dx, dy, dz),
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ));
            }
        }
        return destinations;
    }

    /**
     * Rebuilds the presence mask and both counts from the 26 neighbours, dirtying the entity only
     * if something changed. Example: containers only at indexes 0 and 4 give mask 17 and count 2.
     */
    private void refreshAdjacentContainers(ServerLevel level, BlockPos pos) {
        int count = 0;
        int enabled = 0;
        int presentMask = 0;
        for (int index = 0; index < ADJACENT_CONTAINER_COUNT; index++) {
            BlockPos containerPos = pos.offset(
                    adjacentContainerDx(index),
                    adjacentContainerDy(index),
                    adjacentContainerDz(index)
            );
            if (level.isLoaded(containerPos) && level.getBlockEntity(containerPos) instanceof Container) {
                presentMask |= 1 << index;
                count++;
                if (adjacentContainerOutputEnabled(index)) {
                    enabled++;
                }
            }
        }
        if (containerPresenceMask == presentMask && linkedContainers == count && outputContainers == enabled) {
            return;
        }
        containerPresenceMask = presentMask;
        linkedContainers = count;
        outputContainers = enabled;
        setChanged();
    }

    private void refreshStoredEtg() {
        lastStoredEtg = etg.stored();
    }

    /**
     * Sends 96 sparks over the core, then end-rod puffs at about one interior column in three,
     * stopping after 48 puffs.
     */
    private static void emitStructureCompleteParticles(ServerLevel level, BlockPos corePos, DimensionUpdaterStructure.Result result) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                corePos.getX() + 0.5D,
                corePos.getY() + 1.0D,
                corePos.getZ() + 0.5D,
                96,
                1.4D,
                0.45D,
                1.4D,
                0.08D);
        int emitted = 0;
        for (BlockPos interior : result.interior()) {
            if (emitted >= 48) {
                return;
            }
            if (level.getRandom().nextInt(3) != 0) {
                continue;
            }
            level.sendParticles(ParticleTypes.END_ROD,
                    interior.getX() + 0.5D,
                    interior.getY() + 0.25D,
                    interior.getZ() + 0.5D,
                    4,
                    0.2D,
                    0.05D,
                    0.2D,
                    0.01D);
            emitted++;
        }
    }

    private static void emitGrowthParticles(ServerLevel level, BlockPos targetPos) {
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                targetPos.getX() + 0.5D,
                targetPos.getY() + 0.5D,
                targetPos.getZ() + 0.5D,
                2,
                0.28D,
                0.28D,
                0.28D,
                0.02D);
    }

    private static void emitHarvestParticles(ServerLevel level, BlockPos targetPos) {
        level.sendParticles(ParticleTypes.COMPOSTER,
                targetPos.getX() + 0.5D,
                targetPos.getY() + 0.5D,
                targetPos.getZ() + 0.5D,
                4,
                0.25D,
                0.25D,
                0.25D,
                0.02D);
    }

    /**
     * With filtering off everything passes. With no filter items set, whitelist mode rejects
     * everything and blacklist mode accepts everything. Otherwise whitelist needs a match in some
     * filter slot and blacklist needs no match.
     */
    private boolean passesFilter(BlockState state, List<ItemStack> drops) {
        if (filterMode == FILTER_MODE_OFF) {
            return true;
        }
        boolean hasFilter = false;
        boolean matched = false;
        for (int slot = FILTER_SLOT_START; slot < items.size(); slot++) {
            ItemStack filter = items.get(slot);
            if (filter.isEmpty()) {
                continue;
            }
            hasFilter = true;
            if (matchesFilter(filter, state, drops)) {
                matched = true;
                break;
            }
        }
        if (!hasFilter) {
            return filterMode != FILTER_MODE_WHITELIST;
        }
        return filterMode == FILTER_MODE_WHITELIST ? matched : !matched;
    }

    /**
     * A filter matches when it is the same item with the same components as either the block's
     * default item or any non-empty drop; blocks with no item form skip the first test.
     */
    private static boolean matchesFilter(ItemStack filter, BlockState state, List<ItemStack> drops) {
        ItemStack blockStack = state.getBlock().asItem().getDefaultInstance();
        if (!blockStack.isEmpty() && ItemStack.isSameItemSameComponents(filter, blockStack)) {
            return true;
        }
        for (ItemStack drop : drops) {
            if (!drop.isEmpty() && ItemStack.isSameItemSameComponents(filter, drop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports live stored ETG and capacity, not the per-tick snapshot, along with the last scan's
     * area, boundary and growth counts.
     */
    public Component statusMessage() {
        return Component.translatable("message.etg_engineering.dimension_updater.status",
                structureComplete ? Component.translatable("screen.etg_engineering.matter_updater.complete")
                        : Component.translatable("screen.etg_engineering.matter_updater.incomplete"),
                etg.stored(),
                etg.capacity(),
                lastAreaBlocks,
                lastBoundaryBlocks,
                lastAccelerated);
    }

    /**
     * Steps to the next allowed multiplier and wraps from the last back to the first; a value not
     * in the array starts again at the first.
     */
    public void cycleGrowthMultiplier() {
        int index = Arrays.binarySearch(GROWTH_MULTIPLIERS, growthMultiplier);
        int nextIndex = index < 0 ? 0 : (index + 1) % GROWTH_MULTIPLIERS.length;
        growthMultiplier = GROWTH_MULTIPLIERS[nextIndex];
        setChanged();
    }

    /**
     * Rounds the request up to the nearest allowed multiplier, and values above the largest become
     * the largest.
     */
    public void setGrowthMultiplier(int growthMultiplier) {
        this.growthMultiplier = normalizeGrowthMultiplier(growthMultiplier);
        setChanged();
    }

    /**
     * Cycles off, whitelist, blacklist, then back to off.
     */
    public void cycleFilterMode() {
        filterMode = (filterMode + 1) % 3;
        setChanged();
    }

    public void toggleAutoTill() {
        autoTill = !autoTill;
        setChanged();
    }

    public void toggleAutoHarvest() {
        autoHarvest = !autoHarvest;
        setChanged();
    }

    /**
     * Indexes outside 0 to 25 are ignored; XOR flips only this neighbour's output bit.
     */
    public void toggleAdjacentContainerOutput(int index) {
        if (index < 0 || index >= ADJACENT_CONTAINER_COUNT) {
            return;
        }
        containerOutputMask ^= 1 << index;
        setChanged();
    }

    public boolean structureComplete() {
        return structureComplete;
    }

    public boolean agricultureModulePresent() {
        return agricultureModulePresent;
    }

    public int growthMultiplier() {
        return growthMultiplier;
    }

    public boolean autoTill() {
        return autoTill;
    }

    public boolean autoHarvest() {
        return autoHarvest;
    }

    public int filterMode() {
        return filterMode;
    }

    /**
     * Returns the snapshot refreshed each tick, not a live read of the store.
     */
    public int storedEtg() {
        return lastStoredEtg;
    }

    public int areaBlocks() {
        return lastAreaBlocks;
    }

    public int boundaryBlocks() {
        return lastBoundaryBlocks;
    }

    public int linkedContainers() {
        return linkedContainers;
    }

    public int outputContainers() {
        return outputContainers;
    }

    /**
     * Reflects the last scan, so it may lag the world by up to 10 ticks.
     */
    public boolean adjacentContainerPresent(int index) {
        return index >= 0 && index < ADJACENT_CONTAINER_COUNT && (containerPresenceMask & (1 << index)) != 0;
    }

    public boolean adjacentContainerOutputEnabled(int index) {
        return index >= 0 && index < ADJACENT_CONTAINER_COUNT && (containerOutputMask & (1 << index)) != 0;
    }

    /**
     * Starts from every output enabled, then applies each entry in order; offsets that are not one
     * of the 26 neighbours are skipped, and a later entry for the same neighbour overrides an
     * earlier one.
     */
    public void applyProjectionOutputConfiguration(List<AdjacentContainerOutputConfig> outputConfigs) {
        containerOutputMask = ALL_CONTAINER_OUTPUTS_MASK;
        for (AdjacentContainerOutputConfig outputConfig : outputConfigs) {
            int index = adjacentContainerIndex(outputConfig.dx(), outputConfig.dy(), outputConfig.dz());
            if (index < 0) {
                continue;
            }
            if (outputConfig.outputEnabled()) {
                containerOutputMask |= 1 << index;
            } else {
                containerOutputMask &= ~(1 << index);
            }
        }
        setChanged();
    }

    public int lastAccelerated() {
        return lastAccelerated;
    }

    public int lastTilled() {
        return lastTilled;
    }

    public int lastHarvested() {
        return lastHarvested;
    }

    public int lastOutputItems() {
        return lastOutputItems;
    }

    /**
     * Returns the first allowed multiplier at or above the value, so zero or negative input
     * becomes the first entry.
     */
    private static int normalizeGrowthMultiplier(int value) {
        for (int multiplier : GROWTH_MULTIPLIERS) {
            if (value <= multiplier) {
                return multiplier;
            }
        }
        return GROWTH_MULTIPLIERS[GROWTH_MULTIPLIERS.length - 1];
    }

    /**
     * floorMod keeps the result in 0 to 199 even for negative input: -50 becomes 150 and 450
     * becomes 50.
     */
    private static int normalizeGrowthCostDebt(int value) {
        return Math.floorMod(value, TENTH_ETG_DENOMINATOR);
    }

    public static int adjacentContainerDx(int index) {
        return adjacentContainerOffset(index, 0);
    }

    public static int adjacentContainerDy(int index) {
        return adjacentContainerOffset(index, 1);
    }

    public static int adjacentContainerDz(int index) {
        return adjacentContainerOffset(index, 2);
    }

    // Indexes the 26 neighbours of the 3x3x3 cube around the core, skipping the core itself.
    public static int adjacentContainerIndex(int dx, int dy, int dz) {
        int current = 0;
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    if (x == dx && y == dy && z == dz) {
                        return current;
                    }
                    current++;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the same order as adjacentContainerIndex, so the two are inverses for indexes 0 to 25.
     * Axis 0 gives x, axis 1 gives y and any other axis gives z. An index out of range yields 0 on
     * every axis, which points at the core itself.
     */
    private static int adjacentContainerOffset(int index, int axis) {
        int current = 0;
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    if (current == index) {
                        return switch (axis) {
                            case 0 -> x;
                            case 1 -> y;
                            default -> z;
                        };
                    }
                    current++;
                }
            }
        }
        return 0;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Contents are dropped before the superclass removal steps run.
        dropContents(pos);
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Drops all 27 slots, filter items included, and only on the server; the list is then cleared
     * so the dropped stacks no longer sit in the slots.
     */
    private void dropContents(BlockPos pos) {
        if (level == null || level.isClientSide()) {
            return;
        }
        Containers.dropContents(level, pos, items);
        clearContent();
    }

    @Override
    public int getContainerSize() {
        // The size covers both output and filter slots, so automation and menus can reach filter
        // slots through this interface.
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this does not mark the entity dirty.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        items.set(slot, itemStack);
        // The stack is trimmed after it is stored, and because the list holds the same object the
        // stored stack is trimmed too.
        itemStack.limitSize(getMaxStackSize(itemStack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Slots are cleared first so slots missing from the save end up empty.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // Emptying the store before receive makes the saved amount replace the current charge
        // instead of adding to it.
        etg.extract(etg.capacity(), false);
        etg.receive(input.getIntOr(TAG_ETG, 0), false);
        structureComplete = input.getBooleanOr(TAG_STRUCTURE_COMPLETE, false);
        growthMultiplier = normalizeGrowthMultiplier(input.getIntOr(TAG_GROWTH_MULTIPLIER, 1));
        autoTill = input.getBooleanOr(TAG_AUTO_TILL, false);
        autoHarvest = input.getBooleanOr(TAG_AUTO_HARVEST, false);
        // Every loaded setting is brought back into range: multiplier to an allowed value, filter
        // mode to 0 to 2, the mask to 26 bits, debt to 0 to 199, and the attempt remainder through
        // the budget's own rule. Module presence and area figures are not saved and are set again
        // by the next scan.
        filterMode = normalizeFilterMode(input.getIntOr(TAG_FILTER_MODE, FILTER_MODE_OFF));
        containerOutputMask = input.getIntOr(TAG_CONTAINER_OUTPUT_MASK, ALL_CONTAINER_OUTPUTS_MASK)
                & ALL_CONTAINER_OUTPUTS_MASK;
        growthCostDebt = normalizeGrowthCostDebt(input.getIntOr(TAG_GROWTH_COST_DEBT, 0));
        growthAttemptRemainder = DimensionUpdaterGrowthBudget.normalizeRemainder(input.getIntOr(TAG_GROWTH_ATTEMPT_REMAINDER, 0));
        refreshStoredEtg();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Writes under the same keys loadAdditional reads; per-scan counts and the presence mask
        // are not written.
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt(TAG_ETG, etg.stored());
        output.putBoolean(TAG_STRUCTURE_COMPLETE, structureComplete);
        output.putInt(TAG_GROWTH_MULTIPLIER, growthMultiplier);
        output.putBoolean(TAG_AUTO_TILL, autoTill);
        output.putBoolean(TAG_AUTO_HARVEST, autoHarvest);
        output.putInt(TAG_FILTER_MODE, filterMode);
        output.putInt(TAG_CONTAINER_OUTPUT_MASK, containerOutputMask);
        output.putInt(TAG_GROWTH_COST_DEBT, growthCostDebt);
        output.putInt(TAG_GROWTH_ATTEMPT_REMAINDER, growthAttemptRemainder);
    }

    private static int normalizeFilterMode(int value) {
        // Unknown modes fall back to off.
        return value >= 0 && value <= 2 ? value : 0;
    }

    /**
     * One neighbour offset and whether output there should be on, as consumed by
     * applyProjectionOutputConfiguration.
     */
    public record AdjacentContainerOutputConfig(int dx, int dy, int dz, boolean outputEnabled) {}
}
