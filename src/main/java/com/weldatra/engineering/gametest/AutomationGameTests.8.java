package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.LogisticsInputInterfaceBlock;
import com.weldatra.engineering.block.LogisticsInterfaceBlock;
import com.weldatra.engineering.block.LogisticsOutputInterfaceBlock;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsStorageCoreBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.logistics.LogisticsNetworkSavedData;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.storage.LogisticsStorageStructure;
import com.weldatra.engineering.storage.StorageAccessMode;
import com.weldatra.engineering.storage.StorageKey;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class AutomationGameTests {
    private static void comprehensiveStationOutputsToEmptyHalfOfAttachedDoubleChest(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        BlockPos portPos = shell.stream()
                .filter(pos -> helper.getBlockState(pos).is((Block) ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result structure = ComprehensiveStationStructure.find(
                helper.getLevel(), helper.absolutePos(corePos)).orElseThrow(
                () -> helper.assertionException("Comprehensive station fixture was incomplete"));
        Direction portOutside = Arrays.stream(Direction.values())
                .filter(direction -> !structure.bounds().contains(helper.absolutePos(portPos.relative(direction))))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationInputInterfacePos = portPos.relative(portOutside);
        helper.setBlock(stationInputInterfacePos, ((LogisticsInputInterfaceBlock) ModBlocks.LOGISTICS_INPUT_INTERFACE.get())
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, portOutside.getOpposite()));

        BlockPos contactedChestPos = new BlockPos(2, 2, 2);
        BlockPos partnerChestPos = contactedChestPos.east();
        BlockPos networkOutputInterfacePos = contactedChestPos.west();
        helper.setBlock(contactedChestPos, (BlockState) Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(partnerChestPos, (BlockState) Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.RIGHT));
        helper.setBlock(networkOutputInterfacePos, ((LogisticsOutputInterfaceBlock) ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get())
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, Direction.EAST));

        BlockPos inputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(etgPos, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        Container contactedChest = helper.getLevel().getBlockEntity(helper.absolutePos(contactedChestPos)) instanceof Container c ? c : null;
        Container partnerChest = helper.getLevel().getBlockEntity(helper.absolutePos(partnerChestPos)) instanceof Container c ? c : null;
        LogisticsInterfaceBlockEntity stationInput = helper.getBlockEntity(stationInputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity networkOutput = helper.getBlockEntity(
                networkOutputInterfacePos, LogisticsInterfaceBlockEntity.class);
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || contactedChest == null || partnerChest == null || stationInput == null
                || networkOutput == null || etgCore == null) {
            helper.fail("Double-chest station output fixture was missing a required block entity");
            return;
        }

        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000418");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "station-output");
        if (!stationInput.joinStorageNetwork(networkId, "default",
                StorageAccessMode.INPUT) || !networkOutput.joinStorageNetwork(networkId,
                "default", StorageAccessMode.OUTPUT)) {
            helper.fail("Double-chest station output fixture could not join both interfaces to one group");
            return;
        }

        for (int slot = 0; slot < contactedChest.getContainerSize(); slot++) {
            contactedChest.setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);
        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack((ItemLike) ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Double-chest station output fixture did not accept the order");
            return;
        }
        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        int outputPlanks = countItem(partnerChest, Items.OAK_PLANKS);
        if (!committed || !input.getItem(0).isEmpty() || outputPlanks != 4 || station.lastCrafted() != 1) {
            helper.fail("Station treated the full contacted half of a large chest as the whole destination: committed="
                    + committed + ", input=" + input.getItem(0) + ", partnerPlanks=" + outputPlanks
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationOutputsToNativeWarehouseThroughNetwork(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        BlockPos portPos = shell.stream()
                .filter(pos -> helper.getBlockState(pos).is((Block) ModBlocks.COMPREHENSIVE_IO_PORT.get()))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no I/O port"));
        ComprehensiveStationStructure.Result stationStructure = ComprehensiveStationStructure.find(
                helper.getLevel(), helper.absolutePos(corePos)).orElseThrow(
                () -> helper.assertionException("Comprehensive station fixture was incomplete"));
        Direction portOutside = Arrays.stream(Direction.values())
                .filter(direction -> !stationStructure.bounds().contains(helper.absolutePos(portPos.relative(direction))))
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station port had no outside face"));
        BlockPos stationInputInterfacePos = portPos.relative(portOutside);
        helper.setBlock(stationInputInterfacePos, ((LogisticsInputInterfaceBlock) ModBlocks.LOGISTICS_INPUT_INTERFACE.get())
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, portOutside.getOpposite()));

        BlockPos warehouseMin = new BlockPos(2, 1, 18);
        BlockPos warehouseMax = new BlockPos(4, 3, 20);
        for (BlockPos pos : LogisticsStorageStructure.shellPositions(warehouseMin, warehouseMax)) {
            helper.setBlock(pos, pos.equals(warehouseMin)
                    ? (Block) ModBlocks.LOGISTICS_STORAGE_CORE.get() : (Block) ModBlocks.LOGISTICS_STORAGE_CASING.get());
        }
        helper.setBlock(new BlockPos(3, 2, 19), (Block) ModBlocks.LOGISTICS_STORAGE_MATRIX.get());
        BlockPos warehouseInterfacePos = new BlockPos(5, 2, 19);
        helper.setBlock(warehouseInterfacePos, ((LogisticsOutputInterfaceBlock) ModBlocks.LOGISTICS_OUTPUT_INTERFACE.get())
                .defaultBlockState().setValue(LogisticsInterfaceBlock.FACING, Direction.WEST));

        BlockPos inputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(etgPos, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        LogisticsInterfaceBlockEntity stationInput = helper.getBlockEntity(stationInputInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsInterfaceBlockEntity warehouseOutput = helper.getBlockEntity(warehouseInterfacePos, LogisticsInterfaceBlockEntity.class);
        LogisticsStorageCoreBlockEntity warehouse = helper.getBlockEntity(warehouseMin, LogisticsStorageCoreBlockEntity.class);
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || stationInput == null || warehouseOutput == null || warehouse == null || etgCore == null) {
            helper.fail("Warehouse-backed station fixture was missing a required block entity");
            return;
        }

        warehouse.rescanStructure();
        if (!warehouse.structureComplete()) {
            helper.fail("Warehouse-backed station fixture did not form a complete warehouse");
            return;
        }
        UUID networkId = UUID.fromString("00000000-0000-0000-0000-000000000419");
        LogisticsNetworkSavedData networks = LogisticsNetworkSavedData.get(helper.getLevel().getServer());
        networks.ensureNetwork(networkId, "station-warehouse-output");
        if (!stationInput.joinStorageNetwork(networkId, "default",
                StorageAccessMode.INPUT) || !warehouseOutput.joinStorageNetwork(networkId,
                "default", StorageAccessMode.OUTPUT)) {
            helper.fail("Warehouse-backed station fixture could not join both interfaces to one group");
            return;
        }

        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);
        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack((ItemLike) ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
        station.toggleBlueprintLock();
        station.toggleRunning();
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Warehouse-backed station did not accept the order");
            return;
        }
        boolean committed = false;
        for (int tick = 0; tick < 40; tick++) {
            tickComprehensiveStationOnce(helper, station, corePos);
            if (station.craftQueue() == 0) {
                committed = true;
                break;
            }
        }
        long planks = warehouse.authority().amount(StorageKey.of(new ItemStack(Items.OAK_PLANKS)));
        if (!committed || !input.getItem(0).isEmpty() || planks != 4L
                || station.outputContainers() != 1 || station.lastCrafted() != 1) {
            helper.fail("Station did not publish output into the network warehouse: committed=" + committed
                    + ", input=" + input.getItem(0) + ", planks=" + planks
                    + ", crafted=" + station.lastCrafted() + ", status=" + station.workStatus()
                    + ", sources=" + station.inputContainers() + ", destinations=" + station.outputContainers());
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationExtraProcessingMatrixDoublesSpeed(GameTestHelper helper) {
        BlockPos corePos = new BlockPos(8, 2, 8);
        Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        BlockPos extraMatrixPos = ComprehensiveStationStructure.interiorPositions(corePos, front).stream()
                .filter(pos -> !pos.equals(corePos) && helper.getBlockState(pos).isAir())
                .findFirst().orElseThrow(() -> helper.assertionException("Comprehensive station fixture had no replaceable frame"));
        helper.setBlock(extraMatrixPos, (Block) ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());

        BlockPos inputPos = stationFrontOutside(corePos, front);
        BlockPos outputPos = stationBackOutside(corePos, front);
        BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
        helper.setBlock(inputPos, Blocks.CHEST);
        helper.setBlock(outputPos, Blocks.CHEST);
        helper.setBlock(etgPos, (Block) ModBlocks.ETG_CRYSTAL_CORE.get());
        Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container c ? c : null;
        Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container c ? c : null;
        CrystalCoreBlockEntity etgCore = helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
        ComprehensiveStationBlockEntity station = helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
        if (input == null || output == null || etgCore == null) {
            helper.fail("Processing-matrix speed fixture containers or ETG source were missing");
            return;
        }
        input.setItem(0, new ItemStack(Items.OAK_LOG));
        etgCore.etg().receive(1000, false);

        CraftingInput craftingInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.OAK_LOG)));
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak log recipe was unavailable"));
        NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
        pattern.set(0, new ItemStack(Items.OAK_LOG));
        ItemStack blueprint = new ItemStack((ItemLike) ModItems.PROCESSING_BLUEPRINT.get());
        ProcessingBlueprintItem.writeRecipe(blueprint, ComprehensiveStationRecipe.snapshot(
                holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput)));
        int librarySlot = 27;
        station.setItem(librarySlot, blueprint);
        station.setContainerModeForPosition(
                helper.absolutePos(inputPos), 1);
        station.setContainerModeForPosition(
                helper.absolutePos(outputPos), 2);
        station.toggleBlueprintLock();

        tickComprehensiveStation(helper, station, corePos);
        if (!station.structureComplete() || station.processingMatrices() != 9) {
            helper.fail("Ninth processing matrix did not form the expected operating profile");
            return;
        }
        if (!station.addQueueFromBlueprintSlot(librarySlot, 1, 1)) {
            helper.fail("Nine-matrix station did not accept its test order");
            return;
        }
        station.toggleRunning();
        for (int tick = 0; tick < 9; tick++) tickComprehensiveStationOnce(helper, station, corePos);
        if (station.craftQueue() != 1 || !output.getItem(0).isEmpty()) {
            helper.fail("Ninth processing matrix completed an order before ten ticks");
            return;
        }
        tickComprehensiveStationOnce(helper, station, corePos);
        if (station.craftQueue() != 0 || !input.getItem(0).isEmpty()
                || !output.getItem(0).is(Items.OAK_PLANKS.asItem()) || output.getItem(0).getCount() != 4) {
            helper.fail("Ninth processing matrix did not double ordinary production speed");
            return;
        }
        helper.succeed();
    }

}
