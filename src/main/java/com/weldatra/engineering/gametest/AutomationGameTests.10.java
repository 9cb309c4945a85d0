package com.weldatra.engineering.gametest;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.block.entity.LogisticsInterfaceBlockEntity;
import com.weldatra.engineering.item.ProcessingBlueprintItem;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.ComprehensiveStationWorkCounters;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;

public final class AutomationGameTests {

   private static void comprehensiveStationMaintainScanBudgetResumesCursor(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      BlockPos inputPos = stationFrontOutside(corePos, front);
      BlockPos outputPos = stationBackOutside(corePos, front);
      BlockPos etgPos = corePos.relative(front.getClockWise(), 3);
      helper.setBlock(inputPos, Blocks.CHEST);
      helper.setBlock(outputPos, Blocks.CHEST);
      helper.setBlock(etgPos, ModBlocks.ETG_CRYSTAL_CORE.get());
      Container input = helper.getLevel().getBlockEntity(helper.absolutePos(inputPos)) instanceof Container container ? container : null;
      Container output = helper.getLevel().getBlockEntity(helper.absolutePos(outputPos)) instanceof Container container1 ? container1 : null;
      CrystalCoreBlockEntity etgCore = (CrystalCoreBlockEntity)helper.getBlockEntity(etgPos, CrystalCoreBlockEntity.class);
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(corePos, ComprehensiveStationBlockEntity.class);
      if (input != null && output != null && etgCore != null) {
         input.setItem(0, new ItemStack(Items.PAPER));
         input.setItem(1, new ItemStack(Items.GUNPOWDER));
         etgCore.etg().receive(1000, false);
         CraftingInput craftingInput = CraftingInput.of(2, 1, List.of(new ItemStack(Items.PAPER), new ItemStack(Items.GUNPOWDER)));
         RecipeHolder<CraftingRecipe> holder = (RecipeHolder)helper.getLevel()
            .recipeAccess()
            .getRecipeFor(RecipeType.CRAFTING, craftingInput, helper.getLevel())
            .orElseThrow(() -> helper.assertionException("Firework rocket recipe was unavailable"));
         NonNullList<ItemStack> pattern = NonNullList.withSize(25, ItemStack.EMPTY);
         pattern.set(0, new ItemStack(Items.PAPER));
         pattern.set(1, new ItemStack(Items.GUNPOWDER));
         ItemStack blueprint = new ItemStack(ModItems.PROCESSING_BLUEPRINT.get());
         ProcessingBlueprintItem.writeRecipe(
            blueprint, ComprehensiveStationRecipe.snapshot(holder.id().identifier().toString(), pattern, holder.value().assemble(craftingInput))
         );
         int validSlot = 47;
         station.setItem(validSlot, blueprint);
         station.setContainerModeForPosition(helper.absolutePos(inputPos), 1);
         station.setContainerModeForPosition(helper.absolutePos(outputPos), 2);
         tickComprehensiveStation(helper, station, corePos);
         station.toggleMaintainStock();
         station.toggleRunning();
         tickComprehensiveStationOnce(helper, station, corePos);
         if (station.lastSlotInspections() == 12 && station.lastCrafted() == 0 && station.workStatus() == 8) {
            tickComprehensiveStationOnce(helper, station, corePos);
            if (station.lastSlotInspections() == 9 && station.lastCrafted() == 0 && station.maintainProductionWork() == 1) {
               for (int tick = 0; tick < 18; tick++) {
                  tickComprehensiveStationOnce(helper, station, corePos);
               }

               if (station.lastCrafted() == 0 && station.maintainProductionWork() == 19) {
                  tickComprehensiveStationOnce(helper, station, corePos);
                  if (station.lastSlotInspections() != 1 || station.lastCrafted() != 1 || !input.getItem(0).isEmpty() || !input.getItem(1).isEmpty()
                     || !output.getItem(0).is(Items.FIREWORK_ROCKET) || output.getItem(0).getCount() != 3) {
                     helper.fail(
                        "Maintain-stock clock failed to complete its cached target: inspections="
                           + station.lastSlotInspections()
                           + ", crafted="
                           + station.lastCrafted()
                           + ", input0="
                           + input.getItem(0)
                           + ", input1="
                           + input.getItem(1)
                           + ", output="
                           + output.getItem(0)
                     );
                  } else {
                     station.toggleRunning();
                     tickComprehensiveStationOnce(helper, station, corePos);
                     if (station.lastSlotInspections() == 0 && station.lastWorkCounters().slotInspections() == 0) {
                        helper.succeed();
                     } else {
                        helper.fail("Paused station retained stale blueprint-inspection work from the previous tick: " + station.lastWorkCounters());
                     }
                  }
               } else {
                  helper.fail("Maintain-stock completed before its independent one-second clock");
               }
            } else {
               helper.fail(
                  "Maintain-stock scan did not resume its cursor into an independent clock: inspections="
                     + station.lastSlotInspections()
                     + ", crafted="
                     + station.lastCrafted()
                     + ", work="
                     + station.maintainProductionWork()
               );
            }
         } else {
            helper.fail(
               "Maintain-stock scan exceeded its first-pass budget: inspections="
                  + station.lastSlotInspections()
                  + ", crafted="
                  + station.lastCrafted()
                  + ", status="
                  + station.workStatus()
            );
         }
      } else {
         helper.fail("Maintain scan budget fixture containers or ETG source were missing");
      }
   }

