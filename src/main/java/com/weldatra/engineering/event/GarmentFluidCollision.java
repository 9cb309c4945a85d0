/*
 * Decides, for each fluid block and collision query, whether a player wearing the Sacred Boots
 * gets a solid box at the fluid's top. No box is given to non-player queries, sneaking,
 * spectating, riding, elytra gliding or flying players, fluids that are neither water nor lava, or
 * fluid with more fluid directly above it.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Walkable water/lava surface for players wearing the Sacred Boots. */
public final class GarmentFluidCollision {
    /** Extra height added on top of the fluid level for the walkable surface. */
    public static final double SURFACE_CLEARANCE = 0.08D;

    private GarmentFluidCollision() {}

    /** Returns the top surface shape relative to {@code pos}, or null when this player does not float here. */
    public static @Nullable VoxelShape surfaceShape(
            BlockGetter level, BlockPos pos, FluidState fluid, CollisionContext context) {
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof Player player)
                || !player.getItemBySlot(EquipmentSlot.FEET).is(ModItems.SACRED_BOOTS.get())
                || player.isShiftKeyDown()
                || player.isSpectator()
                || player.isPassenger()
                || player.isFallFlying()
                || player.getAbilities().flying
                || !(fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA))
                || !level.getFluidState(pos.above()).isEmpty()) {
            return null;
        }

        // The height is capped at one block: for example, a fluid height of 0.95 plus 0.08 gives
        // 1.03, which becomes 1.0.
        double height = Math.min(1.0D, fluid.getHeight(level, pos) + SURFACE_CLEARANCE);
        VoxelShape surface = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, height, 1.0D);
        // The box is solid only when the player is above it, so a player already inside the fluid
        // is not pushed up.
        if (context.isAbove(surface, pos, false)) {
            return surface;
        }
        // A grounded player already standing on a fluid surface keeps collision for surfaces within step height.
        return player.onGround()
                        && pos.getY() + height - player.getY() <= player.maxUpStep()
                        && standsOnSurface(level, player)
                ? surface
                : null;
    }

    private static boolean standsOnSurface(BlockGetter level, Player player) {
        // Probes just below the feet, by the clearance plus a small margin, to find the fluid
        // block under the player.
        BlockPos belowFeet = BlockPos.containing(player.getX(), player.getY() - SURFACE_CLEARANCE - 0.001D, player.getZ());
        BlockState block = level.getBlockState(belowFeet);
        if (!(block.getBlock() instanceof LiquidBlock) || !level.getFluidState(belowFeet.above()).isEmpty()) {
            return false;
        }
        double top = belowFeet.getY() + Math.min(1.0D, block.getFluidState().getHeight(level, belowFeet) + SURFACE_CLEARANCE);
        // Feet within 0.002 of the computed surface top count as standing on it.
        return Math.abs(player.getY() - top) < 0.002D;
    }
}
