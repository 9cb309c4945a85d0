package com.weldatra.engineering.gametest;

import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;

public final class AutomationGameTests {

    private static void sidedDestinationUsesOnlySlotsExposedForFace(GameTestHelper helper) {
        FaceRestrictedContainer destination = new FaceRestrictedContainer();
        AutomationInventoryEndpoint.Resolved endpoint = new AutomationInventoryEndpoint.Resolved(destination, Direction.UP, AutomationInventoryEndpoint.Mode.OUTPUT);
        AutomationInventoryTransaction.InsertionPlan plan = AutomationInventoryTransaction.planInsertion(List.of(endpoint), new ItemStack(Blocks.STONE));
        AutomationInventoryTransaction.CommitResult result = AutomationInventoryTransaction.commitInsertion(plan, List.of(endpoint));
        if (result.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED || !plan.remainder().isEmpty()) {
            helper.fail("Sided destination rejected an item despite having one exposed empty slot");
            return;
        }
        if (!destination.getItem(0).isEmpty() || !destination.getItem(1).is(Blocks.STONE.asItem()) || destination.getItem(1).getCount() != 1) {
            helper.fail("Sided destination used a slot that was not exposed for the contacted face");
            return;
        }
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true, Rotation.NONE, false, 1, 1, false, 1);
    }

    private static final class LimitedStackContainer extends SimpleContainer {
        private LimitedStackContainer(int size) {
            super(size);
        }

        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }

    private static final class FaceRestrictedContainer extends SimpleContainer implements WorldlyContainer {
        private FaceRestrictedContainer() {
            super(2);
        }

        public int[] getSlotsForFace(Direction side) {
            return side == Direction.UP ? new int[]{1} : new int[0];
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }
    }

    // Exposes duplicate and out-of-range slot indices on the top face.
    private static final class MalformedFaceContainer extends SimpleContainer implements WorldlyContainer {
        private MalformedFaceContainer() {
            super(3);
        }

        public int[] getSlotsForFace(Direction side) {
            return side == Direction.UP ? new int[]{1, 1, -1, 2, 99} : new int[0];
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }
    }

    private static final class PermissionRestrictedContainer extends SimpleContainer implements WorldlyContainer {
        private final boolean containerInsertAllowed;
        private final boolean faceInsertAllowed;
        private final boolean containerExtractAllowed;
        private final boolean faceExtractAllowed;

        private PermissionRestrictedContainer(boolean containerInsertAllowed, boolean faceInsertAllowed, boolean containerExtractAllowed, boolean faceExtractAllowed) {
            super(1);
            this.containerInsertAllowed = containerInsertAllowed;
            this.faceInsertAllowed = faceInsertAllowed;
            this.containerExtractAllowed = containerExtractAllowed;
            this.faceExtractAllowed = faceExtractAllowed;
        }

        public int[] getSlotsForFace(Direction side) {
            return new int[]{0};
        }

        public boolean canPlaceItem(int index, ItemStack stack) {
            return this.containerInsertAllowed;
        }

        public boolean canTakeItem(Container target, int index, ItemStack stack) {
            return this.containerExtractAllowed;
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return this.faceInsertAllowed;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return this.faceExtractAllowed;
        }
    }

    private static class TrackingContainer extends SimpleContainer {
        private final int maxStackSize;
        private int getItemCount;
        private int setItemCount;
        private int changedCount;

        private TrackingContainer(int size) {
            this(size, 64);
        }

        private TrackingContainer(int size, int maxStackSize) {
            super(size);
            this.maxStackSize = maxStackSize;
        }

        public int getMaxStackSize(ItemStack stack) {
            return Math.min(this.maxStackSize, super.getMaxStackSize(stack));
        }

        public ItemStack getItem(int slotIndex) {
            ++this.getItemCount;
            return super.getItem(slotIndex);
        }

        public void setItem(int slotIndex, ItemStack stack) {
            ++this.setItemCount;
            super.setItem(slotIndex, stack);
        }

        public void setChanged() {
            ++this.changedCount;
            super.setChanged();
        }

        protected final void resetMutationCounts() {
            this.setItemCount = 0;
            this.changedCount = 0;
        }

        protected final void resetReadCount() {
            this.getItemCount = 0;
        }

        protected final int getItemCount() {
            return this.getItemCount;
        }

        protected final int setItemCount() {
            return this.setItemCount;
        }

        protected final int changedCount() {
            return this.changedCount;
        }
    }

    private static final class TrackingFaceContainer extends TrackingContainer implements WorldlyContainer {
        private TrackingFaceContainer() {
            this(64);
        }

        private TrackingFaceContainer(int maxStackSize) {
            super(2, maxStackSize);
        }

        public int[] getSlotsForFace(Direction side) {
            return side == Direction.UP ? new int[]{1} : new int[0];
        }

        public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }

        public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction) {
            return true;
        }
    }

    // Once armed, replaces the source's first slot on the next read of this container.
    private static final class SourceChangingDestination extends TrackingContainer {
        private final Container source;
        private boolean armed;

        private SourceChangingDestination(Container source) {
            super(1);
            this.source = source;
        }

        private void arm() {
            this.armed = true;
        }

        public ItemStack getItem(int slotIndex) {
            if (this.armed) {
                this.armed = false;
                this.source.setItem(0, new ItemStack(Blocks.DIRT, 8));
            }
            return super.getItem(slotIndex);
        }
    }

    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> data, Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION, AutomationGameTests.id("automation/" + name)), data);
            this.test = test;
        }

        public void run(GameTestHelper helper) {
            this.test.accept(helper);
        }

        protected MutableComponent typeDescription() {
            return Component.literal("ETG Automation GameTest");
        }
    }
}
