/*
 * Registers five GameTests for Teleport Portal frame detection and for the anchor's stone slot,
 * each wrapped in a DirectGameTestInstance that runs a consumer. The frame tests build a rectangle
 * of teleport base blocks with buildFrame, sometimes add a second anchor, and call
 * TeleportPortalStructure.resolve from the anchor's absolute position. Only the single-anchor
 * frame is expected to resolve. The stone-slot test reuses the same frame and checks the anchor
 * block's HAS_STONE state as its item slot changes.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.TeleportAnchorBlock;
import com.weldatra.engineering.block.entity.TeleportAnchorBlockEntity;
import com.weldatra.engineering.portal.TeleportPortalStructure;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class TeleportPortalGameTests {
    private TeleportPortalGameTests() {
    }

    /**
     * The X and Z variants share one method through lambdas, differing only in the axis passed to
     * buildFrame and checked on the result.
     */
    public static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("teleport_portal/default"),
                new TestEnvironmentDefinition.AllOf());
        register(event, environment, "minimum_x_frame_accepts_missing_corners",
                helper -> minimumFrameAcceptsMissingCorners(helper, Direction.Axis.X));
        register(event, environment, "minimum_z_frame_accepts_missing_corners",
                helper -> minimumFrameAcceptsMissingCorners(helper, Direction.Axis.Z));
        register(event, environment, "required_frame_rejects_second_anchor", TeleportPortalGameTests::requiredFrameRejectsSecondAnchor);
        register(event, environment, "optional_corner_rejects_second_anchor", TeleportPortalGameTests::optionalCornerRejectsSecondAnchor);
        register(event, environment, "stone_slot_tracks_client_render_state", TeleportPortalGameTests::stoneSlotTracksClientRenderState);
    }

    /**
     * A 2-wide, 3-high opening with all four corners left empty must resolve, and the result must
     * report those dimensions and the requested axis.
     */
    private static void minimumFrameAcceptsMissingCorners(GameTestHelper helper, Direction.Axis axis) {
        Frame frame = buildFrame(helper, axis, 2, 3, false);
        Optional<TeleportPortalStructure> result = TeleportPortalStructure.resolve(
                helper.getLevel(), helper.absolutePos(frame.anchor()));
        if (result.isEmpty() || result.get().width() != 2 || result.get().height() != 3 || result.get().axis() != axis) {
            helper.fail("Minimum optional-corner portal frame was not resolved on axis " + axis);
            return;
        }
        helper.succeed();
    }

    /**
     * A 4×5 frame on X with a second anchor on its top edge must not resolve.
     */
    private static void requiredFrameRejectsSecondAnchor(GameTestHelper helper) {
        Frame frame = buildFrame(helper, Direction.Axis.X, 4, 5, true);
        if (TeleportPortalStructure.resolve(helper.getLevel(), helper.absolutePos(frame.anchor())).isPresent()) {
            helper.fail("Portal with two required-edge anchors was accepted");
            return;
        }
        helper.succeed();
    }

    /**
     * Adds an anchor at the bottom-left corner position that buildFrame leaves empty; bottomLeft
     * must equal buildFrame's (3, 2, 3) for this block to land on that corner.
     */
    private static void optionalCornerRejectsSecondAnchor(GameTestHelper helper) {
        Frame frame = buildFrame(helper, Direction.Axis.Z, 4, 5, false);
        BlockPos bottomLeft = new BlockPos(3, 2, 3);
        Direction right = TeleportPortalStructure.right(Direction.Axis.Z);
        helper.setBlock(bottomLeft.below().relative(right.getOpposite()), ModBlocks.TELEPORT_ANCHOR.get());
        if (TeleportPortalStructure.resolve(helper.getLevel(), helper.absolutePos(frame.anchor())).isPresent()) {
            helper.fail("Portal with an additional corner anchor was accepted");
            return;
        }
        helper.succeed();
    }

    /**
     * A teleport stone in slot 0 must set HAS_STONE on the anchor block, and removing one item
     * from that slot must clear it. The block state is read again from the level after each change
     * because block states are immutable and get replaced.
     */
    private static void stoneSlotTracksClientRenderState(GameTestHelper helper) {
        Frame frame = buildFrame(helper, Direction.Axis.X, 2, 3, false);
        TeleportAnchorBlockEntity anchor = helper.getBlockEntity(frame.anchor(), TeleportAnchorBlockEntity.class);
        anchor.setItem(0, new ItemStack(ModItems.TELEPORT_STONE.get()));
        if (!helper.getLevel().getBlockState(helper.absolutePos(frame.anchor())).getValue(TeleportAnchorBlock.HAS_STONE)) {
            helper.fail("Teleport stone did not update the anchor block state");
            return;
        }
        anchor.removeItem(0, 1);
        if (helper.getLevel().getBlockState(helper.absolutePos(frame.anchor())).getValue(TeleportAnchorBlock.HAS_STONE)) {
            helper.fail("Removing the teleport stone did not clear the anchor block state");
            return;
        }
        helper.succeed();
    }

    // Builds a frame without corner blocks; the anchor replaces the first block of the bottom edge.
    private static Frame buildFrame(
            GameTestHelper helper,
            Direction.Axis axis,
            int width,
            int height,
            boolean secondAnchor) {
        // For width 2 and height 3, the bottom and top edges sit one row below and at height above
        // bottomLeft over offsets 0–1, and the side columns sit at offsets -1 and width over
        // heights 0–2. That makes ten base blocks, and the four corner positions are never set.
        BlockPos bottomLeft = new BlockPos(3, 2, 3);
        Direction right = TeleportPortalStructure.right(axis);
        BlockPos anchor = bottomLeft.below();
        for (int horizontal = 0; horizontal < width; horizontal++) {
            helper.setBlock(bottomLeft.below().relative(right, horizontal), ModBlocks.TELEPORT_BASE.get());
            helper.setBlock(bottomLeft.above(height).relative(right, horizontal), ModBlocks.TELEPORT_BASE.get());
        }
        for (int vertical = 0; vertical < height; vertical++) {
            helper.setBlock(bottomLeft.above(vertical).relative(right.getOpposite()), ModBlocks.TELEPORT_BASE.get());
            helper.setBlock(bottomLeft.above(vertical).relative(right, width), ModBlocks.TELEPORT_BASE.get());
        }
        // Placed after the loops so it overwrites the base block at the start of the bottom edge.
        helper.setBlock(anchor, ModBlocks.TELEPORT_ANCHOR.get());
        if (secondAnchor) {
            // Replaces the last block of the top edge, a required edge position rather than a
            // corner.
            helper.setBlock(bottomLeft.above(height).relative(right, width - 1), ModBlocks.TELEPORT_ANCHOR.get());
        }
        return new Frame(anchor);
    }

    private static void register(
            RegisterGameTestsEvent event,
            Holder<TestEnvironmentDefinition<?>> environment,
            String name,
            Consumer<GameTestHelper> test) {
        // Uses the same teleport_portal/<name> form as the test-function key built in
        // DirectGameTestInstance.
        event.registerTest(id("teleport_portal/" + name),
                new DirectGameTestInstance(name, testData(environment), test));
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 100, 0, true,
                Rotation.NONE, false, 1, 1, false, 1);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Holds only the anchor's position relative to the test structure; callers apply absolutePos
     * when reading the level directly.
     */
    private record Frame(BlockPos anchor) {
    }

    /**
     * Runs the consumer given at registration; typeDescription labels these as Teleport Portal
     * GameTests.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(ResourceKey.create(Registries.TEST_FUNCTION,
                    TeleportPortalGameTests.id("teleport_portal/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Teleport Portal GameTest");
        }
    }
}
