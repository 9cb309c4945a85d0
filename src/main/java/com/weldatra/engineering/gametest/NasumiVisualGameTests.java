/*
 * Game tests for the capture vessel, covering its miniature preview encoding, its placement facing
 * and how a restored capture rotates with the placed case. Each test drives the real block, item,
 * saved-data and service code in the test level and reports through the helper. Shared helpers
 * build a 2×1×3 fixture (north-facing stairs, a gold block and a west-facing chest holding seven
 * diamonds) and capture it into a fresh vessel. Other helpers place the vessel by simulated use,
 * clear a 3×3 destination and check the rotated result. Tests that create a survival player remove
 * it in a finally block, so a failed check does not leave the player in the level.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.NasumiBlock;
import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.item.NasumiPreview;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.world.NasumiSavedData;
import com.weldatra.engineering.world.NasumiService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static test bodies that take a GameTestHelper; the private constructor prevents
 * instances.
 */
final class NasumiVisualGameTests {
    private NasumiVisualGameTests() {
    }

    /**
     * Builds two 1×1×1 snapshots that differ only in their block, a full oak plank cube versus oak
     * stairs, and previews both at the world origin. If the two previews compare equal, the
     * miniature has lost the block's shape and the test fails.
     */
    static void keepsShapeInformation(GameTestHelper helper) {
        NasumiSavedData.Snapshot cube = new NasumiSavedData.Snapshot(
                UUID.randomUUID(), 1, 1, 1,
                List.of(new NasumiSavedData.Cell(0, 0, 0,
                        Blocks.OAK_PLANKS.defaultBlockState(), Optional.empty())));
        NasumiSavedData.Snapshot stairs = new NasumiSavedData.Snapshot(
                UUID.randomUUID(), 1, 1, 1,
                List.of(new NasumiSavedData.Cell(0, 0, 0,
                        Blocks.OAK_STAIRS.defaultBlockState(), Optional.empty())));

        var cubePreview = NasumiPreview.create(cube, helper.getLevel(), BlockPos.ZERO);
        var stairsPreview = NasumiPreview.create(stairs, helper.getLevel(), BlockPos.ZERO);
        if (cubePreview.equals(stairsPreview)) {
            helper.fail("A cube and stairs cannot share identical miniature data");
        }
        helper.succeed();
    }

