/*
 * After the humanoid model has posed itself for a frame, re-poses each arm whose hand holds the
 * limited parallel space gun so that the arm follows the head's rotation.
 */
package com.weldatra.engineering.mixin.client;

import com.weldatra.engineering.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Points any arm holding the Parallel Emitter along the head's look direction.
 */
@Mixin(HumanoidModel.class)
abstract class ParallelEmitterAimMixin {

    /**
     * Injected at TAIL so these rotations overwrite the ones vanilla has just set. Each hand is
     * checked on its own, so holding two guns aims both arms.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void etg$aimEmitter(HumanoidRenderState state, CallbackInfo callback) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        if (state.rightHandItemStack.is(ModItems.LIMITED_PARALLEL_SPACE_GUN.get())) {
            etg$poseArm(model.rightArm, model.head);
        }
        if (state.leftHandItemStack.is(ModItems.LIMITED_PARALLEL_SPACE_GUN.get())) {
            etg$poseArm(model.leftArm, model.head);
        }
    }

    @Unique
    private static void etg$poseArm(ModelPart arm, ModelPart head) {
        // Subtracting a quarter turn lifts the arm forward. With a level head, xRot 0 becomes
        // about -1.57, and pitching the head tilts the arm by the same amount.
        arm.xRot = head.xRot - (float) Math.PI / 2.0F;
        arm.yRot = head.yRot;
        arm.zRot = 0.0F;
    }
}
