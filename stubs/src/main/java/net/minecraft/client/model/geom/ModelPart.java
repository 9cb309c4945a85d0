// Stand-in for Minecraft's ModelPart (no registry serves it); written from the mod's calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    public void translateAndRotate(PoseStack poseStack) {
        // No division by 16 in this stub; Minecraft translates by x/16, y/16 and z/16.
        poseStack.translate(x, y, z);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
