/*
 * Gives liquid blocks a collision shape in some cases. When LiquidBlock.getCollisionShape returns
 * an empty shape, the block position, fluid state and collision context go to
 * GarmentFluidCollision.surfaceShape. A non-null result from that call replaces the empty shape.
 */
package com.weldatra.engineering.mixin;

import com.weldatra.engineering.event.GarmentFluidCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets GarmentFluidCollision supply a surface shape where a liquid block would otherwise have no collision. */
@Mixin(LiquidBlock.class)
public abstract class GarmentLiquidCollisionMixin {
    @Inject(method = "getCollisionShape", at = @At("RETURN"), cancellable = true)
    private void etg$garmentSurface(BlockState state, BlockGetter level, BlockPos pos,
                                    CollisionContext context, CallbackInfoReturnable<VoxelShape> callback) {
        // A non-empty vanilla shape is kept, so this hook only adds collision where there was
        // none.
        if (!callback.getReturnValue().isEmpty()) {
            return;
        }
        VoxelShape shape = GarmentFluidCollision.surfaceShape(level, pos, state.getFluidState(), context);
        // A null result leaves the empty shape in place.
        if (shape != null) {
            callback.setReturnValue(shape);
        }
    }
}
