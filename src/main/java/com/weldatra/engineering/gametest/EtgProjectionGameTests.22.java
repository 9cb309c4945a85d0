package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.ComprehensiveStationBlock;
import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.CrystalCoreBlockEntity;
import com.weldatra.engineering.machine.ComprehensiveStationStructure;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapter;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapters;
import com.weldatra.engineering.projection.ProjectionBlockEntityData;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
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
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public final class EtgProjectionGameTests {
    private static final BlockPos CHEST_POS = new BlockPos(1, 1, 2);
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);
    private static final BlockPos COORDINATED_PROJECTOR_POS = new BlockPos(70, 1, 1);
    private static final BlockPos COORDINATED_CORE_POS = new BlockPos(70, 1, 0);
    private static final BlockPos COORDINATED_TARGET_POS = new BlockPos(68, 1, 1);
    private static boolean registeredGameTestAdapters;

    /**
     * Builds a projector and core at the far coordinated positions, holding storedEtg, and
     * registers cleanup before returning.
     */
    private static ProjectorFixture setupCoordinatedProjector(GameTestHelper helper, int storedEtg) {
        BlockPos absoluteProjector = helper.absolutePos(COORDINATED_PROJECTOR_POS);
        // Block coordinates shift right by 4 to give the chunk index, which floors correctly for
        // negative coordinates as well.
        int chunkX = absoluteProjector.getX() >> 4;
        int chunkZ = absoluteProjector.getZ() >> 4;
        // The coordinated fixture sits 70 blocks out from the test origin, so its chunk is forced
        // to keep it loaded and ticking during the test.
        helper.getLevel().setChunkForced(chunkX, chunkZ, true);
        // Cleanup releases the forced chunk and clears the target, projector and core, because
        // these positions can lie outside the test area that the framework resets.
        helper.runBeforeTestEnd(() -> {
            helper.getLevel().setChunkForced(chunkX, chunkZ, false);
            helper.setBlock(COORDINATED_TARGET_POS, Blocks.AIR);
            helper.setBlock(COORDINATED_PROJECTOR_POS, Blocks.AIR);
            helper.setBlock(COORDINATED_CORE_POS, Blocks.AIR);
        });
        return setupProjectorAt(helper, COORDINATED_PROJECTOR_POS, COORDINATED_CORE_POS, storedEtg);
    }

    private static void insertProjectorMaterial(GameTestHelper helper, AreaProjectorBlockEntity projector,
            ItemStack material) {
        // A rejected insert fails the test right away, so later steps can assume the material is
        // already in the projector.
        if (!projector.insertOne(material, helper.makeMockPlayer(GameType.SURVIVAL))) {
            helper.fail("Area Projector rejected a projectable material input");
        }
    }

    /**
     * Puts five different projectable blocks into the projector, one per call, so tests start with
     * its input slots occupied.
     */
    private static void fillProjectorInputSlots(GameTestHelper helper, AreaProjectorBlockEntity projector) {
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.DIRT));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.COBBLESTONE));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.OAK_PLANKS));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.SAND));
        insertProjectorMaterial(helper, projector, new ItemStack(Blocks.GRANITE));
    }

    private static Container setupAdjacentChest(GameTestHelper helper, ItemStack... materials) {
        return setupChestAt(helper, CHEST_POS, materials);
    }

    /**
     * Places a chest and fills it from slot 0 in order with copies, so the caller's stacks are
     * never changed. A block entity that is not a Container throws a test assertion.
     */
    private static Container setupChestAt(GameTestHelper helper, BlockPos chestPos, ItemStack... materials) {
        helper.setBlock(chestPos, Blocks.CHEST);
        BlockEntity blockEntity = helper.getLevel().getBlockEntity(helper.absolutePos(chestPos));
        if (blockEntity instanceof Container container) {
            for (int slot = 0; slot < materials.length; slot++) {
                container.setItem(slot, materials[slot].copy());
            }
            container.setChanged();
            return container;
        }
        throw helper.assertionException(chestPos, Component.literal("Expected chest container"));
    }

    /**
     * Queues a one-block plan captured without adapters. It expects no block-entity application
     * data, no warnings, and exactly one queued task.
     */
    private static void queueUnsupportedShellOnlyBlueprint(GameTestHelper helper, ProjectorFixture fixture,
            BlockPos relativeSourcePos, BlockPos relativeTargetPos, ItemStack material) {
        insertProjectorMaterial(helper, fixture.projector(), material);
        ProjectionBlueprintData blueprint = captureUnsupportedShellOnlyBlueprint(helper, relativeSourcePos);
        ProjectionBuildPlan plan = ProjectionBuildPlan.forBlueprint(helper.getLevel(), blueprint,
                helper.absolutePos(relativeTargetPos), fixture.projector()::canReach);
        if (!plan.blockEntityApplications().isEmpty()) {
            helper.fail("Unsupported block entity shell-only capture created post-placement application data");
        }
        if (!plan.warnings().isEmpty()) {
            helper.fail("Unsupported block entity shell-only capture created adapter warnings");
        }
        if (fixture.projector().queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue an unsupported shell-only blueprint");
        }
    }

    private static ProjectionBlueprintData captureUnsupportedShellOnlyBlueprint(GameTestHelper helper,
            BlockPos relativeSourcePos) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(relativeSourcePos),
                helper.absolutePos(relativeSourcePos));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume,
                new ProjectionCaptureService.Settings(true, ProjectionBlockEntityAdapters.EMPTY));
        ProjectionBlueprintData blueprint = capture.blueprint().orElseThrow(
                () -> helper.assertionException("Unsupported block entity shell blueprint was not captured"));
        if (capture.capturedBlocks() != 1) {
            helper.fail("Unsupported block entity shell capture did not record the block shell");
        }
        if (capture.unsupportedBlockEntities() != 1) {
            helper.fail("Unsupported block entity shell capture did not report exactly one unsupported block entity");
        }
        if (!blueprint.blockEntities().isEmpty()) {
            helper.fail("Unsupported block entity shell capture recorded safe block entity data without an adapter");
        }
        return blueprint;
    }

    private static void placeCompleteMatterUpdater(GameTestHelper helper, BlockPos corePos) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    helper.setBlock(corePos.offset(x, y, z), matterUpdaterStructureStateForOffset(x, y, z));
                }
            }
        }
    }

    /**
     * Of the 27 positions in a 3x3x3 cube, the center holds the core and the rest are chosen by
     * how many axes are off-center.
     */
    private static BlockState matterUpdaterStructureStateForOffset(int x, int y, int z) {
        if (x == 0 && y == 0 && z == 0) {
            return ModBlocks.MATTER_UPDATER_CORE.get().defaultBlockState();
        }

        // Faces get glass, edges phase plates, corners bricks.
        int nonZeroOffsets = (x == 0 ? 0 : 1)
                + (y == 0 ? 0 : 1)
                + (z == 0 ? 0 : 1);
        Block structureBlock = switch (nonZeroOffsets) {
            case 1 -> ModBlocks.REFRACTIVE_GLASS.get();
            case 2 -> ModBlocks.PHASE_PLATE_BLOCK.get();
            case 3 -> ModBlocks.HIGH_DIMENSIONAL_BRICK.get();
            // Only the all-zero offset can reach this branch, and it has already returned above.
            default -> throw new IllegalArgumentException("Core offset should have returned earlier");
        };
        return structureBlock.defaultBlockState();
    }

    private static void placeCompleteComprehensiveStation(GameTestHelper helper, BlockPos corePos, Direction front) {
        List<BlockPos> shell = ComprehensiveStationStructure.shellPositions(corePos, front);
        for (BlockPos pos : shell) {
            helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STATION_FRAME.get());
        }
        // The first shell position is swapped from frame to the IO port after the whole shell is
        // placed, so there is exactly one port.
        helper.setBlock(shell.getFirst(), ModBlocks.COMPREHENSIVE_IO_PORT.get());

        helper.setBlock(corePos, ModBlocks.COMPREHENSIVE_STATION_CORE.get().defaultBlockState()
                .setValue(ComprehensiveStationBlock.FACING, front));
        int processing = 0;
        int storage = 0;
        // The core is skipped. The first 8 interior positions get processing matrices, the next 4
        // get storage matrices, and any further ones are cleared to air, in the order
        // interiorPositions returns them.
        for (BlockPos pos : ComprehensiveStationStructure.interiorPositions(corePos, front)) {
            if (pos.equals(corePos)) {
                continue;
            }
            if (processing < 8) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_PROCESSING_MATRIX.get());
                processing++;
            } else if (storage < 4) {
                helper.setBlock(pos, ModBlocks.COMPREHENSIVE_STORAGE_MATRIX.get());
                storage++;
            } else {
                helper.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR);
            }
        }
    }

    /**
     * Expects one registered adapter to fully handle the single source block, so there are no
     * unsupported entities and exactly one safe entry.
     */
    private static ProjectionBlueprintData captureConfiguredMatterUpdaterBlueprint(GameTestHelper helper) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Matter Updater blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0) {
            helper.fail("Matter Updater adapter left the source block entity unsupported");
        }
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Matter Updater adapter did not record exactly one safe block entity entry");
        }
        return blueprint;
    }

    private static ProjectionBlueprintData captureConfiguredDimensionUpdaterBlueprint(GameTestHelper helper) {
        ProjectionVolume volume = new ProjectionVolume(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS));
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(helper.getLevel(), volume);
        ProjectionBlueprintData blueprint = capture.blueprint()
                .orElseThrow(() -> helper.assertionException("Configured Dimension Updater blueprint was not captured"));
        if (capture.unsupportedBlockEntities() != 0) {
            helper.fail("Dimension Updater adapter left the source block entity unsupported");
        }
        if (blueprint.blockEntities().size() != 1) {
            helper.fail("Dimension Updater adapter did not record exactly one safe block entity entry");
        }
        return blueprint;
    }

    private static void queueStoneBlueprintTask(GameTestHelper helper, AreaProjectorBlockEntity projector,
            BlockPos relativeTargetPos) {
        ProjectionTask task = stoneTask(helper, relativeTargetPos);
        // The single task is wrapped as READY, so the plan goes through without running
        // verification against the world.
        ProjectionBuildPlan plan = ProjectionBuildPlan.fromResults(List.of(
                new ProjectionPlanVerifier.Result(task, ProjectionVerificationStatus.READY)));
        if (projector.queueBlueprintBuildSession(helper.getLevel(), null, plan) != 1) {
            helper.fail("Area Projector failed to queue a blueprint task");
        }
    }

    private static ProjectionTask stoneTask(GameTestHelper helper, BlockPos relativeTargetPos) {
        return ProjectionTask.blueprint(helper.absolutePos(relativeTargetPos), new ItemStack(Blocks.STONE),
                Blocks.STONE.defaultBlockState());
    }

    private static ProjectionTask glassTask(GameTestHelper helper, BlockPos relativeTargetPos) {
        return ProjectionTask.blueprint(helper.absolutePos(relativeTargetPos), new ItemStack(Blocks.GLASS),
                Blocks.GLASS.defaultBlockState());
    }

    /**
     * Simulates a save and load by writing the projector's custom data and loading it into a fresh
     * block entity.
     */
    private static AreaProjectorBlockEntity reloadProjector(GameTestHelper helper, AreaProjectorBlockEntity projector) {
        CompoundTag saved = projector.saveCustomOnly(helper.getLevel().registryAccess());
        return reloadProjector(helper, projector, saved);
    }

    private static AreaProjectorBlockEntity reloadProjector(GameTestHelper helper, AreaProjectorBlockEntity projector,
            CompoundTag saved) {
        AreaProjectorBlockEntity replacement = new AreaProjectorBlockEntity(
                projector.getBlockPos(), ModBlocks.AREA_PROJECTOR.get().defaultBlockState());
        replacement.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(), saved));
        // The old block entity is removed before the replacement is installed at the same
        // position, so the level holds only the reloaded instance.
        helper.getLevel().removeBlockEntity(projector.getBlockPos());
        helper.getLevel().setBlockEntity(replacement);
        replacement.setChanged();
        return replacement;
    }

    private static CompoundTag vanillaPaletteState(BlockState state) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.store("State", BlockState.CODEC, state);
        // Encodes the state through BlockState.CODEC inside a wrapper, then takes out the inner
        // compound as it would appear in a palette entry.
        return wrapper.getCompoundOrEmpty("State");
    }

    /**
     * Adds an empty "nbt" compound only when asked, so tests can tell apart blocks that carry
     * block-entity data from blocks that do not.
     */
    private static CompoundTag vanillaStructureBlock(int x, int y, int z, int state, boolean withBlockEntityNbt) {
        CompoundTag block = new CompoundTag();
        block.put("pos", intList(x, y, z));
        block.putInt("state", state);
        if (withBlockEntityNbt) {
            block.put("nbt", new CompoundTag());
        }
        return block;
    }

    private static CompoundTag litematicRegion(int x, int y, int z, int xSize, int ySize, int zSize) {
        CompoundTag region = new CompoundTag();
        CompoundTag position = new CompoundTag();
        position.putInt("x", x);
        position.putInt("y", y);
        position.putInt("z", z);
        region.put("Position", position);
        CompoundTag size = new CompoundTag();
        size.putInt("x", xSize);
        size.putInt("y", ySize);
        size.putInt("z", zSize);
        region.put("Size", size);
        return region;
    }

    // Packs palette indices into longs, allowing entries to span two longs.
    private static long[] packedLitematicBlockStates(int paletteSize, int... values) {
        // Bits per palette index is the width of the largest index (paletteSize - 1), but never
        // below 2; a palette of 1 still gets 2 bits. Example: paletteSize 5 gives max index 4,
        // which needs 3 bits.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        // Rounds the total bit count up to whole longs, so 3 values at 3 bits (9 bits) need one
        // long, and 22 values at 3 bits (66 bits) need two.
        long[] packed = new long[(values.length * bits + 63) / 64];
        // Values are masked to the index width so an oversized value cannot spill into a
        // neighbouring entry's bits.
        long mask = (1L << bits) - 1L;
        for (int index = 0; index < values.length; index++) {
            long bitOffset = (long) index * bits;
            int startLong = (int) (bitOffset >> 6);
            // The last bit of this entry can sit in the next long; comparing it with the start
            // long tells whether the entry spans two longs.
            int endLong = (int) (((long) (index + 1) * bits - 1L) >> 6);
            int startBit = (int) (bitOffset & 63L);
            long value = ((long) values[index]) & mask;
            packed[startLong] |= value << startBit;
            if (startLong != endLong) {
                // Moves the high bits that did not fit in the start long to the bottom of the next
                // one. Example: 3 bits at startBit 63 keeps bit 0 in the first long and shifts the
                // value right by 1 into the second.
                packed[endLong] |= value >>> (64 - startBit);
            }
        }
        return packed;
    }

    private static net.minecraft.nbt.ListTag intList(int x, int y, int z) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        list.add(net.minecraft.nbt.IntTag.valueOf(x));
        list.add(net.minecraft.nbt.IntTag.valueOf(y));
        list.add(net.minecraft.nbt.IntTag.valueOf(z));
        return list;
    }

    private static byte[] varIntBytes(int... values) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int value : values) {
            int remaining = value;
            do {
                // Emits 7 payload bits per byte, lowest group first, and sets the high bit while
                // more groups follow. Example: 300 becomes 0xAC then 0x02.
                int current = remaining & 0x7F;
                // An unsigned shift makes negative values end after five bytes instead of looping
                // forever on sign bits.
                remaining >>>= 7;
                if (remaining != 0) {
                    current |= 0x80;
                }
                output.write(current);
            } while (remaining != 0);
        }
        return output.toByteArray();
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(environment, Identifier.withDefaultNamespace("empty"), 160,
                1, true, Rotation.NONE, false,
                1, 1, false, 5);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * This static flag keeps the adapter from being registered more than once per JVM. It is not
     * synchronized.
     */
    private static void registerGameTestAdapters() {
        if (registeredGameTestAdapters) {
            return;
        }
        ProjectionBlockEntityAdapterRegistry.register(new GameTestMaterialCostAdapter());
        registeredGameTestAdapters = true;
    }

    private record ProjectorFixture(AreaProjectorBlockEntity projector, CrystalCoreBlockEntity core) {
    }

    /**
     * canCapture always returns false, so this adapter never captures anything. It only gives
     * block-entity data a fixed cost of one glass.
     */
    private static final class GameTestMaterialCostAdapter implements ProjectionBlockEntityAdapter {
        @Override
        public String id() {
            return "etg_engineering:gametest_material_cost";
        }

        @Override
        public boolean canCapture(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState state,
                BlockEntity blockEntity) {
            return false;
        }

        @Override
        public Map<String, String> captureSafeData(net.minecraft.server.level.ServerLevel level,
                ProjectionVolume volume, BlockPos pos, BlockState state, BlockEntity blockEntity) {
            return Map.of();
        }

        @Override
        public boolean applyAfterPlacement(net.minecraft.server.level.ServerLevel level, BlockPos pos,
                BlockState state, ProjectionBlockEntityData data) {
            return true;
        }

        @Override
        public ProjectionMaterialBill materialCost(ProjectionBlockEntityData data) {
            return ProjectionMaterialBill.of(new ItemStack(Blocks.GLASS), 1L);
        }
    }

    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final String name;
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(String name, TestData<Holder<TestEnvironmentDefinition<?>>> info,
                Consumer<GameTestHelper> test) {
            // The test function key is namespaced under "projection/" followed by the test's name.
            super(ResourceKey.create(Registries.TEST_FUNCTION, EtgProjectionGameTests.id("projection/" + name)),
                    info);
            this.name = name;
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG direct game test: " + name);
        }
    }
}