   private static void comprehensiveStationShellChangeInvalidatesImmediately(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      long initialGeneration = station.topologyGeneration();
      BlockPos shellPos = ComprehensiveStationStructure.shellPositions(corePos, front).get(0);
      helper.setBlock(shellPos, Blocks.AIR);
      tickComprehensiveStationOnce(helper, station, corePos);
      if (station.topologyGeneration() > initialGeneration && !station.structureComplete() && station.workStatus() == 2) {
         helper.succeed();
      } else {
         helper.fail(
            "Shell removal did not invalidate the cached station topology immediately: generation "
               + initialGeneration
               + " -> "
               + station.topologyGeneration()
               + ", complete="
               + station.structureComplete()
               + ", status="
               + station.workStatus()
         );
      }
   }

   private static void comprehensiveStationPresentsEveryBoundedEndpointInStablePages(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 13);
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.CHEST));
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      if (station.endpointCount() != 13 || station.endpointPageCount() != 2 || station.endpointExcludedCount() != 0 || !station.containerPresent(12)) {
         helper.fail(
            "Station hid a bounded endpoint after the first page: endpoints="
               + station.endpointCount()
               + ", pages="
               + station.endpointPageCount()
               + ", excluded="
               + station.endpointExcludedCount()
               + ", row13="
               + station.containerPresent(12)
         );
      } else {
         List<BlockPos> firstOrder = IntStream.range(0, station.endpointCount()).mapToObj(station::containerPos).toList();
         station.invalidateTopology();
         tickComprehensiveStationOnce(helper, station, corePos);
         List<BlockPos> refreshedOrder = IntStream.range(0, station.endpointCount()).mapToObj(station::containerPos).toList();
         if (!firstOrder.equals(refreshedOrder)) {
            helper.fail("Station endpoint row identity changed across an unchanged refresh");
         } else {
            helper.succeed();
         }
      }
   }

   private static void comprehensiveStationEndpointRowsExposeProvenanceAndAccessibility(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> external = externalStationPositions(corePos, front, 2);
      BlockPos directPos = external.get(0);
      BlockPos localInterfacePos = external.get(1);
      BlockPos remoteInterfacePos = corePos.offset(12, 0, 0);
      BlockPos remoteContainerPos = remoteInterfacePos.relative(Direction.NORTH);
      helper.setBlock(directPos, Blocks.CHEST);
      helper.setBlock(localInterfacePos, (Block)ModBlocks.STATION_LOGISTICS_INTERFACE.get());
      helper.setBlock(remoteInterfacePos, (Block)ModBlocks.STATION_LOGISTICS_INTERFACE.get());
      helper.setBlock(remoteContainerPos, Blocks.CHEST);
      LogisticsInterfaceBlockEntity local = (LogisticsInterfaceBlockEntity)helper.getBlockEntity(
         localInterfacePos, LogisticsInterfaceBlockEntity.class
      );
      LogisticsInterfaceBlockEntity remote = (LogisticsInterfaceBlockEntity)helper.getBlockEntity(
         remoteInterfacePos, LogisticsInterfaceBlockEntity.class
      );
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      if (!LogisticsInterfaceBlockEntity.bindReciprocal(local, 1, remote, 2)) {
         helper.fail("Station endpoint provenance fixture could not bind its Logistics pair");
      } else {
         tickComprehensiveStation(helper, station, corePos);
         BlockPos worldDirectPos = helper.absolutePos(directPos);
         BlockPos worldRemoteContainerPos = helper.absolutePos(remoteContainerPos);
         int directIndex = -1;
         int remoteIndex = -1;

         for (int index = 0; index < station.endpointCount(); index++) {
            if (station.containerPos(index).equals(worldDirectPos)) {
               directIndex = index;
            }

            if (station.containerPos(index).equals(worldRemoteContainerPos)) {
               remoteIndex = index;
            }
         }

         if (directIndex >= 0
            && remoteIndex >= 0
            && station.containerProvenance(directIndex) == 0
            && station.containerProvenance(remoteIndex) == 1
            && station.containerAccessible(directIndex)
            && station.containerAccessible(remoteIndex)
            && station.lastEndpointProbes() == 130 + ComprehensiveStationWorkCounters.REMOTE_ENDPOINT_RESOLUTION_PROBES) {
            helper.succeed();
         } else {
            helper.fail(
               "Station endpoint rows did not expose direct/remote provenance and accessibility: direct="
                  + directIndex
                  + ", remote="
                  + remoteIndex
                  + ", endpointProbes="
                  + station.lastEndpointProbes()
            );
         }
      }
   }

   private static void comprehensiveStationNewEndpointRequiresExplicitEnable(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      helper.setBlock(stationFrontOutside(corePos, front), Blocks.CHEST);
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      if (station.endpointCount() != 1
         || station.containerMode(0) != 0
         || station.inputContainers() != 0
         || station.outputContainers() != 0
         || !station.configuredContainerModesForProjection().isEmpty()) {
         helper.fail(
            "New station endpoint received automation authority during discovery: mode="
               + station.containerMode(0)
               + ", input="
               + station.inputContainers()
               + ", output="
               + station.outputContainers()
               + ", saved="
               + station.configuredContainerModesForProjection().size()
         );
      } else {
         station.cycleContainerMode(0);
         tickComprehensiveStationOnce(helper, station, corePos);
         if (station.containerMode(0) == 1
            && station.inputContainers() == 1
            && station.outputContainers() == 0
            && station.configuredContainerModesForProjection().size() == 1) {
            helper.succeed();
         } else {
            helper.fail("Explicit endpoint enable did not grant exactly input authority");
         }
      }
   }

   private static void comprehensiveStationExcludesEndpointsBeyondGlobalCap(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 97);
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.BARREL));
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      containerPositions.forEach(pos -> station.setContainerModeForPosition(helper.absolutePos(pos), 3));
      tickComprehensiveStation(helper, station, corePos);
      int cap = 96;
      if (station.endpointCount() == cap && station.endpointExcludedCount() == 1 && station.linkedContainers() == cap && station.inputContainers() == cap
         && station.outputContainers() == cap && !station.containerPresent(cap)) {
         helper.succeed();
      } else {
         helper.fail(
            "Station global endpoint cap did not bound operational access: active="
               + station.endpointCount()
               + ", excluded="
               + station.endpointExcludedCount()
               + ", linked="
               + station.linkedContainers()
               + ", input="
               + station.inputContainers()
               + ", output="
               + station.outputContainers()
         );
      }
   }

   private static void comprehensiveStationSupportedScaleWorkCountersAreBounded(GameTestHelper helper) {
      BlockPos corePos = new BlockPos(8, 2, 8);
      Direction front = Direction.NORTH;
      placeCompleteComprehensiveStation(helper, corePos, front);
      List<BlockPos> containerPositions = externalStationPositions(corePos, front, 97);
      containerPositions.forEach(pos -> helper.setBlock(pos, Blocks.BARREL));
      ComprehensiveStationBlockEntity station = (ComprehensiveStationBlockEntity)helper.getBlockEntity(
         corePos, ComprehensiveStationBlockEntity.class
      );
      tickComprehensiveStation(helper, station, corePos);
      ComprehensiveStationWorkCounters observed = station.lastWorkCounters();
      if (!observed.fitsWithin(ComprehensiveStationWorkCounters.configuredLimit())
         || observed.topologyRefreshes() != 1
         || observed.structureCellsScanned() != 100
         || observed.endpointProbes() != 130) {
         helper.fail("Maximum-endpoint station refresh exceeded or escaped its deterministic work bounds: " + observed);
      } else {
         for (int activeStations : List.of(1, 16, 64)) {
            ComprehensiveStationWorkCounters.Aggregate bound = ComprehensiveStationWorkCounters.configuredLimit().scale(activeStations);
            if (bound.activeStations() != activeStations
               || bound.endpointProbes() != (long)ComprehensiveStationWorkCounters.MAX_ENDPOINT_PROBES_PER_REFRESH * activeStations
               || bound.inventorySlotsCaptured() != 256L * activeStations) {
               helper.fail(
                  "Station fleet work bound did not scale deterministically for " + activeStations + " active stations: " + bound
               );
               return;
            }
         }

         helper.succeed();
      }
   }

   private static void comprehensiveStationContainerModesPersistAsBoundedVersionedRecords(GameTestHelper helper) {
      ComprehensiveStationBlockEntity station = new ComprehensiveStationBlockEntity(
         BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
      );
      station.setContainerModeForPosition(new BlockPos(8, 2, 3), 1);
      station.setContainerModeForPosition(new BlockPos(4, 1, 9), 2);
      CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());
      if (saved.getIntOr("ContainerModesSchema", -1) != 1 || saved.getListOrEmpty("ContainerModes").size() != 2) {
         helper.fail("Station container modes were not written as the bounded versioned format");
      } else {
         CompoundTag encoded = new CompoundTag();
         encoded.putInt("ContainerModesSchema", 1);
         ListTag rows = new ListTag();
         CompoundTag valid = new CompoundTag();
         valid.putInt("X", 8);
         valid.putInt("Y", -10);
         valid.putInt("Z", 3);
         valid.putInt("Mode", 1);
         rows.add(valid);
         CompoundTag duplicate = valid.copy();
         duplicate.putInt("Mode", 2);
         rows.add(duplicate);
         CompoundTag missingCoordinate = new CompoundTag();
         missingCoordinate.putInt("X", 99);
         missingCoordinate.putInt("Z", 99);
         missingCoordinate.putInt("Mode", 2);
         rows.add(missingCoordinate);
         CompoundTag invalidMode = valid.copy();
         invalidMode.putInt("X", 100);
         invalidMode.putInt("Mode", 99);
         rows.add(invalidMode);

         for (int index = 0; index < 97; index++) {
            CompoundTag extra = new CompoundTag();
            extra.putInt("X", 200 + index);
            extra.putInt("Y", 1);
            extra.putInt("Z", 0);
            extra.putInt("Mode", 1);
            rows.add(extra);
         }

         encoded.put("ContainerModes", rows);
         ComprehensiveStationBlockEntity loaded = new ComprehensiveStationBlockEntity(
            BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
         );
         loaded.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), encoded));
         List<ComprehensiveStationBlockEntity.ContainerModeConfig> modes = loaded.configuredContainerModesForProjection();
         boolean firstWins = modes.stream().anyMatch(mode -> mode.pos().equals(new BlockPos(8, -10, 3)) && mode.mode() == 1);
         boolean invalidDropped = modes.stream().noneMatch(mode -> mode.pos().equals(new BlockPos(100, -10, 3)));
         if (modes.size() != 96 || !firstWins || !invalidDropped) {
            helper.fail(
               "Station mode persistence did not bound or sanitize records: size="
                  + modes.size()
                  + ", firstWins="
                  + firstWins
                  + ", invalidDropped="
                  + invalidDropped
            );
         } else {
            helper.succeed();
         }
      }
   }

   private static void comprehensiveStationModeSaveSizeStaysBoundedAfterChurn(GameTestHelper helper) {
      ComprehensiveStationBlockEntity station = new ComprehensiveStationBlockEntity(
         BlockPos.ZERO, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
      );

      for (int index = 0; index < 4096; index++) {
         station.setContainerModeForPosition(new BlockPos(index, index % 31 - 15, index * 17), 3);
      }

      CompoundTag saved = station.saveCustomOnly(helper.getLevel().registryAccess());

      int encodedBytes;
      try {
         encodedBytes = encodedNbtBytes(saved);
      } catch (IOException exception) {
         helper.fail("Station mode-size tracer could not encode NBT: " + exception.getMessage());
         return;
      }

      int rows = saved.getListOrEmpty("ContainerModes").size();
      if (rows == 96 && encodedBytes <= 16384) {
         helper.succeed();
      } else {
         helper.fail("Station mode persistence grew beyond its bound after churn: rows=" + rows + ", bytes=" + encodedBytes);
      }
   }
}
