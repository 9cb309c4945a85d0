/*
 * GameTests that check the Migration Pen's one-use capture and restore, and that Nasumi stays
 * reusable. Each test makes a survival player inside try and removes it in finally, so the player
 * is cleaned up even when a check fails. capture builds a north-facing chest holding seven
 * diamonds with a north-facing oak stair above it. It then loads a carrier from that pair, and
 * assertContents later expects exactly that pair back. Restoration either shift-uses the held
 * stack on stone below the destination, or places the carrier as a block and shift-uses that
 * block. Snapshot ids are read before restoring, because a successful restore empties the hand.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.block.NasumiBlock;
import com.weldatra.engineering.block.entity.NasumiBlockEntity;
import com.weldatra.engineering.item.NasumiItem;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import com.weldatra.engineering.world.NasumiSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class MigrationPenGameTests {
    /** Verifies successful hand restoration deletes the exact captured snapshot. */
    static void handRestoreConsumesOnce(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            // Both hands share the capture origin. This works because each capture leaves the
            // origin air, so the next iteration rebuilds the chest and stair there. The
            // destinations differ so the two restorations don't overlap: the main hand uses y 26
            // (chest) and 27 (stair), the off hand y 30 and 31.
            for (InteractionHand hand : InteractionHand.values()) {
                var stack = capture(helper, player, hand);
                // The id is taken now because after restoration the hand is empty and the pen is
                // no longer there to read it from.
                var id = NasumiItem.captureId(stack).orElseThrow();
                var destination = destination(helper, hand == InteractionHand.MAIN_HAND ? 26 : 30);
                restoreFromHand(helper, player, hand, destination);
                assertContents(helper, destination);
                require(helper, player.getItemInHand(hand).isEmpty(),
                        "Successful restoration must consume the initiating hand's pen");
                // carrierCount adds up every NasumiItem stack in the inventory, so this also
                // catches a refunded empty carrier in another slot.
                require(helper, carrierCount(player) == 0,
                        "Restoration must not return an empty pen or a reusable Nasumi");
                require(helper, NasumiSavedData.get(helper.getLevel().getServer())
                        .snapshot(id).isEmpty(), "The snapshot must be used exactly once");
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies rejected restoration retains the pen and exact snapshot for retry. */
    static void failedRestorePreservesContents(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            var stack = capture(helper, player, InteractionHand.MAIN_HAND);
            var id = NasumiItem.captureId(stack).orElseThrow();
            var data = NasumiSavedData.get(helper.getLevel().getServer());
            // The snapshot is copied out before the rejected attempt so the later equals check can
            // compare every captured cell against it.
            var original = data.snapshot(id).orElseThrow();
            // At the top build block there is no room for the stair that sits above the
            // chest, so restoration here is expected to be rejected as a whole.
            var unsafe = destination(helper, 26).atY(helper.getLevel().getMaxY());
            restoreFromHand(helper, player, InteractionHand.MAIN_HAND, unsafe);
            // The identity comparison needs the very same stack object to remain in the hand, not
            // a replacement with equal contents.
            require(helper, player.getMainHandItem() == stack && stack.getCount() == 1,
                    "Failed restore must keep the same pen");
            require(helper, data.snapshot(id).orElseThrow().equals(original),
                    "Failed restore must preserve every captured cell and container");
            require(helper, helper.getLevel().getBlockState(unsafe).isAir(),
                    "Rejected restore must not partially place contents");

            // The same loaded stack is retried at y 26, where the chest and the stair above it
            // both fit.
            var destination = destination(helper, 26);
            restoreFromHand(helper, player, InteractionHand.MAIN_HAND, destination);
            assertContents(helper, destination);
            require(helper, carrierCount(player) == 0, "Retrying at a valid position must consume the pen");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies a placed pen keeps its miniature and one-use identity across a reload. */
    static void placedRestoreSurvivesReload(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            // The stack goes through codec encode and decode before placement, as it would after a
            // save, so the placed carrier starts from serialized data.
            var stack = itemRoundTrip(helper, capture(helper, player, InteractionHand.MAIN_HAND));
            var destination = destination(helper, 26);
            place(helper, player, stack, destination);
            // The reloaded block entity is the one now in the level, so the checks and the
            // shift-use below act on the state loaded from NBT.
            var vessel = reloadVessel(helper, destination);
            require(helper, vessel.consumesOnRestore(), "The placed carrier must retain its disposable identity after reload");
            require(helper, vessel.decodedPreview().orElseThrow().detailed(), "The shared miniature must survive reload");
            player.setShiftKeyDown(true);
            // Shift-using the placed block with an empty hand is the placed-restore path. The hit
            // targets the top face at the block's centre.
            helper.getLevel().getBlockState(destination).useWithoutItem(helper.getLevel(), player, hit(destination));
            assertContents(helper, destination);
            require(helper, carrierCount(player) == 0, "Restoring a placed pen must not refund any carrier");
            // A box inflated by four blocks around the destination must hold no item entities, so
            // restoration dropped nothing nearby.
            require(helper, helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class, new AABB(destination).inflate(4)).isEmpty(),
                    "Placed restoration must not drop a reusable Nasumi");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies break/pickup cycles keep the carrier's snapshot identity and one-use contract. */
    static void breakingPreservesDisposableIdentity(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            var stack = capture(helper, player, InteractionHand.MAIN_HAND);
            var id = NasumiItem.captureId(stack).orElseThrow();
            var destination = destination(helper, 26);
            // Two place, reload and break cycles show that identity survives repetition. At the
            // end of each cycle, stack is rebound to the dropped item after its own codec round
            // trip.
            for (int iteration = 0; iteration < 2; iteration++) {
                place(helper, player, stack, destination);
                reloadVessel(helper, destination);
                // Passing true makes the break spawn drops, which the next lines collect from a
                // box two blocks around the destination.
                helper.getLevel().destroyBlock(destination, true);
                var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(destination).inflate(2));
                require(helper, drops.size() == 1, "Breaking a miniature must drop exactly one carrier");
                stack = itemRoundTrip(helper, drops.getFirst().getItem());
                // The drop is discarded so the next cycle's count sees only its own drop and the
                // player cannot pick up a second copy.
                drops.getFirst().discard();
                require(helper, stack.is(ModItems.MIGRATION_PEN.get()) && stack.getCount() == 1,
                        "Breaking must return a Migration Pen, never Nasumi");
                require(helper, NasumiItem.captureId(stack).orElseThrow().equals(id),
                        "Picking up and saving must preserve snapshot identity");
                require(helper, NasumiItem.consumesOnRestore(stack),
                        "Picking up must preserve the one-use contract");
            }
            // place moved the carrier out of the hand, so the round-tripped stack is put back
            // before restoring from the hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            restoreFromHand(helper, player, InteractionHand.MAIN_HAND, destination);
            assertContents(helper, destination);
            require(helper, carrierCount(player) == 0, "A picked-up pen still must be consumed after restoration");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies unsafe placed restoration leaves the disposable carrier in place. */
    static void failedPlacedRestoreKeepsCarrier(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            var stack = capture(helper, player, InteractionHand.MAIN_HAND);
            var id = NasumiItem.captureId(stack).orElseThrow();
            var unsafe = destination(helper, 26).atY(helper.getLevel().getMaxY());
            place(helper, player, stack, unsafe);
            player.setShiftKeyDown(true);
            helper.getLevel().getBlockState(unsafe).useWithoutItem(helper.getLevel(), player, hit(unsafe));
            // Besides its presence, the block entity must still report one-use and carry the same
            // capture id as the stack that was placed.
            require(helper, helper.getLevel().getBlockEntity(unsafe) instanceof NasumiBlockEntity vessel
                    && vessel.consumesOnRestore() && vessel.captureId().orElseThrow().equals(id),
                    "Rejected restoration must leave the loaded disposable miniature in place");
            require(helper, NasumiSavedData.get(helper.getLevel().getServer())
                    .snapshot(id).isPresent(), "The failed placed snapshot must remain available");
            require(helper, carrierCount(player) == 0,
                    "A failed placed restore must not duplicate the carrier into inventory");
            // The rejected restore leaves both the block and the saved snapshot behind. They are
            // removed here without drops so they don't outlive the test.
            helper.getLevel().destroyBlock(unsafe, false);
            NasumiSavedData.get(helper.getLevel().getServer()).remove(id);
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies invalid/missing operations cannot consume a carrier. */
    static void rejectsCaptureAndMissingSnapshot(GameTestHelper helper) {
        var player = GameTestPlayers.createSurvival(helper);
        try {
            // A fresh pen with no capture id, used to show that rejected selection and a dangling
            // id both leave it untouched.
            var stack = new ItemStack(ModItems.MIGRATION_PEN.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            var unsafe = destination(helper, 26).atY(helper.getLevel().getMaxY());
            // Selecting at the top build block and the position above it, then using the item, is
            // expected to capture nothing.
            stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(unsafe)));
            stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(unsafe.above())));
            stack.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
            require(helper, stack.getCount() == 1 && NasumiItem.captureId(stack).isEmpty(),
                    "Rejected capture must keep the unused pen");

            // A freshly generated id that capture never wrote, so the saved data is expected to
            // hold no snapshot under it.
            var missing = UUID.randomUUID();
            // Writing the id makes the pen look loaded, so the restore attempt reaches the
            // snapshot lookup.
            NasumiItem.setCaptureId(stack, missing);
            restoreFromHand(helper, player, InteractionHand.MAIN_HAND, destination(helper, 26));
            require(helper, player.getMainHandItem() == stack && stack.getCount() == 1
                    && NasumiItem.captureId(stack).orElseThrow().equals(missing),
                    "Missing snapshots must not consume or rewrite the pen");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /** Verifies the new item cannot disturb Nasumi's original reusable behaviour. */
    static void nasumiRemainsReusable(GameTestHelper helper) {
        // The Nasumi block and the pen share placement, but the block's own item must still be the
        // Nasumi item.
        require(helper, ModBlocks.NA_SU_MI.get().asItem() != ModItems.MIGRATION_PEN.get(),
                "Shared block registration must not replace Nasumi's canonical item");
        require(helper, !NasumiItem.consumesOnRestore(NasumiItem.emptyStack()),
                "Existing Nasumi items remain reusable");
        var player = GameTestPlayers.createSurvival(helper);
        try {
            // The four-argument capture loads a Nasumi stack instead of a new pen, through the
            // same selection and capture steps.
            capture(helper, player, InteractionHand.MAIN_HAND, NasumiItem.emptyStack());
            restoreFromHand(helper, player, InteractionHand.MAIN_HAND, destination(helper, 26));
            // After restoring, the hand must hold a Nasumi item with no capture id, ready to
            // capture again.
            require(helper, player.getMainHandItem().is(ModBlocks.NA_SU_MI.get().asItem())
                    && NasumiItem.captureId(player.getMainHandItem()).isEmpty(),
                    "Nasumi must still return a usable empty carrier");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    private static ItemStack capture(
            GameTestHelper helper,
            ServerPlayer player,
            InteractionHand hand
    ) {
        // Default overload: captures into a new, unloaded Migration Pen.
        return capture(helper, player, hand, new ItemStack(ModItems.MIGRATION_PEN.get()));
    }

    private static ItemStack capture(
            GameTestHelper helper,
            ServerPlayer player,
            InteractionHand hand,
            ItemStack stack
    ) {
        // The origin is relative to the test structure. The chest's slot 0 contents and both
        // facings are the values assertContents compares after restoration.
        var origin = helper.absolutePos(new BlockPos(1, 20, 1));
        helper.getLevel().setBlockAndUpdate(origin, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.NORTH));
        ((ChestBlockEntity) helper.getLevel().getBlockEntity(origin))
                .setItem(0, new ItemStack(Items.DIAMOND, 7));
        helper.getLevel().setBlockAndUpdate(origin.above(), Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH));

        player.setItemInHand(hand, stack);
        // Shift must be off during selection and capture, because the shift-use path is what
        // restoreFromHand uses.
        player.setShiftKeyDown(false);
        // The two useOn calls select the chest and the stair, then use captures the selection.
        // Afterwards both source blocks must be air and the stack must hold an id.
        stack.useOn(new UseOnContext(player, hand, hit(origin)));
        stack.useOn(new UseOnContext(player, hand, hit(origin.above())));
        stack.getItem().use(helper.getLevel(), player, hand);
        require(helper, stack.getCount() == 1 && NasumiItem.captureId(stack).isPresent(),
                "Selecting and capturing must retain a loaded pen");
        require(helper, NasumiItem.preview(stack).orElseThrow().detailed(),
                "Migration Pen must reuse Nasumi's detailed miniature");
        require(helper, helper.getLevel().getBlockState(origin).isAir()
                && helper.getLevel().getBlockState(origin.above()).isAir(), "Capture must move both source blocks");
        return stack;
    }

    private static ItemStack itemRoundTrip(GameTestHelper helper, ItemStack stack) {
        var ops = helper.getLevel().registryAccess()
                .createSerializationContext(NbtOps.INSTANCE);
        // Encoding and parsing go through the level's registry-aware NBT ops, and getOrThrow
        // raises on any codec error, so a stack that fails to serialize fails the test.
        return ItemStack.CODEC.parse(ops, ItemStack.CODEC.encodeStart(ops, stack).getOrThrow()).getOrThrow();
    }

    /**
     * Simulates a chunk reload by saving the block entity's custom data, loading it into a new
     * instance, and swapping that instance into the level.
     */
    private static NasumiBlockEntity reloadVessel(
            GameTestHelper helper,
            BlockPos destination
    ) {
        var original = (NasumiBlockEntity) helper.getLevel().getBlockEntity(destination);
        var nbt = original.saveCustomOnly(helper.getLevel().registryAccess());
        var restored = new NasumiBlockEntity(destination, original.getBlockState());
        // DISCARDING ignores problems reported while loading, so only the checks the caller makes
        // on the result can catch lost data.
        restored.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess(),
                nbt
        ));
        // The old block entity is removed first so the loaded instance replaces it at the same
        // position.
        helper.getLevel().removeBlockEntity(destination);
        helper.getLevel().setBlockEntity(restored);
        return restored;
    }

    private static void place(
            GameTestHelper helper,
            ServerPlayer player,
            ItemStack pen,
            BlockPos destination
    ) {
        player.setItemInHand(InteractionHand.MAIN_HAND, pen);
        player.setShiftKeyDown(false);
        // Yaw and position are fixed so the placed facing is deterministic, and the check below
        // requires NORTH.
        player.setYRot(0);
        player.snapTo(destination.getX() + 4, destination.getY(), destination.getZ() + 0.5);
        // Stone is set under the destination so using its top face puts the block at the
        // destination itself.
        helper.getLevel().setBlockAndUpdate(destination.below(), Blocks.STONE.defaultBlockState());
        pen.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(destination.below())));
        require(helper, helper.getLevel().getBlockState(destination).is(ModBlocks.NA_SU_MI.get())
                && helper.getLevel().getBlockState(destination).getValue(NasumiBlock.FACING)
                        == Direction.NORTH, "Normal use must place the shared miniature");
        // In survival, placing uses up the held stack, so the carrier's data must now live only in
        // the placed block entity.
        require(helper, player.getMainHandItem().isEmpty(),
                "Survival placement must transfer the carrier out of the hand");
    }

    private static void restoreFromHand(
            GameTestHelper helper,
            ServerPlayer player,
            InteractionHand hand,
            BlockPos destination
    ) {
        // Shift marks this use as a restore. Stone below gives a top face to hit, and restoration
        // is then expected to appear at the destination.
        player.setShiftKeyDown(true);
        player.setYRot(0);
        helper.getLevel().setBlockAndUpdate(destination.below(), Blocks.STONE.defaultBlockState());
        player.getItemInHand(hand).useOn(new UseOnContext(player, hand, hit(destination.below())));
    }

    /**
     * Expects a chest at the destination with seven diamonds in slot 0, and a north-facing oak
     * stair directly above it.
     */
    private static void assertContents(GameTestHelper helper, BlockPos destination) {
        require(helper, helper.getLevel().getBlockEntity(destination) instanceof ChestBlockEntity,
                "The chest must be restored");
        var chest = (ChestBlockEntity) helper.getLevel()
                .getBlockEntity(destination);
        require(helper, chest.getItem(0).is(Items.DIAMOND) && chest.getItem(0).getCount() == 7,
                "The chest contents must survive migration exactly");
        var stair = helper.getLevel().getBlockState(destination.above());
        require(helper, stair.is(Blocks.OAK_STAIRS) && stair.getValue(StairBlock.FACING) == Direction.NORTH,
                "Block state and placement direction must survive migration");
    }

    /**
     * Keeps x and z at 3 relative to the structure and only varies y, so the restored chest and
     * stair stay in one column.
     */
    private static BlockPos destination(GameTestHelper helper, int y) {
        return helper.absolutePos(new BlockPos(3, y, 3));
    }

    private static BlockHitResult hit(BlockPos pos) {
        // The hit lands on the block centre, on the upward face, and is not marked as inside the
        // block.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * Adds up stack counts across every inventory slot whose item is a NasumiItem, so 0 means no
     * carrier of that kind remains anywhere.
     */
    private static int carrierCount(ServerPlayer player) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof NasumiItem) total += stack.getCount();
        }
        return total;
    }

    private static void require(GameTestHelper helper, boolean condition, String message) {
        // A false condition fails the current test with the given message.
        if (!condition) helper.fail(message);
    }

    /**
     * Holds static test methods and helpers only, so there are no instances.
     */
    private MigrationPenGameTests() {}
}
