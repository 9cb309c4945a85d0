/*
 * Game-test bodies that check how a player wearing the SACRED_BOOTS item from ModItems moves on
 * liquid, each run against a small pool built by pool. Every test creates a survival player, lays
 * out the pool, puts the boots in the feet slot, drives the player only with direct MoverType.SELF
 * moves, and compares the resulting Y against an expected surface height with require, calling
 * helper.succeed after all checks. The player is removed in a finally block whether the checks
 * pass or not. In three of the four tests the expected standing height is the fluid height at the
 * pool origin plus 0.08.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class GarmentMovementGameTests {
    private GarmentMovementGameTests() {
    }

    /**
     * Checks a landing and then sustained walking on a surface of the given liquid state; the 0.08
     * added to the reported fluid height is the margin the player must stand at.
     */
    static void continuousSurfaceMovement(GameTestHelper helper, BlockState liquid) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos origin = pool(helper, liquid);
            double top = origin.getY()
                    + liquid.getFluidState().getHeight(helper.getLevel(), origin)
                    + 0.08D;
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            player.snapTo(origin.getX() + 0.5D, top + 2.0D, origin.getZ() + 0.5D);
            // A single 3-block downward move from 2 above top must stop at top within that same
            // move, so support has to come from the liquid's collision shape rather than from a
            // later correction.
            player.move(MoverType.SELF, new Vec3(0.0D, -3.0D, 0.0D));
            require(helper, Math.abs(player.getY() - top) < 1.0E-3D, "A falling wearer must land on the actual liquid collision, without a post-tick teleport");

            for (int tick = 0; tick < 120; tick++) {
                // tick / 20 flips the sign every 20 ticks: ticks 0 to 19 move +0.05, ticks 20 to
                // 39 move -0.05, and so on, so each leg covers 1.0 block and the player swings
                // between x+0.5 and x+1.5 of the origin, inside the 3-wide pool.
                double dx = ((tick / 20) % 2 == 0)
                        ? 0.05D
                        : -0.05D;
                // Each step also pushes down 0.0784, so if the surface stopped colliding on any
                // tick the player would sink below top and the check would fail.
                player.move(MoverType.SELF, new Vec3(
                        dx,
                        -0.0784D,
                        0.0D
                ));
                require(helper, Math.abs(player.getY() - top) < 1.0E-3D && player.onGround(),
                        "Continuous vanilla movement must stay grounded above the liquid, tick " + tick);
            }
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks that sneaking lets a wearer sink through water and that releasing sneak while below
     * the surface does not pull the player back up.
     */
    static void deliberateDiving(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos origin = pool(helper, Blocks.WATER.defaultBlockState());
            double top = origin.getY() + helper.getLevel().getFluidState(origin).getHeight(helper.getLevel(), origin) + 0.08D;
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            player.snapTo(origin.getX() + 0.5D, top + 0.10D, origin.getZ() + 0.5D);
            // Starting 0.10 above top and moving down 0.2 lands the player on the surface, so
            // support is confirmed before any sneaking.
            player.move(MoverType.SELF, new Vec3(0.0D, -0.2D, 0.0D));
            require(helper, Math.abs(player.getY() - top) < 1.0E-3D, "Wearer must first stand above water");
            player.setShiftKeyDown(true);
            // With sneak held, a 0.40 drop must end more than 0.30 below top, which can only
            // happen if the water surface no longer blocks the move.
            player.move(MoverType.SELF, new Vec3(0.0D, -0.40D, 0.0D));
            require(helper, player.getY() < top - 0.30D, "Sneaking must release water collision");
            player.setShiftKeyDown(false);
            // Once sneak is released the player is already below the surface; the further 0.30
            // drop must reach below top minus 0.60, so collision is not reapplied from underneath.
            player.move(MoverType.SELF, new Vec3(0.0D, -0.30D, 0.0D));
            require(helper, player.getY() < top - 0.60D, "A submerged wearer must not be recaptured after releasing sneak");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks that support depends on the feet slot alone and that a waterlogged slab keeps its own
     * shape while the boots are worn.
     */
    static void equipmentAndWaterloggedBlocks(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            BlockPos origin = pool(helper, Blocks.WATER.defaultBlockState());
            // Here top is the full block boundary, and the first two checks query the block's
            // collision shape for this player directly instead of moving it.
            double top = origin.getY() + 1.0D;
            player.snapTo(origin.getX() + 0.5D, top, origin.getZ() + 0.5D);
            // Inventory slot 0 is a hotbar slot, not the feet slot, so the water must still have
            // an empty collision shape.
            player.getInventory().setItem(0, new ItemStack(ModItems.SACRED_BOOTS.get()));
            require(helper, helper.getLevel().getBlockState(origin).getCollisionShape(helper.getLevel(), origin, CollisionContext.of(player)).isEmpty(),
                    "A garment carried in inventory must not enable fluid collision");

            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            require(helper, !helper.getLevel().getBlockState(origin).getCollisionShape(helper.getLevel(), origin, CollisionContext.of(player)).isEmpty(),
                    "A worn garment must enable fluid collision");

            // Clearing the feet slot and moving 0.6 down must take the player more than 0.5 below
            // top on that same move.
            player.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
            player.move(MoverType.SELF, new Vec3(0.0D, -0.6D, 0.0D));
            require(helper, player.getY() < top - 0.5D, "Removing the garment must release support immediately");

            // The top pool block becomes a waterlogged oak slab in its default state, whose
            // collision top is 0.5 above the block Y.
            BlockState slab = Blocks.OAK_SLAB.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
            helper.getLevel().setBlockAndUpdate(origin, slab);
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            player.snapTo(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D);
            // The slab's shape is read with the boots worn; a top of 0.5 shows the water inside it
            // did not replace the slab's own shape.
            require(helper, Math.abs(slab.getCollisionShape(helper.getLevel(), origin, CollisionContext.of(player)).max(Direction.Axis.Y) - 0.5D) < 1.0E-3D,
                    "Waterlogged solid blocks must retain their normal shape");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Checks walking from flowing water across a source block onto a stone bank, walking back
     * down, and jumping, all along one row of the pool.
     */
    static void flowingEdgeAndBank(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.createSurvival(helper);
        try {
            // LEVEL 4 is a flowing state whose surface sits lower than a source block's; pool
            // still fills the layers beneath with LEVEL 0.
            BlockState flowing = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4);
            BlockPos origin = pool(helper, flowing);
            // Along +X the top row becomes flowing at the origin, a source at x+1 and stone at
            // x+2, a rising sequence ending on a full block whose top is origin Y plus 1.
            helper.getLevel().setBlockAndUpdate(origin.offset(1, 0, 0), Blocks.WATER.defaultBlockState());
            helper.getLevel().setBlockAndUpdate(origin.offset(2, 0, 0), Blocks.STONE.defaultBlockState());
            double lowTop = origin.getY() + flowing.getFluidState().getHeight(helper.getLevel(), origin) + 0.08D;
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.SACRED_BOOTS.get()));
            player.snapTo(origin.getX() + 0.4D, lowTop + 0.10D, origin.getZ() + 0.5D);
            player.move(MoverType.SELF, new Vec3(0.0D, -0.2D, 0.0D));

            // 50 steps of 0.05 move the player 2.5 blocks, from x+0.4 to x+2.9, which lies over
            // the stone column spanning x+2 to x+3.
            for (int tick = 0; tick < 50; tick++) {
                player.move(MoverType.SELF, new Vec3(0.05D, -0.0784D, 0.0D));
            }
            require(helper, player.getX() > origin.getX() + 2.5D && Math.abs(player.getY() - origin.getY() - 1.0D) < 1.0E-3D,
                    "Vanilla stepping must cross flowing/source height changes and climb onto the bank");

            // The same 2.5 blocks back return the player to x+0.4, above the flowing block, where
            // it must settle at lowTop.
            for (int tick = 0; tick < 50; tick++) {
                player.move(MoverType.SELF, new Vec3(-0.05D, -0.0784D, 0.0D));
            }
            require(helper, Math.abs(player.getY() - lowTop) < 1.0E-3D, "Walking back downhill must settle on the flowing surface, not enter swimming");

            // An upward move of 0.42 must clear lowTop by more than 0.4, so the surface does not
            // cap the jump; the following 0.6 drop must stop back at lowTop.
            player.move(MoverType.SELF, new Vec3(0.0D, 0.42D, 0.0D));
            require(helper, player.getY() > lowTop + 0.4D, "Normal jumping must remain available");
            player.move(MoverType.SELF, new Vec3(0.0D, -0.6D, 0.0D));
            require(helper, Math.abs(player.getY() - lowTop) < 1.0E-3D, "A jump must land back on the same surface");
            helper.succeed();
        } finally {
            GameTestPlayers.remove(helper, player);
        }
    }

    /**
     * Builds a 3 by 2 block area, 3 layers deep, at relative (2, 20, 2): the top layer uses the
     * given state and the two layers under it use that state with LEVEL 0. The returned origin is
     * the top layer's corner at the lowest x and z.
     */
    private static BlockPos pool(GameTestHelper helper, BlockState liquid) {
        BlockPos origin = helper.absolutePos(new BlockPos(2, 20, 2));
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 2; z++) {
                for (int depth = 0; depth < 3; depth++) {
                    helper.getLevel().setBlockAndUpdate(
                            origin.offset(x, -depth, z),
                            depth == 0 ? liquid : liquid.setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, 0)
                    );
                }
            }
        }
        return origin;
    }

    /**
     * Reports failure through helper.fail when the condition is false; each test reaches
     * helper.succeed only after its require calls.
     */
    private static void require(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }
}
