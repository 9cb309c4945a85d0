package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class AutomationGameTests {
    private static void comprehensiveStationCommitsCurrentRecipeAtomically(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos inputPosition = stationFrontOutside(core, facing);
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(inputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPosition)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etg == null) {
            helper.fail("Comprehensive station production fixture containers or ETG source were missing");
            return;
        }

        input.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        for (int slot = 0; slot < output.getContainerSize(); slot++) {
            output.setItem(slot, new ItemStack(net.minecraft.world.level.block.Blocks.DIRT, 64));
        }
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> planks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> ingredients = NonNullList.withSize(25, ItemStack.EMPTY);
        ingredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                planks.id().identifier().toString(), ingredients, planks.value().assemble(logInput)));
        int blueprintSlot = 27;
        station.setItem(blueprintSlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPosition), 1);
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(blueprintSlot, 1, 1)) {
            helper.fail("Comprehensive station did not accept the production queue recipe");
            return;
        }

        tickComprehensiveStation(helper, station, core);
        if (station.lastCrafted() != 0 || station.craftQueue() != 1 || input.getItem(0).getCount() != 1) {
            helper.fail("Blocked station output consumed input or advanced the queue: crafted=" + station.lastCrafted()
                    + ", queue=" + station.craftQueue() + ", input=" + input.getItem(0)
                    + ", status=" + station.workStatus() + ", structure=" + station.structureComplete()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }

        output.clearContent();
        // Stay just short of the station's clock; the next tick should commit the order.
        for (int tick = 0; tick < 8; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
        }
        if (station.craftQueue() != 1 || !input.getItem(0).is(net.minecraft.world.level.block.Blocks.OAK_LOG.asItem())) {
            helper.fail("Base Comprehensive Station completed an ordinary order before its one-second clock");
            return;
        }
        tickComprehensiveStationOnce(helper, station, core);
        if (station.lastCrafted() != 1 || station.craftQueue() != 0 || !input.getItem(0).isEmpty()
                || !output.getItem(0).is(net.minecraft.world.item.Items.OAK_PLANKS.asItem()) || output.getItem(0).getCount() != 4) {
            helper.fail("Comprehensive station did not commit the current recipe atomically: crafted="
                    + station.lastCrafted() + ", queue=" + station.craftQueue() + ", input=" + input.getItem(0)
                    + ", output=" + output.getItem(0) + ", status=" + station.workStatus()
                    + ", structure=" + station.structureComplete()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers()
                    + ", etg=" + station.etgTenths());
            return;
        }
        int revivedEtgTenths = station.etgTenths();
        net.minecraft.nbt.CompoundTag savedState = station.saveCustomOnly(helper.getLevel().registryAccess());
        ComprehensiveStationBlockEntity revived = new ComprehensiveStationBlockEntity(
                helper.absolutePos(core), helper.getLevel().getBlockState(helper.absolutePos(core)));
        revived.loadCustomOnly(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), savedState));
        if (revived.craftQueue() != 0 || revived.etgTenths() != revivedEtgTenths
                || !net.minecraft.world.item.ItemStack.matches(blueprint, revived.getItem(blueprintSlot))) {
            helper.fail("Reload revived a committed station queue or lost its ETG/blueprint state");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationResolvesDirectDoubleChestOnce(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos west = stationBackOutside(core, facing);
        BlockPos east = west.east();
        helper.setBlock(west, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.NORTH)
                .setValue(net.minecraft.world.level.block.ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(east, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.NORTH)
                .setValue(net.minecraft.world.level.block.ChestBlock.TYPE, ChestType.RIGHT));
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        station.setContainerModeForPosition(helper.absolutePos(west), 2);
        tickComprehensiveStationOnce(helper, station, core);
        if (station.endpointCount() != 1 || !station.containerPresent(0)
                || !station.containerPos(0).equals(helper.absolutePos(west))) {
            helper.fail("Direct station discovery split a large chest into duplicate or missing endpoints");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationRecursivelyCraftsStoredDependencies(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        BlockPos inputPosition = stationFrontOutside(core, facing);
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(inputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPosition)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etg == null) {
            helper.fail("Recursive station fixture containers or ETG source were missing");
            return;
        }

        input.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> logsToPlanks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> logIngredients = NonNullList.withSize(25, ItemStack.EMPTY);
        logIngredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack logRecipe = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(logRecipe, ComprehensiveStationRecipe.snapshot(
                logsToPlanks.id().identifier().toString(), logIngredients, logsToPlanks.value().assemble(logInput)));

        CraftingInput planksInput = CraftingInput.of(1, 2, List.of(
                new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS),
                new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS)));
        RecipeHolder<CraftingRecipe> planksToSticks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, planksInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        NonNullList<ItemStack> stickIngredients = NonNullList.withSize(25, ItemStack.EMPTY);
        stickIngredients.set(0, new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS));
        stickIngredients.set(5, new ItemStack(net.minecraft.world.item.Items.OAK_PLANKS));
        ItemStack stickRecipe = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(stickRecipe, ComprehensiveStationRecipe.snapshot(
                planksToSticks.id().identifier().toString(), stickIngredients, planksToSticks.value().assemble(planksInput)));
        int logSlot = 27;
        int stickSlot = logSlot + 1;
        station.setItem(logSlot, logRecipe);
        station.setItem(stickSlot, stickRecipe);
        station.setContainerModeForPosition(helper.absolutePos(inputPosition), 3);
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(stickSlot, 1, 1)) {
            helper.fail("Recursive station did not accept the root blueprint");
            return;
        }

        boolean committed = false;
        int etgBeforeCraft = -1;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
            if (tick == 10) {
                etgBeforeCraft = station.etgTenths();
            }
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        int returnedPlanks = countItem(input, net.minecraft.world.item.Items.OAK_PLANKS);
        int outputPlanks = countItem(output, net.minecraft.world.item.Items.OAK_PLANKS);
        int sticks = countItem(output, net.minecraft.world.item.Items.STICK);
        if (!committed || returnedPlanks != 2 || outputPlanks != 0 || sticks != 4 || station.lastCrafted() != 2
                || station.lastCraftAttempts() != 2 || etgBeforeCraft < 0
                || station.etgTenths() != etgBeforeCraft - 2) {
            helper.fail("Recursive station did not atomically produce its dependency chain: committed="
                    + committed + ", input=" + input.getItem(0) + ", returnedPlanks=" + returnedPlanks
                    + ", outputPlanks=" + outputPlanks + ", sticks=" + sticks
                    + ", crafted=" + station.lastCrafted() + ", attempts=" + station.lastCraftAttempts()
                    + ", etg=" + etgBeforeCraft + "->" + station.etgTenths()
                    + ", status=" + station.workStatus());
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationConsumesNetworkInputThroughAttachedOutputInterface(GameTestHelper helper) {
        BlockPos core = new BlockPos(8, 2, 8);
        Direction facing = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, core, facing);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(core, facing);
        BlockPos ioPort = shell.stream()
                .filter(position -> helper.getBlockState(position).is(ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(
                        helper.getLevel(), helper.absolutePos(core))
                .orElseThrow(() -> helper.assertionException("Comprehensive station fixture was incomplete"));
        Direction outside = java.util.Arrays.stream(Direction.values())
                .filter(direction -> !structure.bounds().contains(helper.absolutePos(ioPort.relative(direction))))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationOutputInterface = ioPort.relative(outside);
        helper.setBlock(stationOutputInterface, ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get().defaultBlockState()
                .setValue(com.weldatra.engineering.block.LogisticsInterfaceBlock.FACING, outside.getOpposite()));

        BlockPos sourceChest = new BlockPos(2, 2, 2);
        BlockPos sourceInterface = sourceChest.west();
        helper.setBlock(sourceChest, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(sourceInterface, ModBlocks.LOGISTICS_INPUT_INTERFACE.get().defaultBlockState()
                .setValue(com.weldatra.engineering.block.LogisticsInterfaceBlock.FACING, Direction.EAST));
        BlockPos outputPosition = stationBackOutside(core, facing);
        BlockPos etgPosition = core.relative(facing.getClockWise(), 3);
        helper.setBlock(outputPosition, net.minecraft.world.level.block.Blocks.CHEST);
        helper.setBlock(etgPosition, ModBlocks.ETG_CRYSTAL_CORE.get());
        Container source = helper.getLevel().getBlockEntity(helper.absolutePos(sourceChest)) instanceof Container container ? container : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPosition)) instanceof Container container ? container : null;
        LogisticsInterfaceBlockEntity input = helper.getBlockEntity(sourceInterface, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity deliver = helper.getBlockEntity(stationOutputInterface, LogisticsInterfaceBlockEntity.class);
        CrystalCoreBlockEntity etg = helper.getBlockEntity(etgPosition, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(core, ComprehensiveStationBlockEntity.class);
        if (source == null || output == null || input == null || deliver == null || etg == null) {
            helper.fail("Network-backed station fixture was missing a required block entity");
            return;
        }

        java.util.UUID networkId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000417");
        com.weldatra.engineering.logistics.LogisticsNetworkSavedData saved =
                com.weldatra.engineering.logistics.LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        saved.ensureNetwork(networkId, "station-input");
        if (!input.joinStorageNetwork(networkId, "default", com.weldatra.engineering.storage.StorageAccessMode.INPUT)
                || !deliver.joinStorageNetwork(networkId, "default", com.weldatra.engineering.storage.StorageAccessMode.OUTPUT)) {
            helper.fail("Network-backed station fixture could not join both interfaces to one group");
            return;
        }
        source.setItem(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        etg.etg().receive(1_000, false);
        CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG)));
        RecipeHolder<CraftingRecipe> planks = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> ingredients = NonNullList.withSize(25, ItemStack.EMPTY);
        ingredients.set(0, new ItemStack(net.minecraft.world.level.block.Blocks.OAK_LOG));
        ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                planks.id().identifier().toString(), ingredients, planks.value().assemble(logInput)));
        int blueprintSlot = 27;
        station.setItem(blueprintSlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(outputPosition), 2);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(blueprintSlot, 1, 1)) {
            helper.fail("Network-backed station did not accept the order");
            return;
        }

        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, core);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        if (!committed || !source.getItem(0).isEmpty() || countItem(output, net.minecraft.world.item.Items.OAK_PLANKS) != 4
                || station.lastCrafted() != 1) {
            helper.fail("Station did not consume the network chest through its attached output interface: committed="
                    + committed + ", source=" + source.getItem(0) + ", planks="
                    + countItem(output, net.minecraft.world.item.Items.OAK_PLANKS)
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

}
