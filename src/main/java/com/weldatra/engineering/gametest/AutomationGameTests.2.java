package com.weldatra.engineering.gametest;

import com.weldatra.engineering.automation.AutomationInventoryAccess;
import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventorySnapshot;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class AutomationGameTests {

    private static final class LimitedStackContainer extends SimpleContainer {
        private LimitedStackContainer(int size) {
            super(size);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }

    private static void limitedDestinationPreservesUnacceptedItems(GameTestHelper helper) {
        SimpleContainer destination = new LimitedStackContainer(1);
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 64));
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));

        ItemStack inserted = destination.getItem(0);
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || !inserted.is(Blocks.STONE.asItem()) || inserted.getCount() != 1) {
            helper.fail("Limited destination did not contain exactly one inserted stone");
            return;
        }
        ItemStack remaining = plan.remainder();
        if (!remaining.is(Blocks.STONE.asItem()) || remaining.getCount() != 63) {
            helper.fail("Limited destination did not preserve the sixty-three unaccepted stones");
            return;
        }
        helper.succeed();
    }

    private static void inventoryPermissionsComposeContainerAndFaceRules(GameTestHelper helper) {
        ItemStack stone = new ItemStack(Blocks.STONE);
        Container destination = new SimpleContainer(1);
        PermissionRestrictedContainer containerInsertDenied =
                new PermissionRestrictedContainer(false, true, true, true);
        PermissionRestrictedContainer faceInsertDenied =
                new PermissionRestrictedContainer(true, false, true, true);
        PermissionRestrictedContainer containerExtractDenied =
                new PermissionRestrictedContainer(true, true, false, true);
        PermissionRestrictedContainer faceExtractDenied =
                new PermissionRestrictedContainer(true, true, true, false);
        PermissionRestrictedContainer fullyAllowed =
                new PermissionRestrictedContainer(true, true, true, true);
        AutomationInventoryEndpoint.Resolved inputOnly = new AutomationInventoryEndpoint.Resolved(
                fullyAllowed,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved outputOnly = new AutomationInventoryEndpoint.Resolved(
                fullyAllowed,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        if (AutomationInventoryAccess.canInsert(containerInsertDenied, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canInsert(faceInsertDenied, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canExtract(containerExtractDenied, destination, 0, stone, Direction.UP)
                || AutomationInventoryAccess.canExtract(faceExtractDenied, destination, 0, stone, Direction.UP)) {
            helper.fail("Automation permission composition accepted a rejected container or face rule");
            return;
        }
        if (!AutomationInventoryAccess.canInsert(fullyAllowed, 0, stone, Direction.UP)
                || !AutomationInventoryAccess.canExtract(fullyAllowed, destination, 0, stone, Direction.UP)) {
            helper.fail("Automation permission composition rejected fully allowed access");
            return;
        }
        if (AutomationInventoryAccess.canInsert(inputOnly, 0, stone)
                || !AutomationInventoryAccess.canExtract(inputOnly, destination, 0, stone)
                || !AutomationInventoryAccess.canInsert(outputOnly, 0, stone)
                || AutomationInventoryAccess.canExtract(outputOnly, destination, 0, stone)) {
            helper.fail("Automation endpoint mode did not compose with slot and container permissions");
            return;
        }
        helper.succeed();
    }

    private static void sidedInventoryWithoutContactFaceIsInaccessible(GameTestHelper helper) {
        PermissionRestrictedContainer sided = new PermissionRestrictedContainer(true, true, true, true);
        SimpleContainer unsided = new SimpleContainer(1);
        ItemStack stone = new ItemStack(Blocks.STONE);
        if (AutomationInventoryAccess.visibleSlots(sided, null).length != 0
                || AutomationInventoryAccess.canInsert(sided, 0, stone, null)
                || AutomationInventoryAccess.canExtract(sided, unsided, 0, stone, null)) {
            helper.fail("Sided automation endpoint invented access without a physical contact face");
            return;
        }
        if (!Arrays.equals(AutomationInventoryAccess.visibleSlots(unsided, null), new int[] { 0 })
                || !AutomationInventoryAccess.canInsert(unsided, 0, stone, null)
                || !AutomationInventoryAccess.canExtract(unsided, sided, 0, stone, null)) {
            helper.fail("Unsided automation endpoint unexpectedly required a physical contact face");
            return;
        }
        helper.succeed();
    }

    private static void inventoryEndpointDetectsBlockEntityReplacement(GameTestHelper helper) {
        BlockPos relativePos = new BlockPos(1, 1, 1);
        BlockPos worldPos = helper.absolutePos(relativePos);
        helper.setBlock(relativePos, Blocks.CHEST);
        AutomationInventoryEndpoint endpoint = AutomationInventoryEndpoint.capture(
                helper.getLevel(),
                worldPos,
                Direction.UP,
                AutomationInventoryEndpoint.Provenance.DIRECT_ADJACENCY,
                AutomationInventoryEndpoint.Mode.BOTH
        ).orElseThrow();
        if (endpoint.resolve(helper.getLevel()).isEmpty()) {
            helper.fail("Freshly captured inventory endpoint did not resolve");
            return;
        }
        helper.setBlock(relativePos, Blocks.AIR);
        helper.setBlock(relativePos, Blocks.CHEST);
        if (endpoint.resolve(helper.getLevel()).isPresent()) {
            helper.fail("Inventory endpoint accepted a replacement block entity at the same position");
            return;
        }
        helper.succeed();
    }

    private static void inventoryCapacityPreservesComponentIdentity(GameTestHelper helper) {
        SimpleContainer destination = new SimpleContainer(1);
        ItemStack existing = new ItemStack(Blocks.STONE, 10);
        existing.set(DataComponents.CUSTOM_NAME, Component.literal("existing"));
        ItemStack different = new ItemStack(Blocks.STONE, 4);
        different.set(DataComponents.CUSTOM_NAME, Component.literal("different"));
        ItemStack matching = existing.copyWithCount(4);

        if (AutomationInventoryAccess.insertionCapacity(destination, existing, different) != 0) {
            helper.fail("Automation capacity merged equal items with different data components");
            return;
        }
        if (AutomationInventoryAccess.insertionCapacity(destination, existing, matching) != 54) {
            helper.fail("Automation capacity rejected equal component-bearing stacks");
            return;
        }
        helper.succeed();
    }

    private static void inventoryInsertionPlanningIsSideEffectFree(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(2);
        destination.setItem(0, new ItemStack(Blocks.STONE, 63));
        destination.resetMutationCounts();
        ItemStack beforeFirst = destination.getItem(0).copy();
        ItemStack beforeSecond = destination.getItem(1).copy();
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );

        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 2));
        if (plan.acceptedCount() != 2 || !plan.remainder().isEmpty() || plan.deltas().size() != 2) {
            helper.fail("Insertion planner did not describe the exact two-slot acceptance");
            return;
        }
        if (destination.setItemCount() != 0 || destination.changedCount() != 0
                || !ItemStack.matches(beforeFirst, destination.getItem(0))
                || !ItemStack.matches(beforeSecond, destination.getItem(1))) {
            helper.fail("Insertion planning mutated inventory or dirty state");
            return;
        }
        ItemStack leakedAfter = plan.deltas().getFirst().after();
        leakedAfter.grow(20);
        if (plan.deltas().getFirst().after().getCount() != 64) {
            helper.fail("Insertion plan leaked a mutable ItemStack snapshot");
            return;
        }
        helper.succeed();
    }

    private static void inventorySnapshotAppliesCommittedLocalDeltas(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(1);
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        List<AutomationInventoryEndpoint.Resolved> endpoints = List.of(endpoint);
        AutomationInventorySnapshot snapshot = AutomationInventorySnapshot.capture(endpoints);
        if (destination.getItemCount() != 1) {
            helper.fail("Inventory snapshot did not capture each destination slot exactly once");
            return;
        }

        AutomationInventoryTransaction.BatchInsertionPlan first =
                AutomationInventoryTransaction.planInsertions(endpoints, List.of(new ItemStack(Blocks.STONE)), snapshot);
        AutomationInventoryTransaction.CommitResult firstCommit =
                AutomationInventoryTransaction.commitInsertions(first, endpoints);
        if (firstCommit.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            helper.fail("First snapshot-backed insertion did not commit");
            return;
        }
        snapshot.applyCommittedInsertions(first, endpoints);
        destination.resetReadCount();

        AutomationInventoryTransaction.BatchInsertionPlan second =
                AutomationInventoryTransaction.planInsertions(endpoints, List.of(new ItemStack(Blocks.STONE)), snapshot);
        if (destination.getItemCount() != 0 || !second.complete() || second.deltas().size() != 1
                || second.deltas().get(0).before().getCount() != 1
                || second.deltas().get(0).after().getCount() != 2) {
            helper.fail("Later planning reread live inventory or ignored the committed local delta: reads="
                    + destination.getItemCount() + ", deltas=" + second.deltas().size());
            return;
        }
        helper.succeed();
    }

    private static void inventorySnapshotCaptureCursorIsBounded(GameTestHelper helper) {
        TrackingContainer container = new TrackingContainer(300);
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                container,
                Direction.UP,
                AutomationInventoryEndpoint.Mode.BOTH
        );
        AutomationInventorySnapshot.CaptureCursor cursor =
                AutomationInventorySnapshot.beginCapture(List.of(endpoint));
        int first = cursor.capture(128);
        int second = cursor.capture(128);
        int third = cursor.capture(128);
        AutomationInventorySnapshot snapshot = cursor.snapshot();
        if (first != 128 || second != 128 || third != 44 || !cursor.complete()
                || cursor.totalSlots() != 300 || snapshot.capturedSlots() != 300 || container.getItemCount() != 300) {
            helper.fail("Inventory snapshot cursor did not honor or resume its slot budget: "
                    + first + ", " + second + ", " + third
                    + ", complete=" + cursor.complete()
                    + ", total=" + cursor.totalSlots()
                    + ", reads=" + container.getItemCount());
            return;
        }
        helper.succeed();
    }

    private static void inventoryInsertionCommitRejectsStaleDestination(GameTestHelper helper) {
        TrackingContainer destination = new TrackingContainer(2);
        destination.setItem(0, new ItemStack(Blocks.STONE, 63));
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        AutomationInventoryTransaction.InsertionPlan plan =
                AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE, 2));

        destination.setItem(0, new ItemStack(Blocks.DIRT));
        destination.resetMutationCounts();
        ItemStack staleFirst = destination.getItem(0).copy();
        ItemStack untouchedSecond = destination.getItem(1).copy();
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));

        if (result.status() != AutomationInventoryTransaction.CommitStatus.STALE) {
            helper.fail("Changed destination did not return a stale transaction result");
            return;
        }
        if (destination.setItemCount() != 0 || destination.changedCount() != 0
                || !ItemStack.matches(staleFirst, destination.getItem(0))
                || !ItemStack.matches(untouchedSecond, destination.getItem(1))) {
            helper.fail("Stale insertion commit mutated a destination slot or dirty state");
            return;
        }
        helper.succeed();
    }

    private static void inventoryTransferCommitsOnlyPartialAcceptance(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer destination = new TrackingContainer(1, 1);
        source.setItem(0, new ItemStack(Blocks.STONE, 64));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );

        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                List.of(destinationEndpoint),
                64
        );
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, List.of(destinationEndpoint));

        if (plan.acceptedCount() != 1 || plan.remainder().getCount() != 63
                || result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 1) {
            helper.fail("Partial transfer did not plan and commit exactly one accepted item");
            return;
        }
        if (!source.getItem(0).is(Blocks.STONE.asItem()) || source.getItem(0).getCount() != 63
                || !destination.getItem(0).is(Blocks.STONE.asItem()) || destination.getItem(0).getCount() != 1
                || source.getItem(0).getCount() + destination.getItem(0).getCount() != 64) {
            helper.fail("Partial transfer did not conserve source and destination item counts");
            return;
        }
        helper.succeed();
    }

    private static void inventoryTransferRejectsStaleSourceComponents(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer destination = new TrackingContainer(1);
        ItemStack plannedSource = new ItemStack(Blocks.STONE, 8);
        plannedSource.set(DataComponents.CUSTOM_NAME, Component.literal("planned"));
        source.setItem(0, plannedSource);
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        AutomationInventoryEndpoint.Resolved destinationEndpoint = new AutomationInventoryEndpoint.Resolved(
                destination,
                null,
                AutomationInventoryEndpoint.Mode.OUTPUT
        );
        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                List.of(destinationEndpoint),
                8
        );

        ItemStack changedSource = plannedSource.copy();
        changedSource.set(DataComponents.CUSTOM_NAME, Component.literal("changed"));
        source.setItem(0, changedSource);
        source.resetMutationCounts();
        destination.resetMutationCounts();
        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, List.of(destinationEndpoint));

        if (result.status() != AutomationInventoryTransaction.CommitStatus.STALE
                || !ItemStack.matches(changedSource, source.getItem(0))
                || !destination.getItem(0).isEmpty() || source.setItemCount() != 0 || source.changedCount() != 0
                || destination.setItemCount() != 0 || destination.changedCount() != 0) {
            helper.fail("Stale source component change was not rejected without mutation");
            return;
        }
        helper.succeed();
    }

    private static void inventoryTransferConservesComponentsAcrossMultipleSlots(GameTestHelper helper) {
        TrackingContainer source = new TrackingContainer(1);
        TrackingContainer first = new TrackingContainer(1);
        TrackingContainer mismatched = new TrackingContainer(1);
        TrackingContainer second = new TrackingContainer(1);
        TrackingContainer third = new TrackingContainer(1, 3);
        ItemStack componentStack = new ItemStack(Blocks.STONE, 10);
        componentStack.set(DataComponents.CUSTOM_NAME, Component.literal("component-a"));
        ItemStack mismatchStack = new ItemStack(Blocks.STONE, 60);
        mismatchStack.set(DataComponents.CUSTOM_NAME, Component.literal("component-b"));
        source.setItem(0, componentStack);
        first.setItem(0, componentStack.copyWithCount(62));
        mismatched.setItem(0, mismatchStack);
        second.setItem(0, componentStack.copyWithCount(63));
        AutomationInventoryEndpoint.Resolved sourceEndpoint = new AutomationInventoryEndpoint.Resolved(
                source,
                null,
                AutomationInventoryEndpoint.Mode.INPUT
        );
        List<AutomationInventoryEndpoint.Resolved> destinations = List.of(
                new AutomationInventoryEndpoint.Resolved(
                        first,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        mismatched,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        second,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                ),
                new AutomationInventoryEndpoint.Resolved(
                        third,
                        null,
                        AutomationInventoryEndpoint.Mode.OUTPUT
                )
        );
        AutomationInventoryTransaction.TransferPlan plan = AutomationInventoryTransaction.planTransfer(
                sourceEndpoint,
                0,
                destinations,
                6
        );

        AutomationInventoryTransaction.CommitResult result =
                AutomationInventoryTransaction.commitTransfer(plan, sourceEndpoint, destinations);
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED
                || result.movedCount() != 6
                || source.getItem(0).getCount() != 4
                || first.getItem(0).getCount() != 64
                || second.getItem(0).getCount() != 64
                || third.getItem(0).getCount() != 3
                || !ItemStack.matches(mismatchStack, mismatched.getItem(0))) {
            helper.fail("Multi-slot transfer did not preserve exact component-bearing counts");
            return;
        }
        for (ItemStack moved : List.of(first.getItem(0), second.getItem(0), third.getItem(0))) {
            if (!ItemStack.isSameItemSameComponents(componentStack, moved)) {
                helper.fail("Multi-slot transfer changed a moved stack's component identity");
                return;
            }
        }
        int conserved = source.getItem(0).getCount()
                + first.getItem(0).getCount()
                + second.getItem(0).getCount()
                + third.getItem(0).getCount();
        if (conserved != 135) {
            helper.fail("Multi-slot transfer violated exact item conservation");
            return;
        }
        helper.succeed();
    }
}
