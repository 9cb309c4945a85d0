package com.weldatra.engineering.gametest;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationQueueCodec;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AutomationGameTests {

    // Exposes duplicate and out-of-range slot indices on its top face.
    private static final class MalformedFaceContainer extends SimpleContainer implements WorldlyContainer {
        private MalformedFaceContainer() {
            super(3);
        }

        @Override
        public int[] getSlotsForFace(Direction direction) {
            return direction == Direction.UP ? new int[]{1, 1, -1, 2, 99} : new int[0];
        }

        @Override
        public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }

        @Override
        public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
            return true;
        }
    }

    private static void legacyStationRoundTripPreservesInventoryAndUnverifiedQueue(GameTestHelper helper) {
        int librarySlot = 27;
        ItemStack protectedBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        protectedBlueprint.set(DataComponents.CUSTOM_NAME, Component.literal("old-world-blueprint"));
        BlockPos legacyModePos = new BlockPos(31, 5, -12);

        ComprehensiveStationBlockEntity seed = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        seed.setItem(librarySlot, protectedBlueprint.copy());
        seed.setContainerModeForPosition(legacyModePos, 1);
        CompoundTag legacy = seed.saveCustomOnly(helper.getLevel().registryAccess());
        legacy.remove("ContainerModesSchema");

        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugarHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, sugarInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        ListTag queue = new ListTag();
        CompoundTag legacyRow = new CompoundTag();
        legacyRow.putInt("Index", 0);
        legacyRow.putInt("Count", 4);
        legacyRow.putString("ComprehensiveStationRecipe", sugarHolder.id().identifier().toString());
        legacyRow.putString("OutputItem", BuiltInRegistries.ITEM.getKey(Items.SUGAR).toString());
        legacyRow.putInt("OutputCount", 1);
        ListTag ingredients = new ListTag();
        CompoundTag ingredient = new CompoundTag();
        ingredient.putString("Item", BuiltInRegistries.ITEM.getKey(Items.SUGAR_CANE).toString());
        ingredient.putInt("Count", 1);
        ingredients.add(ingredient);
        legacyRow.put("Ingredients", ingredients);
        queue.add(legacyRow);
        legacy.put("Queue", queue);

        ComprehensiveStationBlockEntity firstLoad = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        firstLoad.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                legacy
        ));

        CompoundTag migratedSave = firstLoad.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity secondLoad = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        secondLoad.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                migratedSave
        ));

        boolean modeSurvived = secondLoad.configuredContainerModesForProjection().stream()
                .anyMatch(mode -> mode.pos().equals(legacyModePos) && mode.mode() == 1);
        int savedQueueSchema = migratedSave.getListOrEmpty("Queue").isEmpty()
                ? -1
                : migratedSave.getListOrEmpty("Queue").getCompoundOrEmpty(0).getIntOr("QueueSchema", -1);
        if (ItemStack.matches(protectedBlueprint, firstLoad.getItem(librarySlot))
                && ItemStack.matches(protectedBlueprint, secondLoad.getItem(librarySlot))
                && secondLoad.queueCount(0) == 4
                && secondLoad.queueOutputItemId(0) == BuiltInRegistries.ITEM.getId(Items.SUGAR)
                && modeSurvived
                && migratedSave.getIntOr("ContainerModesSchema", -1) == 1
                && savedQueueSchema == 1) {
            helper.succeed();
        } else {
            helper.fail("Legacy station did not survive a migration save cycle: firstItem="
                    + firstLoad.getItem(librarySlot)
                    + ", secondItem=" + secondLoad.getItem(librarySlot)
                    + ", queue=" + secondLoad.queueCount(0)
                    + ", queueSchema=" + savedQueueSchema
                    + ", mode=" + modeSurvived);
        }
    }

    private static void processingQueuePersistenceIsBoundedOnReadAndWrite(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ComprehensiveStationRecipe recipe = ComprehensiveStationRecipe.snapshot(
                "minecraft:oak_planks",
                pattern,
                new ItemStack(Items.OAK_PLANKS, 4)
        );

        List<ComprehensiveStationQueueCodec.Entry> oversizedEntries = new ArrayList<>();
        for (int index = 0; index < 288; index++) {
            oversizedEntries.add(new ComprehensiveStationQueueCodec.Entry(index, 1, recipe));
        }

        TagValueOutput written = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ComprehensiveStationQueueCodec.write(written, "Queue", oversizedEntries);
        int writtenRows = written.buildResult().getListOrEmpty("Queue").size();

        TagValueOutput malformed = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        ValueOutput.ValueOutputList rows = malformed.childrenList("Queue");
        for (int index = 0; index < 544; index++) {
            ValueOutput row = rows.addChild();
            row.putInt("Index", -1);
            row.putInt("Count", 1);
        }
        ComprehensiveStationQueueCodec.ReadResult read = ComprehensiveStationQueueCodec.readWithStats(
                TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY, malformed.buildResult()),
                "Queue",
                256
        );

        if (writtenRows == 256
                && read.inspectedRows() == 512
                && read.truncated()
                && read.entries().isEmpty()) {
            helper.succeed();
        } else {
            helper.fail("Queue persistence limits were not symmetric and bounded: written=" + writtenRows
                    + ", inspected=" + read.inspectedRows()
                    + ", truncated=" + read.truncated());
        }
    }

    private static void stationQueueRuntimeCapacityMatchesPersistence(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(8, 2, 8);
        placeCompleteComprehensiveStation(helper, stationPos, Direction.NORTH);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos,
                ComprehensiveStationBlockEntity.class
        );
        tickComprehensiveStation(helper, station, stationPos);

        CraftingInput sugarInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        RecipeHolder<CraftingRecipe> sugarHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, sugarInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.SUGAR_CANE));
        ItemStack blueprint = new ItemStack(
                ModItems.PROCESSING_BLUEPRINT.get()
        );
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                sugarHolder.id().identifier().toString(),
                pattern,
                sugarHolder.value().assemble(sugarInput)
        ));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.toggleBlueprintLock();

        int runtimeCapacity = station.queueCapacity();
        ComprehensiveStationBlockEntity.BlueprintQueueResult fill =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, runtimeCapacity);
        ComprehensiveStationBlockEntity.BlueprintQueueResult overflow =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        BlockPos removedStorage = ComprehensiveStationStructure.interiorPositions(stationPos, Direction.NORTH).stream()
                .filter(pos -> helper.getBlockState(pos).is(ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Station capacity fixture had no storage matrix"));
        helper.setBlock(removedStorage, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        station.invalidateTopology();
        ComprehensiveStationBlockEntity.BlueprintQueueResult immediateAdmissionAfterRemoval =
                station.addQueueFromBlueprintSlotWithResult(librarySlot, 1, 1);
        tickComprehensiveStationOnce(helper, station, stationPos);
        int reducedCapacity = station.queueCapacity();
        CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity loaded = new ComprehensiveStationBlockEntity(
                BlockPos.ZERO,
                ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
        );
        loaded.loadCustomOnly(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                saved
        ));
        int restoredRows = 0;
        for (int index = 0; index < 256; index++) {
            if (loaded.queueCount(index) == 1) {
                restoredRows++;
            }
        }

        if (runtimeCapacity == 32
                && fill == ComprehensiveStationBlockEntity.BlueprintQueueResult.ADDED
                && overflow == ComprehensiveStationBlockEntity.BlueprintQueueResult.QUEUE_FULL
                && overflow.messageKey().endsWith(".queue_full")
                && immediateAdmissionAfterRemoval
                        == ComprehensiveStationBlockEntity.BlueprintQueueResult.INSUFFICIENT_STORAGE
                && reducedCapacity == 0
                && station.queuedOrderRows() == runtimeCapacity
                && restoredRows == runtimeCapacity) {
            helper.succeed();
        } else {
            helper.fail("Storage-matrix queue capacity did not survive persistence: runtime="
                    + runtimeCapacity + ", hardMax=256"
                    + ", reducedCapacity=" + reducedCapacity
                    + ", persistent=256"
                    + ", fill=" + fill
                    + ", overflow=" + overflow
                    + ", immediateAfterRemoval=" + immediateAdmissionAfterRemoval
                    + ", restored=" + restoredRows);
        }
    }

    private static void tickComprehensiveStation(GameTestHelper helper, ComprehensiveStationBlockEntity station, BlockPos corePos) {
        for (int tick = 0; tick < 11; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
    }

    private static int countItem(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void tickComprehensiveStationOnce(GameTestHelper helper, ComprehensiveStationBlockEntity station, BlockPos corePos) {
        BlockPos worldCorePos = helper.absolutePos(corePos);
        ComprehensiveStationBlockEntity.tick(
                helper.getLevel(),
                worldCorePos,
                helper.getLevel().getBlockState(worldCorePos),
                station
        );
    }

    private static void placeCompleteComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        placeHollowComprehensiveStation(helper, corePos, front);
    }

    private static void placeHollowComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());
        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        placeComprehensiveStationMembers(
                helper,
                corePos,
                ComprehensiveStationStructure.interiorPositions(corePos, front)
        );
    }

    private static void placeRectangularComprehensiveStation(
            GameTestHelper helper,
            ComprehensiveStationStructure.Bounds bounds,
            BlockPos corePos,
            Direction front
    ) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(bounds);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());
        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        placeComprehensiveStationMembers(
                helper,
                corePos,
                ComprehensiveStationStructure.interiorPositions(bounds)
        );
    }

    private static void placeDimensionUpdaterRing(GameTestHelper helper, BlockPos corePos) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                if (x == 0 || x == 2 || z == 0 || z == 2) {
                    helper.setBlock(corePos.offset(x, 0, z), ModBlocks.DIMENSION_FRAME.get());
                }
            }
        }
        helper.setBlock(corePos, ModBlocks.DIMENSION_UPDATER_CORE.get());
    }

    private static void placeComprehensiveStationMembers(GameTestHelper helper, BlockPos corePos, List<BlockPos> positions) {
        int processing = 0;
        int storage = 0;
        for (BlockPos pos : positions) {
            if (pos.equals(corePos)) {
                continue;
            }
            if (processing < 8) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
                processing++;
            } else if (storage < 4) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get());
                storage++;
            } else {
                helper.setBlock(pos, Blocks.AIR);
            }
        }
    }

    private static BlockPos stationFrontOutside(BlockPos corePos, Direction front) {
        return corePos.relative(front, 2);
    }

    private static BlockPos stationBackOutside(BlockPos corePos, Direction front) {
        return corePos.relative(front.getOpposite(), 4);
    }

    private static List<BlockPos> externalStationPositions(
            BlockPos corePos,
            Direction front,
            int count
    ) {
        Set<BlockPos> volume = new HashSet<>(
                ComprehensiveStationStructure.volumePositions(corePos, front)
        );
        Set<BlockPos> selected = new HashSet<>();
        for (BlockPos shellPos : ComprehensiveStationStructure.shellPositions(corePos, front)) {
            for (Direction direction : Direction.values()) {
                BlockPos candidate = shellPos.relative(direction).immutable();
                if (volume.contains(candidate)) continue;
                selected.add(candidate);
                if (selected.size() == count) return List.copyOf(selected);
            }
        }
        throw new IllegalArgumentException(
                "Station structure exposes fewer external positions than requested"
        );
    }

    private static ItemStack legacyProcessingBlueprint(String recipeId, ItemStack output, List<ItemStack> inputs) {
        CompoundTag tag = new CompoundTag();
        tag.putString("ComprehensiveStationRecipe", recipeId);
        tag.putString(
                "OutputItem",
                BuiltInRegistries.ITEM.getKey(output.getItem()).toString()
        );
        tag.putInt("OutputCount", output.getCount());
        LinkedHashMap<Item, Integer> counts = new LinkedHashMap<>();
        for (ItemStack input : inputs) {
            if (!input.isEmpty()) counts.merge(input.getItem(), 1, Integer::sum);
        }
        ListTag ingredients = new ListTag();
        counts.forEach((item, count) -> {
            CompoundTag ingredient = new CompoundTag();
            ingredient.putString("Item", BuiltInRegistries.ITEM.getKey(item).toString());
            ingredient.putInt("Count", count);
            ingredients.add(ingredient);
        });
        tag.put("Ingredients", ingredients);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        blueprint.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return blueprint;
    }

    private static int encodedNbtBytes(CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(tag, output);
        }
        return bytes.size();
    }

    private static void malformedSidedSlotListIsSanitized(GameTestHelper helper) {
        int[] visibleSlots = AutomationInventoryAccess.visibleSlots(new MalformedFaceContainer(), Direction.UP);
        if (!Arrays.equals(visibleSlots, new int[]{1, 2})) {
            helper.fail("Automation access did not sanitize duplicate or out-of-range sided slots");
            return;
        }
        helper.succeed();
    }
}