    /**
     * Asks the vessel block for its placement state twice, from the same top-face hit with yaw 0
     * and then yaw 90. In Minecraft yaw 0 looks south and 90 looks west, which is what the
     * variable names follow. The test only requires the two states to differ; it does not check a
     * specific facing, and no block is actually placed.
     */
    static void placementUsesDirection(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos target = helper.absolutePos(new BlockPos(2, 20, 2));
            ItemStack vessel = new ItemStack(ModBlocks.NA_SU_MI.get());
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target),
                    Direction.UP, target, false);

            player.setYRot(0f);
            BlockState south = ModBlocks.NA_SU_MI.get()
                    .getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND,
                            vessel, hit));
            player.setYRot(90f);
            BlockState west = ModBlocks.NA_SU_MI.get()
                    .getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND,
                            vessel, hit));
            if (south.equals(west)) {
                helper.fail("Changing the player's direction must change the vessel's placement orientation");
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks that packed previews round-trip exact block states, reject truncated data and stay
     * within a size budget for the largest capture.
     */
    static void detailedRoundTripAndBudget(GameTestHelper helper) {
        BlockState expected = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST)
                .setValue(StairBlock.SHAPE, StairsShape.INNER_RIGHT);
        List<BlockState> choices = List.of(Blocks.AIR.defaultBlockState(), expected,
                Blocks.GLASS.defaultBlockState(), Blocks.WATER.defaultBlockState());
        // Fifteen cells cycle through the four choices, so the pattern repeats every four cells.
        // For example, x = 13 gives 13 % 4 = 1, the east-facing inner-right stairs. The full
        // property set, including facing and shape, must come back at every index.
        ArrayList<NasumiSavedData.Cell> cells = new ArrayList<>();
        for (int x = 0; x < 15; x++) {
            cells.add(new NasumiSavedData.Cell(x, 0, 0, choices.get(x % choices.size()),
                    Optional.empty()));
        }

        var tag = NasumiPreview.create(new NasumiSavedData.Snapshot(
                UUID.randomUUID(), 15, 1, 1, cells));
        // orElseThrow makes a decode failure end the test.
        NasumiPreview.Preview preview = NasumiPreview.read(tag).orElseThrow();
        for (int x = 0; x < 15; x++) {
            require(helper, preview.stateAt(x, 0, 0).equals(choices.get(x % choices.size())),
                    "Packed preview state and all properties must survive byte boundaries");
        }
        // Works on a copy so that emptying "States" leaves the tag used above intact; reading the
        // emptied copy must return nothing.
        var invalid = tag.copy();
        invalid.putByteArray("States", new byte[0]);
        require(helper, NasumiPreview.read(invalid).isEmpty(),
                "Truncated packed data must be rejected");

        // 64 × 64 × 64 = 262,144 cells, alternating between stairs and stone by the parity of x +
        // y + z. The alternating pattern makes a coarse sample differ from the full data.
        ArrayList<NasumiSavedData.Cell> large = new ArrayList<>();
        for (int y = 0; y < 64; y++) {
            for (int z = 0; z < 64; z++) {
                for (int x = 0; x < 64; x++) {
                    large.add(new NasumiSavedData.Cell(x, y, z,
                            ((x + y + z) % 2 == 0) ? expected : Blocks.STONE.defaultBlockState(),
                            Optional.empty()));
                }
            }
        }
        NasumiSavedData.Snapshot full = new NasumiSavedData.Snapshot(
                UUID.randomUUID(), 64, 64, 64, large);
        var boundedTag = NasumiPreview.create(full);
        NasumiPreview.Preview bounded = NasumiPreview.read(boundedTag).orElseThrow();
        // The largest capture must still decode as detailed, with at most 32 samples per axis (32³
        // = 32,768). Its encoded size must be at most 65,536, while the snapshot itself keeps all
        // 262,144 cells.
        require(helper, bounded.detailed()
                        && bounded.sampleX() <= 32 && bounded.sampleY() <= 32 && bounded.sampleZ() <= 32,
                "Maximum captures must keep a bounded detailed preview");
        require(helper, NasumiPreview.encodedSize(boundedTag) <= 65536
                        && full.cells().size() == 64 * 64 * 64,
                "Preview budget must not reduce the authoritative captured volume");
        helper.succeed();
    }

    /**
     * For each of the four facings, the test captures a fresh fixture, places it, checks the case
     * and then restores it by sneak-using the placed block. It finally checks restoration straight
     * from the hand.
     */
    static void placedAndHandRestoration(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos anchor = helper.absolutePos(new BlockPos(4, 26, 3));
            for (Direction facing : List.of(Direction.NORTH, Direction.EAST,
                    Direction.SOUTH, Direction.WEST)) {
                // Clears the 3×3 area left by the previous iteration's restoration before the next
                // placement.
                clearDestination(helper, anchor);
                ItemStack vessel = capturedHouse(helper, player);
                // Read before placing, because the id is needed later to confirm that restoration
                // removed the snapshot.
                UUID id = NasumiItem.captureId(vessel).orElseThrow();
                place(helper, player, vessel, anchor, facing);

                BlockState state = helper.getLevel().getBlockState(anchor);
                require(helper, state.is(ModBlocks.NA_SU_MI.get())
                                && state.getValue(NasumiBlock.FACING) == facing,
                        "Placed case must face its placer");
                // The cast relies on the placed vessel block having a NasumiBlockEntity; its
                // decoded preview must already be detailed without waiting for a tick.
                require(helper, ((NasumiBlockEntity) helper.getLevel().getBlockEntity(anchor))
                                .decodedPreview().orElseThrow().detailed(),
                        "Placed case must receive its detailed miniature immediately");

                // Turning the player around before use means the restored layout checked below
                // must follow the case's stored facing, not the player's current yaw.
                player.setYRot(player.getYRot() + 180f);
                player.setShiftKeyDown(true);
                // Uses the state read before restoration, with an empty-hand sneak use on the
                // case's position.
                state.useWithoutItem(helper.getLevel(), player, new BlockHitResult(
                        Vec3.atCenterOf(anchor), Direction.UP, anchor, false));
                assertRestored(helper, anchor, facing);
                require(helper, NasumiSavedData.get(helper.getLevel().getServer()).snapshot(id).isEmpty(),
                        "Restoration consumes the snapshot once");
            }

            // Hand restoration: the held vessel is used while sneaking on the stone below the
            // anchor, with no placed case involved. At yaw 90 the result must match the EAST
            // layout, the same yaw that place maps to EAST.
            clearDestination(helper, anchor);
            ItemStack vessel = capturedHouse(helper, player);
            player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
            player.setYRot(90f); // Captured north facing to the east.
            player.setShiftKeyDown(true);
            helper.getLevel().setBlockAndUpdate(anchor.below(), Blocks.STONE.defaultBlockState());
            vessel.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(anchor.below()),
                            Direction.UP, anchor.below(), false)));
            assertRestored(helper, anchor, Direction.EAST);
            // After restoring, the main-hand item must no longer carry a capture id.
            require(helper, NasumiItem.captureId(player.getMainHandItem()).isEmpty(),
                    "Hand restoration returns an empty carrier");
            clearDestination(helper, anchor);
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Replaces a carried vessel's preview with a legacy-format tag while keeping the capture id.
     * The test then checks that both the item and a placed case upgrade that tag to a detailed
     * preview.
     */
    static void oldCarriersUpgrade(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack vessel = capturedHouse(helper, player);
            UUID id = NasumiItem.captureId(vessel).orElseThrow();
            NasumiSavedData data = NasumiSavedData.get(helper.getLevel().getServer());
            NasumiSavedData.Snapshot original = data.snapshot(id).orElseThrow();

            // Legacy layout: the full 2×1×3 size, a single 1×1×1 sample and one packed colour
            // value.
            CompoundTag legacy = new CompoundTag();
            legacy.putInt("XSize", 2);
            legacy.putInt("YSize", 1);
            legacy.putInt("ZSize", 3);
            legacy.putInt("SampleX", 1);
            legacy.putInt("SampleY", 1);
            legacy.putInt("SampleZ", 1);
            legacy.putIntArray("Colors", new int[]{-8164285});
            NasumiItem.setCaptureId(vessel, id, legacy);

            // The tick count is set before the inventory tick because the test relies on that tick
            // performing the upgrade.
            player.tickCount = 20;
            vessel.getItem().inventoryTick(vessel, helper.getLevel(), player,
                    EquipmentSlot.MAINHAND);
            require(helper, NasumiItem.preview(vessel).orElseThrow().detailed(),
                    "Inventory tick must upgrade legacy carried previews");
            // A second upgrade on data that is already detailed must report false.
            require(helper, !NasumiItem.upgradePreview(vessel, helper.getLevel()),
                    "Upgrading detailed data must be idempotent");

            BlockPos placed = helper.absolutePos(new BlockPos(4, 25, 3));
            helper.getLevel().setBlockAndUpdate(placed, ModBlocks.NA_SU_MI.get().defaultBlockState());
            NasumiBlockEntity blockEntity = (NasumiBlockEntity) helper.getLevel().getBlockEntity(placed);
            // Simulates a case saved with the legacy preview. The tag holds the capture id as a
            // string plus the legacy "Preview"; it is loaded through TagValueInput with a
            // discarding problem reporter and then onLoad must upgrade it.
            CompoundTag oldSaved = new CompoundTag();
            oldSaved.putString("CaptureId", id.toString());
            oldSaved.put("Preview", legacy);
            blockEntity.loadWithComponents(TagValueInput.create(
                    ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), oldSaved));
            blockEntity.onLoad();
            require(helper, blockEntity.decodedPreview().orElseThrow().detailed(),
                    "Loading an old placed case must upgrade its preview");
            // The upgrade may rebuild the preview but must leave the stored snapshot equal to the
            // one captured.
            require(helper, data.snapshot(id).orElseThrow().equals(original),
                    "Preview migration must not alter or consume the terrain snapshot");
            // The fixture chest holds diamonds, so the word "diamond" appearing in the preview's
            // text form would show chest contents copied into the preview.
            require(helper, !blockEntity.preview().orElseThrow().toString().contains("diamond"),
                    "Private chest inventory must not leak into preview NBT");

            // Removes the block entity, the block and the snapshot so that nothing remains after
            // the test.
            helper.getLevel().removeBlockEntity(placed);
            helper.getLevel().setBlockAndUpdate(placed, Blocks.AIR.defaultBlockState());
            data.remove(id);
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Calls the restore service directly at a spot where only the unrotated footprint would fit.
     * The fixture is 2 wide in x and 3 deep in z, and facing EAST swaps these. With a border maxX
     * of 100, the anchor is at 98: width 2 covers columns 98–99, while the rotated width 3 reaches
     * column 100. The restore must return OUT_OF_BOUNDS and keep the snapshot, which the test then
     * removes itself.
     */
    static void rotatedBoundsAreCheckedBeforeRestoring(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            ItemStack vessel = capturedHouse(helper, player);
            UUID id = NasumiItem.captureId(vessel).orElseThrow();
            int lastTwoColumns = (int) Math.floor(
                    helper.getLevel().getWorldBorder().getMaxX()) - 2;
            BlockPos anchor = new BlockPos(lastTwoColumns, 50, 0);
            require(helper, NasumiService.restore(player, id, anchor, Direction.EAST)
                            == NasumiService.RestoreStatus.OUT_OF_BOUNDS,
                    "The rotated width is three, not the original width of two");
            NasumiSavedData data = NasumiSavedData.get(helper.getLevel().getServer());
            require(helper, data.snapshot(id).isPresent(),
                    "Rejected rotated restoration must retain the complete snapshot");
            data.remove(id);
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Builds the fixture at relative (1,20,1) after clearing its 2×3 footprint. Stairs facing
     * north sit at local (0,0,0), gold at (1,0,0) and a west-facing chest at (1,0,2) with seven
     * diamonds in slot 0. The volume is captured into a new vessel, and each call stores a new
     * snapshot under a new id.
     */
    private static ItemStack capturedHouse(GameTestHelper helper, ServerPlayer player) {
        BlockPos origin = helper.absolutePos(new BlockPos(1, 20, 1));
        for (int x = 0; x < 2; x++) {
            for (int z = 0; z < 3; z++) {
                helper.getLevel().setBlockAndUpdate(origin.offset(x, 0, z), Blocks.AIR.defaultBlockState());
            }
        }
        helper.getLevel().setBlockAndUpdate(origin, Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));
        helper.getLevel().setBlockAndUpdate(origin.offset(1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState());
        BlockPos chest = origin.offset(1, 0, 2);
        // The chest block entity exists right after this call, which the cast below relies on.
        helper.getLevel().setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.WEST));
        ((ChestBlockEntity) helper.getLevel().getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 7));

        ItemStack vessel = new ItemStack(ModBlocks.NA_SU_MI.get());
        require(helper, NasumiService.capture(player, vessel,
                        new ProjectionVolume(origin, origin.offset(1, 0, 2))).status()
                        == NasumiService.CaptureStatus.CAPTURED,
                "Fixture capture must succeed");
        return vessel;
    }

    /**
     * Places a vessel by using it on the top face of stone set just below the anchor, with
     * sneaking off and a yaw chosen per facing.
     */
    private static void place(GameTestHelper helper, ServerPlayer player,
                              ItemStack vessel, BlockPos anchor, Direction facing) {
        player.setShiftKeyDown(false);
        player.snapTo(anchor.getX() + 5.0D, anchor.getY(), anchor.getZ() + 0.5D);
        // Yaw 0 looks south in Minecraft, so a case placed facing north faces the player; each yaw
        // is the one whose placer-facing result is the requested facing.
        float yaw = switch (facing) {
            case NORTH -> 0f;
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> throw new IllegalArgumentException();
        };
        player.setYRot(yaw);
        player.setItemInHand(InteractionHand.MAIN_HAND, vessel);
        helper.getLevel().setBlockAndUpdate(anchor.below(), Blocks.STONE.defaultBlockState());
        vessel.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(anchor.below()), Direction.UP,
                        anchor.below(), false)));
    }

    /**
     * Checks where the fixture's stairs (local (0,0,0)) and chest (local (1,0,2)) land in the 3×3
     * area for each facing. For EAST the 2×3 footprint turns into 3×2, so the stairs move to
     * (2,0,0) and the chest to (0,0,1).
     */
    private static void assertRestored(GameTestHelper helper, BlockPos anchor, Direction facing) {
        BlockPos stairOffset = switch (facing) {
            case NORTH -> new BlockPos(0, 0, 0);
            case EAST -> new BlockPos(2, 0, 0);
            case SOUTH -> new BlockPos(1, 0, 2);
            case WEST -> new BlockPos(0, 0, 1);
            default -> throw new IllegalArgumentException();
        };
        BlockPos chestOffset = switch (facing) {
            case NORTH -> new BlockPos(1, 0, 2);
            case EAST -> new BlockPos(0, 0, 1);
            case SOUTH -> new BlockPos(0, 0, 0);
            case WEST -> new BlockPos(2, 0, 0);
            default -> throw new IllegalArgumentException();
        };

        BlockState stairs = helper.getLevel().getBlockState(anchor.offset(stairOffset));
        // The stairs were captured facing north, so after rotation their facing must equal the
        // case's facing.
        require(helper, stairs.is(Blocks.OAK_STAIRS) && stairs.getValue(StairBlock.FACING) == facing,
                "Restored stair position and facing must follow the case, " + facing);
        BlockState chestState = helper.getLevel().getBlockState(anchor.offset(chestOffset));
        // The chest was captured facing west, one step counter-clockwise from north, so it must
        // end up counter-clockwise of the case facing; for EAST that is NORTH.
        require(helper, chestState.is(Blocks.CHEST)
                        && chestState.getValue(ChestBlock.FACING) == facing.getCounterClockWise(),
                "Restored chest facing must rotate with the building, " + facing);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getLevel().getBlockEntity(anchor.offset(chestOffset));
        require(helper, chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount() == 7,
                "Rotating must preserve chest inventory");
    }

    /**
     * A 3×3 area covers both the 2×3 and the 3×2 rotated footprints; block entities are removed
     * before the blocks are set to air.
     */
    private static void clearDestination(GameTestHelper helper, BlockPos anchor) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                helper.getLevel().removeBlockEntity(anchor.offset(x, 0, z));
                helper.getLevel().setBlockAndUpdate(anchor.offset(x, 0, z), Blocks.AIR.defaultBlockState());
            }
        }
    }

    /**
     * Fails only when the condition is false; a passing check does nothing and the test continues.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
