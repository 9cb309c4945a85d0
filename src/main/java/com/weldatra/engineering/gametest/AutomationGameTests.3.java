package com.weldatra.engineering.gametest;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.automation.DimensionUpdaterOutputTransfer;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.DimensionUpdaterBlockEntity;
import com.weldatra.engineering.block.entity.MatterUpdaterBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.logistics.LogisticsNetworkAccess;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class AutomationGameTests {

    // Two-slot container that exposes only slot 1, and only through the top face.
    private static final class TrackingFaceContainer extends TrackingContainer implements WorldlyContainer {
        private TrackingFaceContainer() {
            this(64);
        }

        private TrackingFaceContainer(int maxStackSize) {
            super(2, maxStackSize);
        }

        @Override
        public int[] getSlotsForFace(Direction direction) {
            return direction == Direction.UP ? new int[] {1} : new int[0];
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

    // Replaces the source stack the first time it is read after arming, simulating a stale plan.
    private static final class SourceChangingDestination extends TrackingContainer {
        private final Container source;
        private boolean armed;

        private SourceChangingDestination(Container source) {
            super(1);
            this.source = source;
        }

        private void arm() {
            armed = true;
        }

        @Override
        public ItemStack getItem(int slot) {
            if (armed) {
                armed = false;
                source.setItem(0, new ItemStack(Blocks.DIRT, 8));
            }
            return super.getItem(slot);
        }
    }

    private static void inventoryTransferUsesOnlySidedSourceAndSinkSlots(GameTestHelper helper) {
        TrackingFaceContainer source = new TrackingFaceContainer();
        TrackingFaceContainer destination = new TrackingFaceContainer();
        source.setItem(0, new ItemStack(Blocks.DIRT));
        source.setItem(1, new ItemStack(Blocks.STONE));
        source.resetMutationCounts();
        destination.resetMutationCounts();
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, Direction.UP, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.TransferPlan hiddenPlan =
                AutomationInventoryTransaction.planTransfer(
                        sourceEndpoint, 0, List.of(destinationEndpoint), 1);
        AutomationInventoryTransaction.CommitResult hiddenResult =
                AutomationInventoryTransaction.commitTransfer(hiddenPlan, sourceEndpoint, List.of(destinationEndpoint));
        if (hiddenResult.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || source.setItemCount() != 0 || source.changedCount() != 0
                || destination.setItemCount() != 0 || destination.changedCount() != 0) {
            helper.fail("Hidden sided source slot did not fail closed without mutation");
            return;
        }
        AutomationInventoryTransaction.TransferPlan visiblePlan =
                AutomationInventoryTransaction.planTransfer(
                        sourceEndpoint, 1, List.of(destinationEndpoint), 1);
        AutomationInventoryTransaction.CommitResult visibleResult =
                AutomationInventoryTransaction.commitTransfer(visiblePlan, sourceEndpoint, List.of(destinationEndpoint));
        if (visibleResult.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(1).isEmpty()
                || !destination.getItem(0).isEmpty()
                || !destination.getItem(1).is(Blocks.STONE.asItem())) {
            helper.fail("Sided transfer did not use the exposed source and sink slots");
            return;
        }
        helper.succeed();
    }

    private static void inventoryAtomicSourceRemovalAndOutputBatch(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 4));
        TrackingContainer destination = new TrackingContainer(1, 1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.BatchInsertionPlan blockedPlan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(destinationEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        AutomationInventoryTransaction.SourceRemoval removal =
                new AutomationInventoryTransaction.SourceRemoval(
                        0, sourceEndpoint, 0, source.getItem(0), 1, source);
        AutomationInventoryTransaction.CommitResult blocked =
                AutomationInventoryTransaction.commitAtomic(
                        blockedPlan, List.of(destinationEndpoint),
                        List.of(removal), List.of(sourceEndpoint));
        if (blocked.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || source.getItem(0).getCount() != 4
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Blocked atomic production output consumed or mutated the source");
            return;
        }
        TrackingContainer openDestination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved openEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        openDestination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.BatchInsertionPlan readyPlan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(openEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        AutomationInventoryTransaction.CommitResult committed =
                AutomationInventoryTransaction.commitAtomic(
                        readyPlan, List.of(openEndpoint),
                        List.of(removal), List.of(sourceEndpoint));
        if (committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !source.getItem(0).is(Blocks.STONE.asItem())
                || source.getItem(0).getCount() != 3
                || !openDestination.getItem(0).is(Blocks.DIRT.asItem())
                || openDestination.getItem(0).getCount() != 2) {
            helper.fail("Ready atomic production batch did not conserve source and output counts");
            return;
        }
        helper.succeed();
    }

    private static void inventoryPublicationFaultRollsBackAtomicCommit(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 4));
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved sourceEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        source, null, AutomationInventoryEndpoint.Mode.INPUT);
        AutomationInventoryEndpoint.Resolved destinationEndpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.BatchInsertionPlan plan =
                AutomationInventoryTransaction.planInsertions(
                        List.of(destinationEndpoint), List.of(new ItemStack(Blocks.DIRT, 2)));
        AutomationInventoryTransaction.SourceRemoval removal =
                new AutomationInventoryTransaction.SourceRemoval(
                        0, sourceEndpoint, 0, source.getItem(0), 1, source);
        int[] publicationAttempts = {0};
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitAtomic(
                        plan, List.of(destinationEndpoint), List.of(removal), List.of(sourceEndpoint),
                        () -> {
                            publicationAttempts[0]++;
                            throw new IllegalStateException("injected publication fault");
                        });
        if (result.status() != AutomationInventoryTransaction.CommitStatus.ROLLED_BACK
                || publicationAttempts[0] != 1
                || source.getItem(0).getCount() != 4
                || !source.getItem(0).is(Blocks.STONE.asItem())
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Publication fault left a partial inventory transaction");
            return;
        }
        helper.succeed();
    }

    private static void logisticsTransferRejectsSourceChangedDuringPlanning(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        source.setItem(0, new ItemStack(Blocks.STONE, 8));
        SourceChangingDestination destination = new SourceChangingDestination(source);
        destination.arm();
        int moved = LogisticsNetworkAccess.transferResolved(
                List.of(new LogisticsNetworkAccess.Target(source, null, BlockPos.ZERO)),
                List.of(new LogisticsNetworkAccess.Target(destination, null, BlockPos.ZERO.above())),
                8);
        if (moved != 0
                || !source.getItem(0).is(Blocks.DIRT.asItem())
                || source.getItem(0).getCount() != 8
                || !destination.getItem(0).isEmpty()) {
            helper.fail("Logistics committed a detached source stack after planning became stale");
            return;
        }
        helper.succeed();
    }

    private static void matterUpdaterOutputRejectsExternalInsertion(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(1, 1, 1);
        helper.setBlock(updaterPos, ModBlocks.MATTER_UPDATER_CORE.get());
        MatterUpdaterBlockEntity updater = helper.getBlockEntity(updaterPos, MatterUpdaterBlockEntity.class);
        ItemStack stone = new ItemStack(Blocks.STONE);
        if (updater.canPlaceItem(0, stone)) {
            helper.fail("Matter Updater output accepted external automation insertion");
            return;
        }
        updater.setItem(0, stone.copy());
        if (!updater.getItem(0).is(Blocks.STONE.asItem())) {
            helper.fail("Matter Updater internal output write was blocked by the automation policy");
            return;
        }
        if (!updater.canTakeItem(new SimpleContainer(1), 0, updater.getItem(0))
                || !updater.removeItem(0, 1).is(Blocks.STONE.asItem())) {
            helper.fail("Matter Updater produced output could not be extracted externally");
            return;
        }
        helper.succeed();
    }

    private static void lockedStationBlueprintLibraryRejectsAutomation(GameTestHelper helper) {
        BlockPos stationPos = new BlockPos(1, 1, 1);
        helper.setBlock(stationPos, ModBlocks.COMPREHENSIVE_STATION_CORE.get());
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                stationPos, ComprehensiveStationBlockEntity.class);
        int librarySlot = 27;
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        CraftingInput input = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern,
                holder.value().assemble(input), holder.value().getRemainingItems(input)));
        Container destination = new SimpleContainer(1);
        if (!station.canPlaceItem(librarySlot, blueprint)) {
            helper.fail("Unlocked station blueprint library rejected insertion");
            return;
        }
        station.setItem(librarySlot, blueprint.copy());
        if (!station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Unlocked station blueprint library rejected extraction");
            return;
        }
        station.toggleBlueprintLock();
        if (station.canPlaceItem(librarySlot, blueprint)
                || station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Locked station blueprint library still accepted automation mutation");
            return;
        }
        station.toggleBlueprintLock();
        if (!station.canPlaceItem(librarySlot, blueprint)
                || !station.canTakeItem(destination, librarySlot, station.getItem(librarySlot))) {
            helper.fail("Unlocking station blueprint library did not restore automation access");
            return;
        }
        helper.succeed();
    }

    private static void dimensionOutputUsesFaceVisibleSlotsAndLimits(GameTestHelper helper) {
        TrackingFaceContainer destination = new TrackingFaceContainer(1);
        AutomationInventoryEndpoint.Resolved endpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.Result result =
                DimensionUpdaterOutputTransfer.export(
                        List.of(endpoint), new ItemStack(Blocks.STONE, 64));
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 1
                || result.remainder().getCount() != 63
                || !destination.getItem(0).isEmpty()
                || !destination.getItem(1).is(Blocks.STONE.asItem())
                || destination.getItem(1).getCount() != 1) {
            helper.fail("Dimension output bypassed a face-visible slot or destination limit");
            return;
        }
        helper.succeed();
    }

    private static void dimensionDiagonalOutputSkipsSidedButAllowsUnsided(GameTestHelper helper) {
        if (DimensionUpdaterOutputTransfer.contactedFace(1, 0, 0) != Direction.WEST
                || DimensionUpdaterOutputTransfer.contactedFace(1, 1, 0) != null) {
            helper.fail("Dimension output mapped an adjacent or diagonal contact face incorrectly");
            return;
        }
        TrackingFaceContainer sided = new TrackingFaceContainer();
        TrackingContainer unsided = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved diagonalSided =
                new AutomationInventoryEndpoint.Resolved(
                        sided, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.Result blocked =
                DimensionUpdaterOutputTransfer.export(
                        List.of(diagonalSided), new ItemStack(Blocks.STONE));
        if (blocked.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || blocked.remainder().getCount() != 1
                || !sided.getItem(0).isEmpty()
                || !sided.getItem(1).isEmpty()) {
            helper.fail("Diagonal Dimension output invented a face for a sided container");
            return;
        }
        AutomationInventoryEndpoint.Resolved diagonalUnsided =
                new AutomationInventoryEndpoint.Resolved(
                        unsided, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.Result committed =
                DimensionUpdaterOutputTransfer.export(
                        List.of(diagonalSided, diagonalUnsided), new ItemStack(Blocks.STONE));
        if (committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || committed.movedCount() != 1
                || !committed.remainder().isEmpty()
                || !unsided.getItem(0).is(Blocks.STONE.asItem())) {
            helper.fail("Configured unsided diagonal Dimension output did not accept a legal item");
            return;
        }
        helper.succeed();
    }

    private static void dimensionBlockedOutputBatchMutatesNothing(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(1, 1);
        destination.setItem(0, new ItemStack(Blocks.STONE));
        destination.resetMutationCounts();
        AutomationInventoryEndpoint.Resolved endpoint =
                new AutomationInventoryEndpoint.Resolved(
                        destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        DimensionUpdaterOutputTransfer.BatchResult result =
                DimensionUpdaterOutputTransfer.exportAll(List.of(endpoint), List.of(
                        new ItemStack(Blocks.STONE), new ItemStack(Blocks.DIRT)));
        if (result.status() != AutomationInventoryTransaction.CommitStatus.BLOCKED
                || result.movedCount() != 0
                || result.remainders().size() != 2
                || destination.setItemCount() != 0
                || destination.changedCount() != 0
                || !destination.getItem(0).is(Blocks.STONE.asItem())
                || destination.getItem(0).getCount() != 1) {
            helper.fail("Blocked Dimension output batch partially mutated its destination");
            return;
        }
        helper.succeed();
    }

    private static void dimensionBlockedGeneratedOutputRemainsUncommitted(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(1, 1, 1);
        helper.setBlock(updaterPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(
                updaterPos, DimensionUpdaterBlockEntity.class);
        for (int slot = 0; slot < 18; slot++) {
            updater.setItem(slot, new ItemStack(Blocks.STONE, 64));
        }
        boolean stored = updater.storeGeneratedOutput(
                helper.getLevel(), List.of(new ItemStack(Blocks.DIRT)));
        if (stored || updater.lastOutputItems() != 0) {
            helper.fail("Dimension Updater committed a generated output batch with no legal ownership");
            return;
        }
        for (int slot = 0; slot < 18; slot++) {
            if (!updater.getItem(slot).is(Blocks.STONE.asItem())
                    || updater.getItem(slot).getCount() != 64) {
                helper.fail("Blocked generated output mutated the Dimension Updater buffer");
                return;
            }
        }
        helper.succeed();
    }

    private static void dimensionPartialGeneratedOutputSpansBufferAndExternalStorage(GameTestHelper helper) {
        BlockPos updaterPos = new BlockPos(2, 1, 2);
        BlockPos chestPos = updaterPos.east();
        helper.setBlock(updaterPos, ModBlocks.DIMENSION_UPDATER_CORE.get());
        helper.setBlock(chestPos, Blocks.CHEST);
        DimensionUpdaterBlockEntity updater = helper.getBlockEntity(
                updaterPos, DimensionUpdaterBlockEntity.class);
        if (!(helper.getLevel().getBlockEntity(helper.absolutePos(chestPos))
                instanceof Container chest)) {
            helper.fail("Dimension partial output fixture chest was missing");
            return;
        }
        updater.setItem(0, new ItemStack(Blocks.DIRT, 63));
        for (int slot = 1; slot < 18; slot++) {
            updater.setItem(slot, new ItemStack(Blocks.STONE, 64));
        }
        for (int tick = 0; tick < 10; tick++) {
            DimensionUpdaterBlockEntity.tick(
                    helper.getLevel(), updater.getBlockPos(), updater.getBlockState(), updater);
        }
        boolean stored = updater.storeGeneratedOutput(
                helper.getLevel(), List.of(new ItemStack(Blocks.DIRT, 2)));
        if (!stored
                || updater.lastOutputItems() != 2
                || updater.getItem(0).getCount() != 64
                || !chest.getItem(0).is(Blocks.DIRT.asItem())
                || chest.getItem(0).getCount() != 1) {
            helper.fail("Dimension partial output did not conserve the internal/external split");
            return;
        }
        helper.succeed();
    }

    private static void processingBlueprintRoundTripPreservesVersionedComponents(GameTestHelper helper) {
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        ItemStack namedInput = new ItemStack(Blocks.STONE);
        namedInput.set(DataComponents.CUSTOM_NAME, Component.literal("named-input"));
        pattern.set(0, namedInput);
        ItemStack namedOutput = new ItemStack(Blocks.DIAMOND_BLOCK, 2);
        namedOutput.set(DataComponents.CUSTOM_NAME, Component.literal("named-output"));
        ComprehensiveStationRecipe recorded = ComprehensiveStationRecipe.snapshot(
                "minecraft:test_component_recipe", pattern, namedOutput);
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, recorded);
        ComprehensiveStationRecipe restored = ProcessingBlueprintItem.recipe(blueprint);
        if (ProcessingBlueprintItem.schema(blueprint) != 3
                || restored == null
                || !recorded.id().equals(restored.id())
                || !ItemStack.matches(namedInput, restored.pattern().get(0))
                || !ItemStack.matches(namedOutput, restored.output())
                || !recorded.key().equals(restored.key())) {
            helper.fail("Versioned processing blueprint lost recipe identity, pattern, or components");
            return;
        }
        helper.succeed();
    }
}
