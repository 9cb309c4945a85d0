// Stand-in for Minecraft's HumanoidModel (no registry serves it); written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();

    public HumanoidModel(ModelPart root) {
        super(root);
    }

    /**
     * Poses nothing in this stub; Minecraft sets head and limb rotations.
     */
    @Override
    public void setupAnim(T state) {
    }
}
