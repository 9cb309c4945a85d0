package com.weldatra.engineering.mixin;

import com.weldatra.engineering.world.ModDimensions;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes the vanilla Nether portal frame recognized by ordinary flint and steel. */
@Mixin(BaseFireBlock.class)
public abstract class LimitedParallelFireMixin {
    /**
     * Treats both parallel dimensions as portal dimensions so Nether portal frames can be lit in them.
     */
    @Inject(method = "inPortalDimension", at = @At("HEAD"), cancellable = true)
    private static void etg$allowParallelNetherFrames(Level level, CallbackInfoReturnable<Boolean> callback) {
        // Other dimensions fall through to the vanilla check. Returning true here lets Nether
        // portal frames be lit in both parallel dimensions.
        if (level.dimension().equals(ModDimensions.LIMITED_PARALLEL_SPACE)
                || level.dimension().equals(ModDimensions.LIMITED_PARALLEL_NETHER)) {
            callback.setReturnValue(true);
        }
    }
}
