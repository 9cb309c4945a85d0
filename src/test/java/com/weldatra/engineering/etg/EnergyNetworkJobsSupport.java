package com.weldatra.engineering.etg;

import com.weldatra.engineering.ModTestHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Shared by the energy and machine tests: clicks on blocks, and clearing a box. */
public final class EnergyNetworkJobsSupport {
    private EnergyNetworkJobsSupport() {
    }

    public static BlockHitResult hit(BlockPos pos) {
        // Aims at the block's centre and names its top face, as a click from above would.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    public static UseOnContext useOn(ServerPlayer player, ItemStack stack, BlockPos pos) {
        // The stack goes into the main hand first, so the player's held item matches the stack the
        // context names.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, stack, hit(pos));
    }

    /** Clears a box to air (the shared world keeps what earlier runs left). */
    public static void clear(BlockPos from, BlockPos to) {
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            // UPDATE_ALL notifies neighbours and clients, so leftover block entities and links
            // from earlier runs are cleared.
            ModTestHost.level().setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
        }
    }
}
