/*
 * Registers seven NeoForge GameTests covering redstone wire and ordinary blocks across several
 * stages: material resolution, blueprint encoding, rotation, material bills, placement
 * verification, capability manifest checks and marker cleanup. register creates one shared
 * environment and wraps each static test method in a DirectGameTestInstance, which hands the
 * GameTestHelper straight to that method. Most tests start from the same east-west wire state
 * built by eastWestWire. They compare what ProjectionMaterialAdapter resolves at runtime with a
 * fixed expectation or with the loaded capability manifest. Test methods report problems through
 * helper.fail, while assertManifestAdapter throws IllegalStateException.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.projection.ProjectionBlueprintCodec;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionCapabilityManifest;
import com.weldatra.engineering.projection.ProjectionMarkerCleanupStore;
import com.weldatra.engineering.projection.ProjectionMaterialAdapter;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Static holder for the test methods; the private constructor keeps it from being instantiated.
 */
final class MckrRedstoneProjectionGameTests {
    private MckrRedstoneProjectionGameTests() {}

    /**
     * The environment holder returned by registerEnvironment is reused by every test, so all seven
     * share the single empty AllOf definition. Each registered id is mckr:projection/<name>, and
     * DirectGameTestInstance rebuilds its function key from the same name string, so the two must
     * stay identical when a test is added or renamed.
     */
    static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
            id("projection/default"),
            new TestEnvironmentDefinition.AllOf()
        );
        event.registerTest(id("projection/redstone_wire_material"), new DirectGameTestInstance(
            "redstone_wire_material",
            testData(environment),
            MckrRedstoneProjectionGameTests::redstoneWireUsesDustAsExecutableMaterial
        ));
        event.registerTest(id("projection/block_item_material"), new DirectGameTestInstance(
            "block_item_material",
            testData(environment),
            MckrRedstoneProjectionGameTests::ordinaryBlocksKeepTheirBlockItemMaterial
        ));
        event.registerTest(id("projection/redstone_wire_support"), new DirectGameTestInstance(
            "redstone_wire_support",
            testData(environment),
            MckrRedstoneProjectionGameTests::redstoneWireRequiresSupportBeforeRealization
        ));
        event.registerTest(id("projection/redstone_wire_round_trip"), new DirectGameTestInstance(
            "redstone_wire_round_trip",
            testData(environment),
            MckrRedstoneProjectionGameTests::redstoneWireRoundTripsCodecDirectionAndMaterialBill
        ));
        event.registerTest(id("projection/capability_manifest"), new DirectGameTestInstance(
            "capability_manifest",
            testData(environment),
            MckrRedstoneProjectionGameTests::capabilityManifestMatchesRuntimeAdapter
        ));
        event.registerTest(id("projection/functional_building_capability_manifest"), new DirectGameTestInstance(
            "functional_building_capability_manifest",
            testData(environment),
            MckrRedstoneProjectionGameTests::functionalBuildingCapabilitiesMatchRuntimeAdapter
        ));
        event.registerTest(id("projection/redstone_wire_marker_cleanup"), new DirectGameTestInstance(
            "redstone_wire_marker_cleanup",
            testData(environment),
            MckrRedstoneProjectionGameTests::redstoneWireMarkerCleanupUsesMaterialAdapter
        ));
    }

    /**
     * Checks the adapter in both directions: wire state to dust, then dust back to a wire
     * capability.
     */
    private static void redstoneWireUsesDustAsExecutableMaterial(GameTestHelper helper) {
        BlockState wire = eastWestWire();
        // orElseThrow turns an unsupported state into a NoSuchElementException, which fails the
        // test just as a failed check would.
        ProjectionMaterialAdapter.Resolution material = ProjectionMaterialAdapter.resolve(wire).orElseThrow();
        if (!material.requiredStack().is(Items.REDSTONE)) {
            helper.fail("Redstone wire projection did not require redstone dust");
        }
        // equals compares the whole state, so all four side values and POWER 0 must survive
        // resolution, not just the block type.
        if (!material.placementState().equals(wire)) {
            helper.fail("Redstone wire projection lost its exact directional BlockState");
        }
        ProjectionMaterialAdapter.Resolution fromDust = ProjectionMaterialAdapter.resolve(
            material.requiredStack()
        ).orElseThrow();
        // Resolving from the dust stack only has to yield some redstone wire state, not the exact
        // east-west one; matches separately confirms that the original wire state accepts the dust
        // stack.
        if (!fromDust.placementState().is(Blocks.REDSTONE_WIRE) ||
            !ProjectionMaterialAdapter.matches(wire, material.requiredStack())) {
            helper.fail("Redstone dust did not resolve back to a compatible wire capability");
        }
        // The task targets relative (0, 1, 0) converted to absolute coordinates; only
        // executability is checked here, nothing is placed.
        ProjectionTask task = ProjectionTask.blueprint(
            helper.absolutePos(new BlockPos(0, 1, 0)),
            material.requiredStack(),
            material.placementState()
        );
        if (!task.hasExecutableStructure()) {
            helper.fail("Redstone dust backed wire task was not executable");
        }
        helper.succeed();
    }

    /**
     * Loads the manifest and cross-checks its redstone wire entry and five redstone-related blocks
     * against the live adapter.
     */
    private static void capabilityManifestMatchesRuntimeAdapter(GameTestHelper helper) {
        ProjectionCapabilityManifest manifest = ProjectionCapabilityManifest.load();
        ProjectionCapabilityManifest.Override wire = manifest.override("minecraft:redstone_wire").orElseThrow();
        ProjectionMaterialAdapter.Resolution runtime = ProjectionMaterialAdapter.resolve(eastWestWire()).orElseThrow();
        // The adapter's item is turned into its registry id string, so it can be compared with the
        // manifest's string materialItemId.
        String runtimeMaterial = BuiltInRegistries.ITEM.getKey(runtime.requiredStack().getItem()).toString();
        // The manifest's target fields must match these exact strings; any other runtime target in
        // the manifest fails this test.
        if (!manifest.target().minecraftVersion().equals("26.1.2") ||
            !manifest.target().loader().equals("neoforge") ||
            !manifest.target().loaderVersion().equals("26.1.2.76")) {
            helper.fail("Projection capability manifest did not identify the exact target runtime");
        }
        // Every field of the wire entry must agree: projectable, same adapter id, same material
        // item, exact-block-state placement and support required.
        if (!wire.projectable() ||
            !wire.adapterId().equals(runtime.adapterId()) ||
            !wire.materialItemId().equals(runtimeMaterial) ||
            !wire.placement().equals("exact-block-state") ||
            !wire.requiresSupport()) {
            helper.fail("Redstone wire manifest entry diverged from its runtime material adapter");
        }
        // Chest, hopper and lamp are expected to stand without support, while comparator and torch
        // must be flagged as needing it.
        assertManifestAdapter(manifest, Blocks.CHEST.defaultBlockState(), false);
        assertManifestAdapter(manifest, Blocks.HOPPER.defaultBlockState(), false);
        assertManifestAdapter(manifest, Blocks.COMPARATOR.defaultBlockState(), true);
        assertManifestAdapter(manifest, Blocks.REDSTONE_TORCH.defaultBlockState(), true);
        assertManifestAdapter(manifest, Blocks.REDSTONE_LAMP.defaultBlockState(), false);
        helper.succeed();
    }

    /**
     * For each of 18 building blocks, checks its manifest entry and that its exact state survives
     * resolution through four clockwise quarter turns.
     */
    private static void functionalBuildingCapabilitiesMatchRuntimeAdapter(GameTestHelper helper) {
        ProjectionCapabilityManifest manifest = ProjectionCapabilityManifest.load();
        List<ManifestExpectation> expectations = List.of(
            new ManifestExpectation(Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), false),
            new ManifestExpectation(Blocks.COPPER_BLOCK.defaultBlockState(), false),
            new ManifestExpectation(Blocks.CUT_COPPER.defaultBlockState(), false),
            new ManifestExpectation(Blocks.DARK_OAK_DOOR.defaultBlockState(), true),
            new ManifestExpectation(Blocks.DARK_OAK_SIGN.defaultBlockState(), true),
            new ManifestExpectation(Blocks.DEEPSLATE_BRICKS.defaultBlockState(), false),
            new ManifestExpectation(Blocks.DEEPSLATE_TILES.defaultBlockState(), false),
            new ManifestExpectation(Blocks.GLASS.defaultBlockState(), false),
            new ManifestExpectation(Blocks.GLASS_PANE.defaultBlockState(), false),
            new ManifestExpectation(Blocks.IRON_DOOR.defaultBlockState(), true),
            new ManifestExpectation(Blocks.LANTERN.defaultBlockState(), true),
            new ManifestExpectation(Blocks.LEVER.defaultBlockState(), true),
            new ManifestExpectation(Blocks.POLISHED_ANDESITE.defaultBlockState(), false),
            new ManifestExpectation(Blocks.POLISHED_DEEPSLATE.defaultBlockState(), false),
            new ManifestExpectation(Blocks.REPEATER.defaultBlockState(), true),
            new ManifestExpectation(Blocks.SPRUCE_PLANKS.defaultBlockState(), false),
            new ManifestExpectation(Blocks.SPRUCE_STAIRS.defaultBlockState(), false),
            new ManifestExpectation(Blocks.STONE_BRICKS.defaultBlockState(), false)
        );
        for (ManifestExpectation expectation : expectations) {
            assertManifestAdapter(manifest, expectation.state(), expectation.requiresSupport());
            BlockState rotated = expectation.state();
            // Built from CLOCKWISE_90 and BlockPos.ZERO, so applying it four times amounts to a
            // full 360 degree turn.
            ProjectionTransform clockwise = new ProjectionTransform(
                ProjectionRotation.CLOCKWISE_90,
                false,
                false,
                BlockPos.ZERO
            );
            // After each quarter turn the adapter must return the rotated state unchanged, so a
            // door, for example, must keep each intermediate facing.
            for (int turn = 0; turn < 4; turn++) {
                rotated = clockwise.applyState(rotated);
                ProjectionMaterialAdapter.Resolution resolution = ProjectionMaterialAdapter
                    .resolve(rotated)
                    .orElseThrow();
                if (!resolution.placementState().equals(rotated)) {
                    helper.fail("Functional Building capability lost its rotated exact BlockState");
                }
            }
            // After four turns the state must equal the default state again, which proves rotation
            // loses no property along the way.
            if (!rotated.equals(expectation.state())) {
                helper.fail("Functional Building capability did not complete a four-rotation round trip");
            }
        }
        helper.succeed();
    }

    /**
     * Shared check that a block's manifest entry matches the runtime adapter, with the support
     * flag given by the caller.
     */
    private static void assertManifestAdapter(
        ProjectionCapabilityManifest manifest,
        BlockState state,
        boolean requiresSupport
    ) {
        // The registry key of the block, such as minecraft:chest, is the key used to look up the
        // manifest override.
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // A block missing from the manifest or from the adapter throws NoSuchElementException
        // here, before any field comparison.
        ProjectionCapabilityManifest.Override declared = manifest.override(blockId).orElseThrow();
        ProjectionMaterialAdapter.Resolution runtime = ProjectionMaterialAdapter.resolve(state).orElseThrow();
        String runtimeMaterial = BuiltInRegistries.ITEM.getKey(runtime.requiredStack().getItem()).toString();
        // The support flag must be equal, not merely true when expected, so a block marked as
        // standalone also fails if the manifest says it needs support.
        if (!declared.projectable() ||
            !declared.adapterId().equals(runtime.adapterId()) ||
            !declared.materialItemId().equals(runtimeMaterial) ||
            !declared.placement().equals("exact-block-state") ||
            declared.requiresSupport() != requiresSupport) {
            throw new IllegalStateException("Projection capability diverged for " + blockId);
        }
    }

    /**
     * Runs one wire block through codec write and read, rotation and the material bill, in that
     * order, feeding each stage the decoded data.
     */
    private static void redstoneWireRoundTripsCodecDirectionAndMaterialBill(GameTestHelper helper) {
        BlockState eastWest = eastWestWire();
        // A 1 by 1 by 1 blueprint at BlockPos.ZERO holding the single east-west wire at local (0,
        // 0, 0).
        ProjectionBlueprintData source = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, eastWest))
        );
        CompoundTag encoded = ProjectionBlueprintCodec.writePlan(source);
        ProjectionBlueprintData decoded = ProjectionBlueprintCodec.readPlan(encoded).orElseThrow();
        // The decoded state must equal the original exactly, so the codec has to keep every side
        // property and POWER.
        if (!decoded.blocks().getFirst().state().equals(eastWest)) {
            helper.fail("Redstone wire codec round trip changed the exact BlockState");
        }

        ProjectionTransform clockwise = new ProjectionTransform(
            ProjectionRotation.CLOCKWISE_90,
            false,
            false,
            BlockPos.ZERO
        );
        // Rotating the decoded state rather than the original also covers the codec output: east
        // SIDE and west SIDE should become south SIDE and north SIDE, leaving east and west NONE.
        BlockState northSouth = clockwise.applyState(decoded.blocks().getFirst().state());
        if (northSouth.getValue(RedStoneWireBlock.NORTH) != RedstoneSide.SIDE ||
            northSouth.getValue(RedStoneWireBlock.SOUTH) != RedstoneSide.SIDE ||
            northSouth.getValue(RedStoneWireBlock.EAST) != RedstoneSide.NONE ||
            northSouth.getValue(RedStoneWireBlock.WEST) != RedstoneSide.NONE) {
            helper.fail("Clockwise wire transform did not rotate east-west connectivity to north-south");
        }

        // One wire block should produce exactly one bill entry of redstone dust with count 1; a
        // bill that used the wire block itself would fail the item check.
        ProjectionMaterialBill bill = ProjectionMaterialBill.fromBlueprint(decoded);
        if (bill.entries().size() != 1 ||
            !bill.entries().getFirst().stack().is(Items.REDSTONE) ||
            bill.entries().getFirst().count() != 1L) {
            helper.fail("Redstone wire blueprint material bill did not require one redstone dust");
        }
        helper.succeed();
    }

    /**
     * Sets up two identical wire tasks two blocks apart that differ only in whether the block
     * beneath is stone or air.
     */
    private static void redstoneWireRequiresSupportBeforeRealization(GameTestHelper helper) {
        BlockPos support = new BlockPos(1, 0, 1);
        BlockPos supportedWire = new BlockPos(1, 1, 1);
        BlockPos unsupportedSupport = new BlockPos(3, 0, 1);
        BlockPos unsupportedWire = new BlockPos(3, 1, 1);
        // Stone under (1, 1, 1) and air under (3, 1, 1); both wire targets are set to air as well,
        // so verification starts from empty positions whatever the structure left there.
        helper.setBlock(support, Blocks.STONE);
        helper.setBlock(supportedWire, Blocks.AIR);
        helper.setBlock(unsupportedSupport, Blocks.AIR);
        helper.setBlock(unsupportedWire, Blocks.AIR);

        ProjectionMaterialAdapter.Resolution material =
            ProjectionMaterialAdapter.resolve(eastWestWire()).orElseThrow();
        ProjectionTask supportedTask = ProjectionTask.blueprint(
            helper.absolutePos(supportedWire),
            material.requiredStack(),
            material.placementState()
        );
        ProjectionTask unsupportedTask = ProjectionTask.blueprint(
            helper.absolutePos(unsupportedWire),
            material.requiredStack(),
            material.placementState()
        );

        // The supported task must verify as READY and the unsupported one as WAITING_SUPPORT, and
        // the status is included in the failure text.
        ProjectionVerificationStatus supportedStatus =
            ProjectionPlan.verify(helper.getLevel(), supportedTask).status();
        if (supportedStatus != ProjectionVerificationStatus.READY) {
            helper.fail("Supported redstone wire was not ready for projection: " + supportedStatus);
        }
        ProjectionVerificationStatus unsupportedStatus =
            ProjectionPlan.verify(helper.getLevel(), unsupportedTask).status();
        if (unsupportedStatus != ProjectionVerificationStatus.WAITING_SUPPORT) {
            helper.fail("Unsupported redstone wire did not wait for support: " + unsupportedStatus);
        }
        // realize must both return true and leave actual redstone wire at the relative target
        // position.
        if (!ProjectionPlan.realize(helper.getLevel(), supportedTask) ||
            !helper.getBlockState(supportedWire).is(Blocks.REDSTONE_WIRE)) {
            helper.fail("Supported redstone wire was not realized by ProjectionPlan");
        }
        helper.succeed();
    }

    /**
     * Baseline for plain blocks: stone resolves to its own block item and stone placement state.
     */
    private static void ordinaryBlocksKeepTheirBlockItemMaterial(GameTestHelper helper) {
        ProjectionMaterialAdapter.Resolution material =
            ProjectionMaterialAdapter.resolve(Blocks.STONE.defaultBlockState()).orElseThrow();
        if (!material.requiredStack().is(Blocks.STONE.asItem())) {
            helper.fail("Default projection material adapter did not preserve the stone BlockItem");
        }
        if (!material.placementState().is(Blocks.STONE)) {
            helper.fail("Default projection material adapter did not preserve the stone BlockState");
        }
        helper.succeed();
    }

    /**
     * Places a Projection Marker holding a wire projection and checks that one bounded cleanup job
     * removes it.
     */
    private static void redstoneWireMarkerCleanupUsesMaterialAdapter(GameTestHelper helper) {
        BlockPos relativePos = new BlockPos(2, 2, 2);
        BlockPos worldPos = helper.absolutePos(relativePos);
        BlockState wire = eastWestWire();
        ProjectionMaterialAdapter.Resolution material =
            ProjectionMaterialAdapter.resolve(wire).orElseThrow();
        helper.setBlock(relativePos, ModBlocks.PROJECTION_MARKER.get());
        // The pattern match fails if setting the marker block did not create a
        // ProjectionMarkerBlockEntity, and the explicit return then stops the test at that point.
        if (!(helper.getLevel().getBlockEntity(worldPos) instanceof ProjectionMarkerBlockEntity marker)) {
            helper.fail("Redstone wire cleanup fixture did not create a Projection Marker");
            return;
        }
        // The marker is given the dust stack and the exact wire state, the same pair the adapter
        // resolved.
        marker.setProjection(material.requiredStack(), wire);

        ProjectionMarkerCleanupStore store = new ProjectionMarkerCleanupStore();
        // Schedules over a single-block volume at the marker's world position, so exactly one
        // candidate and no invalid markers are expected.
        ProjectionMarkerCleanupStore.ScheduleResult scheduled = store.schedule(
            helper.getLevel(),
            ProjectionVolume.between(worldPos, worldPos),
            new ProjectionMarkerCleanupStore.Settings(1, 1, null)
        );
        if (!scheduled.accepted() || scheduled.capturedCandidates() != 1 || scheduled.invalidMarkers() != 0) {
            helper.fail("Redstone wire Marker was not admitted by bounded cleanup");
            return;
        }
        // Advances the job id returned by schedule; orElseThrow fails the test if an accepted job
        // came back without an id.
        ProjectionMarkerCleanupStore.AdvanceResult advanced = store.advance(
            helper.getLevel(),
            scheduled.jobId().orElseThrow(),
            1,
            1_000_000_000L
        );
        // Success needs one marker removed, no preserved world facts, and air left behind at the
        // marker's position.
        if (advanced.removedMarkers() != 1 ||
            advanced.preservedWorldFacts() != 0 ||
            !helper.getLevel().getBlockState(worldPos).isAir()) {
            helper.fail("Redstone wire Marker cleanup did not use the target material capability");
            return;
        }
        helper.succeed();
    }

    /**
     * East-west wire: SIDE on east and west, NONE on north and south, POWER fixed at 0, so the
     * exact-state comparisons have one known value to check against.
     */
    private static BlockState eastWestWire() {
        return Blocks.REDSTONE_WIRE.defaultBlockState()
            .setValue(RedStoneWireBlock.NORTH, RedstoneSide.NONE)
            .setValue(RedStoneWireBlock.EAST, RedstoneSide.SIDE)
            .setValue(RedStoneWireBlock.SOUTH, RedstoneSide.NONE)
            .setValue(RedStoneWireBlock.WEST, RedstoneSide.SIDE)
            .setValue(RedStoneWireBlock.POWER, 0);
    }

    /**
     * Every test gets these same settings, bound to the shared environment and the vanilla empty
     * structure, with Rotation.NONE.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
        Holder<TestEnvironmentDefinition<?>> environment
    ) {
        return new TestData<>(
            environment,
            Identifier.withDefaultNamespace("empty"),
            20,
            1,
            true,
            Rotation.NONE,
            false,
            1,
            1,
            false,
            1
        );
    }

    /**
     * Prefixes the path with the mckr namespace, so id("projection/default") gives
     * mckr:projection/default.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("mckr", path);
    }

    /**
     * Pairs a block state with the support flag the manifest is expected to declare for it.
     */
    private record ManifestExpectation(BlockState state, boolean requiresSupport) {}

    /**
     * Adapts a method reference to FunctionGameTestInstance by keeping it as a Consumer and
     * running it with the helper.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
            String name,
            TestData<Holder<TestEnvironmentDefinition<?>>> data,
            Consumer<GameTestHelper> test
        ) {
            // The key lives in the TEST_FUNCTION registry under mckr:projection/<name>, matching
            // the id register used for the same test.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            // Runs the stored method directly on the helper the framework supplies.
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // Returns the fixed label used as this instance's type description.
            return Component.literal("MCKR redstone projection GameTest");
        }
    }
}
