package com.weldatra.engineering.gametest;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import com.weldatra.engineering.block.entity.ComprehensiveStationBlockEntity;
import com.weldatra.engineering.machine.ComprehensiveStationProductionTransaction;
import com.weldatra.engineering.machine.ComprehensiveStationRecipe;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.machine.DimensionUpdaterStructure;
import com.weldatra.engineering.machine.MatterUpdaterStructure;
import com.weldatra.engineering.menu.DimensionUpdaterMenu;
import com.weldatra.engineering.registry.ModBlocks;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class AutomationGameTests {

    private static void processingRecursiveReturnBlockageIsAtomic(final GameTestHelper helper) {
        final CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        final RecipeHolder<CraftingRecipe> planksHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        final NonNullList<ItemStack> planksRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        planksRawGrid.set(0, new ItemStack(Blocks.OAK_LOG));
        final ComprehensiveStationRecipe planksRecipe = ComprehensiveStationRecipe.snapshot(
                planksHolder.id().identifier().toString(), planksRawGrid,
                planksHolder.value().assemble(logInput));

        final CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        final RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        final NonNullList<ItemStack> stickRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        stickRawGrid.set(0, new ItemStack(Items.OAK_PLANKS));
        stickRawGrid.set(5, new ItemStack(Items.OAK_PLANKS));
        final ComprehensiveStationRecipe stickRecipe = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickRawGrid, stickHolder.value().assemble(stickInput));

        final TrackingContainer source = new TrackingContainer(1, 1);
        source.setItem(0, new ItemStack(Blocks.OAK_LOG));
        final TrackingContainer destination = new TrackingContainer(1);
        final AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        final AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);

        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), stickRecipe, List.of(planksRecipe, stickRecipe), destination,
                        List.of(sourceEndpoint), List.of(destinationEndpoint),
                        AutomationInventorySnapshot.capture(List.of(sourceEndpoint),
                                List.of(destinationEndpoint)),
                        16, 16);
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.OUTPUT_BLOCKED
                || !source.getItem(0).is(Blocks.OAK_LOG.asItem()) || source.getItem(0).getCount() != 1
                || !destination.isEmpty()) {
            helper.fail("Blocked recursive return consumed its source or exposed a final output");
            return;
        }
        helper.succeed();
    }

    private static void processingRecursiveSurplusReturnsToContributingSource(final GameTestHelper helper) {
        final CraftingInput logInput = CraftingInput.of(1, 1, List.of(new ItemStack(Blocks.OAK_LOG)));
        final RecipeHolder<CraftingRecipe> planksHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, logInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Oak plank recipe was unavailable"));
        final NonNullList<ItemStack> planksRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        planksRawGrid.set(0, new ItemStack(Blocks.OAK_LOG));
        final ComprehensiveStationRecipe planksRecipe = ComprehensiveStationRecipe.snapshot(
                planksHolder.id().identifier().toString(), planksRawGrid,
                planksHolder.value().assemble(logInput));

        final CraftingInput stickInput = CraftingInput.of(1, 2,
                List.of(new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.OAK_PLANKS)));
        final RecipeHolder<CraftingRecipe> stickHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, stickInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Stick recipe was unavailable"));
        final NonNullList<ItemStack> stickRawGrid = NonNullList.withSize(25, ItemStack.EMPTY);
        stickRawGrid.set(0, new ItemStack(Items.OAK_PLANKS));
        stickRawGrid.set(5, new ItemStack(Items.OAK_PLANKS));
        final ComprehensiveStationRecipe stickRecipe = ComprehensiveStationRecipe.snapshot(
                stickHolder.id().identifier().toString(), stickRawGrid, stickHolder.value().assemble(stickInput));

        final TrackingContainer unrelated = new TrackingContainer(1);
        final TrackingContainer contributingSource = new TrackingContainer(1);
        contributingSource.setItem(0, new ItemStack(Blocks.OAK_LOG));
        final TrackingContainer destination = new TrackingContainer(1);
        final List<AutomationInventoryEndpoint.Resolved> sources = List.of(
                new AutomationInventoryEndpoint.Resolved(unrelated, null,
                        AutomationInventoryEndpoint.Mode.INPUT),
                new AutomationInventoryEndpoint.Resolved(contributingSource, null,
                        AutomationInventoryEndpoint.Mode.BOTH));
        final List<AutomationInventoryEndpoint.Resolved> destinations = List.of(
                new AutomationInventoryEndpoint.Resolved(destination, null,
                        AutomationInventoryEndpoint.Mode.OUTPUT));
        final AutomationInventorySnapshot snapshot = AutomationInventorySnapshot.capture(sources, destinations);
        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), stickRecipe, List.of(planksRecipe, stickRecipe), destination,
                        sources, destinations, snapshot,
                        16, 16);
        final AutomationInventoryTransaction.CommitResult committed = ComprehensiveStationProductionTransaction
                .commit(plan, sources, destinations, snapshot);
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.READY
                || committed.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !unrelated.isEmpty()
                || !contributingSource.getItem(0).is(Items.OAK_PLANKS)
                || contributingSource.getItem(0).getCount() != 2
                || !destination.getItem(0).is(Items.STICK)
                || destination.getItem(0).getCount() != 4
                || snapshot.countMatching(sources, new ItemStack(Items.OAK_PLANKS)) != 2) {
            helper.fail("Recursive surplus escaped its contributing source or desynchronized the snapshot");
            return;
        }
        helper.succeed();
    }

    private static void processingRecursiveCycleIsRejected(final GameTestHelper helper) {
        final List<ItemStack> nineNuggets = Collections.nCopies(9, new ItemStack(Items.IRON_NUGGET));
        final CraftingInput ingotInput = CraftingInput.of(3, 3, nineNuggets);
        final RecipeHolder<CraftingRecipe> ingotHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, ingotInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Iron ingot recipe was unavailable"));
        final NonNullList<ItemStack> ingotRaw = NonNullList.withSize(25, ItemStack.EMPTY);
        // The station pattern is a 5-wide grid; fill its top-left 3x3 corner.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                ingotRaw.set(x + y * 5, new ItemStack(Items.IRON_NUGGET));
            }
        }
        final ComprehensiveStationRecipe ingotRecipe = ComprehensiveStationRecipe.snapshot(
                ingotHolder.id().identifier().toString(), ingotRaw, ingotHolder.value().assemble(ingotInput));

        final CraftingInput nuggetInput = CraftingInput.of(1, 1, List.of(new ItemStack(Items.IRON_INGOT)));
        final RecipeHolder<CraftingRecipe> nuggetHolder = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, nuggetInput, helper.getLevel())
                .orElseThrow(() -> helper.assertionException("Iron nugget recipe was unavailable"));
        final NonNullList<ItemStack> nuggetRaw = NonNullList.withSize(25, ItemStack.EMPTY);
        nuggetRaw.set(0, new ItemStack(Items.IRON_INGOT));
        final ComprehensiveStationRecipe nuggetRecipe = ComprehensiveStationRecipe.snapshot(
                nuggetHolder.id().identifier().toString(), nuggetRaw, nuggetHolder.value().assemble(nuggetInput));

        final TrackingContainer source = new TrackingContainer(1);
        final TrackingContainer destination = new TrackingContainer(1);
        final AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source, null, AutomationInventoryEndpoint.Mode.INPUT);
        final AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
        final ComprehensiveStationProductionTransaction.Plan plan = ComprehensiveStationProductionTransaction
                .planRecursive(helper.getLevel(), ingotRecipe, List.of(ingotRecipe, nuggetRecipe), destination,
                        List.of(sourceEndpoint), List.of(destinationEndpoint),
                        AutomationInventorySnapshot.capture(List.of(sourceEndpoint), List.of(destinationEndpoint)),
                        16, 16);
        if (plan.status() != ComprehensiveStationProductionTransaction.Status.RECURSION_CYCLE
                || !source.isEmpty() || !destination.isEmpty()) {
            helper.fail("Recursive recipe cycle was accepted or mutated an inventory");
            return;
        }
        helper.succeed();
    }

    private static void matterUpdaterRequiresControllerIdentity(final GameTestHelper helper) {
        final BlockPos center = new BlockPos(5, 3, 5);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    final int nonZeroAxes = (x == 0 ? 0 : 1) + (y == 0 ? 0 : 1) + (z == 0 ? 0 : 1);
                    final BlockPos position = center.offset(x, y, z);
                    final Block shellBlock = switch (nonZeroAxes) {
                        case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
                        case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
                        case 3 -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
                        default -> throw new IllegalStateException("Matter Updater shell offset was empty");
                    };
                    helper.setBlock(position, shellBlock);
                }
            }
        }
        helper.setBlock(center, Blocks.STONE);
        if (MatterUpdaterStructure.isComplete(helper.getLevel(),
                helper.absolutePos(center))) {
            helper.fail("Matter Updater shell formed without a Matter Updater controller");
            return;
        }
        helper.succeed();
    }

    private static void dimensionUpdaterKeepsCornerTouchingBoundariesIndependent(final GameTestHelper helper) {
        final BlockPos firstCore = new BlockPos(2, 2, 2);
        final BlockPos secondCore = new BlockPos(5, 2, 5);
        placeDimensionUpdaterRing(helper, firstCore);
        placeDimensionUpdaterRing(helper, secondCore);
        final DimensionUpdaterStructure.Result first =
                DimensionUpdaterStructure
                        .find(helper.getLevel(), helper.absolutePos(firstCore)).orElse(null);
        final DimensionUpdaterStructure.Result second =
                DimensionUpdaterStructure
                        .find(helper.getLevel(), helper.absolutePos(secondCore)).orElse(null);
        if (first == null || second == null || first.boundaryBlocks() != 8 || second.boundaryBlocks() != 8
                || first.interior().size() != 1 || second.interior().size() != 1) {
            helper.fail("Corner-touching Dimension Updater boundaries were merged or invalidated");
            return;
        }
        helper.succeed();
    }

    private static void dimensionUpdaterRejectsMultipleControllersInOneBoundary(final GameTestHelper helper) {
        final BlockPos firstCore = new BlockPos(4, 2, 4);
        final BlockPos secondCore = firstCore.offset(2, 0, 0);
        placeDimensionUpdaterRing(helper, firstCore);
        helper.setBlock(secondCore, ModBlocks.DIMENSION_UPDATER_CORE.get());

        final BlockPos ambiguousBoundary = firstCore.offset(1, 0, 2);
        final boolean firstResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(firstCore)).isPresent();
        final boolean secondResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(secondCore)).isPresent();
        final boolean connectedResolved = DimensionUpdaterStructure
                .findConnectedTo(helper.getLevel(), helper.absolutePos(ambiguousBoundary)).isPresent();
        if (firstResolved || secondResolved || connectedResolved) {
            helper.fail("A Dimension Updater boundary with multiple controllers acquired an owner");
            return;
        }
        helper.succeed();
    }

    private static void dimensionUpdaterRejectsBranchedBoundary(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(4, 2, 4);
        placeDimensionUpdaterRing(helper, corePos);
        final BlockPos branchedPos = corePos.offset(1, 0, -1);
        helper.setBlock(branchedPos, ModBlocks.DIMENSION_FRAME.get());

        final boolean coreResolved = DimensionUpdaterStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).isPresent();
        final boolean branchedResolved = DimensionUpdaterStructure
                .findConnectedTo(helper.getLevel(), helper.absolutePos(branchedPos)).isPresent();
        if (coreResolved || branchedResolved) {
            helper.fail("A branched Dimension Updater boundary was accepted as one closed loop");
            return;
        }
        helper.succeed();
    }

    private static void dimensionUpdaterOpensControllerMenuFromEveryBoundaryBlock(
            final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(4, 2, 4);
        final BlockPos modulePos = corePos.offset(2, 0, 1);
        placeDimensionUpdaterRing(helper, corePos);
        helper.setBlock(modulePos, ModBlocks.DIMENSION_AGRICULTURE_MODULE.get());
        final ServerPlayer player =
                GameTestPlayers.createSurvival(helper);
        try {
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    if (x != 0 && x != 2 && z != 0 && z != 2) {
                        continue;
                    }
                    final BlockPos relativePosition = corePos.offset(x, 0, z);
                    final BlockPos absolutePosition = helper.absolutePos(relativePosition);
                    helper.useBlock(relativePosition, player, new BlockHitResult(
                            Vec3.atCenterOf(absolutePosition),
                            Direction.UP, absolutePosition, false));
                    if (!(player.containerMenu instanceof DimensionUpdaterMenu)) {
                        helper.fail("A complete Dimension Updater boundary block did not open its controller menu");
                        return;
                    }
                    player.closeContainer();
                }
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    private static void comprehensiveStationAcceptsHollowShell(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeHollowComprehensiveStation(helper, corePos, front);
        final ComprehensiveStationStructure.Result result = ComprehensiveStationStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        if (result == null || !result.complete()
                || result.boundaryBlocks() != ComprehensiveStationStructure.shellPositions(corePos, front).size()
                || !helper.getBlockState(corePos.relative(front.getOpposite(), 2).above()).isAir()) {
            helper.fail("Comprehensive Station did not accept its documented hollow 5x5x4 shell");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationAcceptsArbitraryRectangularCuboid(final GameTestHelper helper) {
        final ComprehensiveStationStructure.Bounds bounds = ComprehensiveStationStructure.bounds(
                new BlockPos(3, 1, 3), new BlockPos(9, 5, 8));
        final BlockPos corePos = new BlockPos(6, 2, 5);
        placeRectangularComprehensiveStation(helper, bounds, corePos, Direction.EAST);
        final ComprehensiveStationStructure.Result result = ComprehensiveStationStructure
                .find(helper.getLevel(), helper.absolutePos(corePos)).orElse(null);
        if (result == null || !result.complete() || result.bounds().xSize() != 7
                || result.bounds().ySize() != 5 || result.bounds().zSize() != 6
                || result.boundaryBlocks() != 150) {
            helper.fail("Comprehensive Station rejected a complete arbitrary rectangular cuboid");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationRejectsInternalComponentOnOuterWall(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeCompleteComprehensiveStation(helper, corePos, front);
        final BlockPos invalidOuterComponent = ComprehensiveStationStructure.shellPositions(corePos, front).get(1);
        helper.setBlock(invalidOuterComponent, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
        if (ComprehensiveStationStructure.find(helper.getLevel(), helper.absolutePos(corePos)).isPresent()) {
            helper.fail("Comprehensive Station accepted a processing matrix on its outer wall");
            return;
        }
        helper.succeed();
    }

    private static void comprehensiveStationResolvesControllerFromEveryOuterWall(final GameTestHelper helper) {
        final ComprehensiveStationStructure.Bounds bounds = ComprehensiveStationStructure.bounds(
                new BlockPos(3, 1, 3), new BlockPos(9, 5, 8));
        final BlockPos corePos = new BlockPos(6, 2, 5);
        placeRectangularComprehensiveStation(helper, bounds, corePos, Direction.SOUTH);
        final List<BlockPos> wallSamples = List.of(
                new BlockPos(bounds.min().getX(), 3, 5),
                new BlockPos(bounds.max().getX(), 3, 5),
                new BlockPos(6, bounds.min().getY(), 5),
                new BlockPos(6, bounds.max().getY(), 5),
                new BlockPos(6, 3, bounds.min().getZ()),
                new BlockPos(6, 3, bounds.max().getZ()));
        final BlockPos worldCorePos = helper.absolutePos(corePos);
        for (final BlockPos wallSample : wallSamples) {
            final BlockPos resolvedCore = ComprehensiveStationStructure
                    .completeCoreForShellBlock(helper.getLevel(), helper.absolutePos(wallSample));
            if (!worldCorePos.equals(resolvedCore)) {
                helper.fail("Comprehensive Station wall did not resolve its controller at " + wallSample);
                return;
            }
        }
        helper.succeed();
    }

    private static void comprehensiveStationReportsPartialShellProgress(final GameTestHelper helper) {
        final BlockPos corePos = new BlockPos(8, 2, 8);
        final Direction front = Direction.NORTH;
        placeHollowComprehensiveStation(helper, corePos, front);
        final List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        helper.setBlock(shell.getLast(), Blocks.AIR);
        final ComprehensiveStationBlockEntity station = helper.getBlockEntity(
                corePos, ComprehensiveStationBlockEntity.class);
        tickComprehensiveStationOnce(helper, station, corePos);
        if (station.structureComplete() || station.boundaryBlocks() != 81) {
            helper.fail("Incomplete Comprehensive Station discarded its exact shell progress: "
                    + station.boundaryBlocks() + "/82");
            return;
        }
        helper.succeed();
    }
}
