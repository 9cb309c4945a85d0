package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.ComprehensiveStationTopologySnapshot;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class AutomationGameTests {

    private static void comprehensiveStationMaintainStockUsesComponentIdentity(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Maintain-stock fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Items.PAPER));
        input.setItem(1, new ItemStack(Items.GUNPOWDER));
        ItemStack otherVariant = new ItemStack(Items.FIREWORK_ROCKET, 64);
        otherVariant.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("other-rocket-variant"));
        output.setItem(0, otherVariant);
        etgCore.etg().receive(1_000, false);
        var craftingInput = net.minecraft.world.item.crafting.CraftingInput.of(
                2,
                1,
                List.of(new ItemStack(Items.PAPER), new ItemStack(Items.GUNPOWDER)));
        var holder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.PAPER));
        pattern.set(1, new ItemStack(Items.GUNPOWDER));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                blueprint,
                ComprehensiveStationRecipe.snapshot(
                        holder.id().identifier().toString(),
                        pattern,
                        holder.value().assemble(craftingInput)));
        station.setItem(27, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleMaintainStock();
        station.toggleRunning();
        tickComprehensiveStation(helper, station, corePos);
        for (int i = 0; i < 9; i++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        ItemStack produced = output.getItem(1);
        if (!input.getItem(0).isEmpty()
                || !input.getItem(1).isEmpty()
                || !produced.is(Items.FIREWORK_ROCKET)
                || produced.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)
                || !produced.has(net.minecraft.core.component.DataComponents.FIREWORKS)) {
            helper.fail("Maintain-stock counted a component-distinct output variant as satisfying the target");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationMaintainStockHasIndependentHiddenClock(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Independent production-channel fixture was incomplete");
            return;
        }
        input.setItem(0, new ItemStack(Blocks.OAK_LOG));
        input.setItem(1, new ItemStack(Items.SUGAR_CANE));
        output.setItem(0, new ItemStack(Items.OAK_PLANKS, 64));
        etgCore.etg().receive(1_000, false);
        var logInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        var logHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> logPattern = NonNullList.withSize(25, ItemStack.EMPTY);
        logPattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ItemStack logBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                logBlueprint,
                ComprehensiveStationRecipe.snapshot(
                        logHolder.id().identifier().toString(),
                        logPattern,
                        logHolder.value().assemble(logInput)));
        var caneInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Items.SUGAR_CANE)));
        var caneHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, caneInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Sugar cane recipe was unavailable"));
        NonNullList<ItemStack> canePattern = NonNullList.withSize(25, ItemStack.EMPTY);
        canePattern.set(0, new ItemStack(Items.SUGAR_CANE));
        ItemStack caneBlueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                caneBlueprint,
                ComprehensiveStationRecipe.snapshot(
                        caneHolder.id().identifier().toString(),
                        canePattern,
                        caneHolder.value().assemble(caneInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, logBlueprint);
        station.setItem(librarySlot + 1, caneBlueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Independent production-channel fixture could not queue its visible order");
            return;
        }
        station.toggleMaintainStock();
        station.toggleRunning();
        for (int tick = 0; tick < 19; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        if (station.craftQueue() != 1
                || input.getItem(0).getCount() != 1
                || input.getItem(1).getCount() != 1) {
            helper.fail("A station production channel completed before its independent one-second clock");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        int planks = 0;
        int sugar = 0;
        for (int slot = 0; slot < output.getContainerSize(); slot++) {
            ItemStack stack = output.getItem(slot);
            if (stack.is(Items.OAK_PLANKS)) {
                planks += stack.getCount();
            } else if (stack.is(Items.SUGAR)) {
                sugar += stack.getCount();
            }
        }
        if (station.lastCrafted() != 2
                || station.craftQueue() != 0
                || planks != 68
                || sugar != 1
                || !input.getItem(0).isEmpty()
                || !input.getItem(1).isEmpty()) {
            helper.fail("Hidden maintain-stock work consumed the visible order clock or entered its queue: crafted="
                    + station.lastCrafted()
                    + ", queue=" + station.craftQueue()
                    + ", planks=" + planks
                    + ", sugar=" + sugar
                    + ", ordinaryWork=" + station.ordinaryProductionWork()
                    + ", maintainWork=" + station.maintainProductionWork());
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationTopologySnapshotIsGenerationBound(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        if (input == null || output == null || structure == null) {
            helper.fail("Topology snapshot fixture did not produce a complete station or endpoints");
            return;
        }
        ComprehensiveStationTopologySnapshot snapshot = ComprehensiveStationTopologySnapshot.capture(
                7L,
                structure,
                List.of(
                        new ComprehensiveStationTopologySnapshot.Endpoint(helper.absolutePos(inputPos), input, front.getOpposite(), 1),
                        new ComprehensiveStationTopologySnapshot.Endpoint(helper.absolutePos(outputPos), output, front, 2)));
        if (snapshot.generation() != 7L
                || snapshot.inputEndpoints().size() != 1
                || snapshot.outputEndpoints().size() != 1
                || !snapshot.validate(helper.getLevel(), helper.absolutePos(corePos))) {
            helper.fail("Generation-owned topology snapshot did not expose its captured endpoints");
            return;
        }
        helper.setBlock(outputPos, Blocks.IRON_BLOCK);
        helper.setBlock(outputPos, Blocks.CHEST);
        if (snapshot.validate(helper.getLevel(), helper.absolutePos(corePos))) {
            helper.fail("Topology snapshot remained valid after a captured endpoint was replaced");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationIdenticalRefreshKeepsGeneration(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        helper.setBlock(stationFrontOutside(corePos, front), Blocks.CHEST);
        helper.setBlock(stationBackOutside(corePos, front), Blocks.CHEST);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        tickComprehensiveStation(helper, station, corePos);
        long firstGeneration = station.topologyGeneration();
        int firstDirtyMarkCount = station.dirtyMarkCount();
        if (firstGeneration <= 0L
                || station.lastTopologyRefreshes() != 1
                || station.lastStructureCellsScanned() != 100
                || station.lastEndpointProbes() <= 0) {
            helper.fail("Initial station topology counters were not deterministic: generation="
                    + firstGeneration
                    + ", refreshes=" + station.lastTopologyRefreshes()
                    + ", cells=" + station.lastStructureCellsScanned()
                    + ", endpointProbes=" + station.lastEndpointProbes());
            return;
        }
        tickComprehensiveStation(helper, station, corePos);
        if (station.topologyGeneration() != firstGeneration
                || station.dirtyMarkCount() != firstDirtyMarkCount) {
            helper.fail("Unchanged station refresh mutated persistent state: generation "
                    + firstGeneration + " -> " + station.topologyGeneration()
                    + ", dirty marks " + firstDirtyMarkCount + " -> " + station.dirtyMarkCount());
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationEnforcesItemUnitsPerTick(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container chest ? chest : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container chest ? chest : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Item-budget fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Blocks.OAK_LOG, 16));
        etgCore.etg().receive(1_000, false);
        var craftingInput = net.minecraft.world.item.crafting.CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        var holder = helper.getLevel().recipeAccess()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(
                blueprint,
                ComprehensiveStationRecipe.snapshot(
                        holder.id().identifier().toString(),
                        pattern,
                        holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();
        tickComprehensiveStation(helper, station, corePos);
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 16, 1)) {
            helper.fail("Item-budget fixture could not queue its production recipe");
            return;
        }
        for (int tick = 0; tick < 19; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
        }
        if (station.lastCrafted() != 0 || station.craftQueue() != 16) {
            helper.fail("Base production clock completed a budgeted order before one second");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        if (station.lastItemUnitsMoved() > 16
                || station.lastItemUnitsMoved() != 5
                || station.lastInventorySlotsCaptured() != input.getContainerSize() + output.getContainerSize()
                || station.lastCraftAttempts() != 1
                || station.lastCrafted() != 1
                || station.craftQueue() != 15
                || input.getItem(0).getCount() != 15
                || !output.getItem(0).is(Items.OAK_PLANKS)
                || output.getItem(0).getCount() != 4
                || station.workStatus() != 7) {
            helper.fail("Station production clock crossed its atomic per-tick item budget: moved="
                    + station.lastItemUnitsMoved()
                    + ", capturedSlots=" + station.lastInventorySlotsCaptured()
                    + ", attempts=" + station.lastCraftAttempts()
                    + ", crafted=" + station.lastCrafted()
                    + ", queue=" + station.craftQueue()
                    + ", input=" + input.getItem(0)
                    + ", output=" + output.getItem(0)
                    + ", status=" + station.workStatus());
            return;
        }
        helper.succeed();
    }

}
