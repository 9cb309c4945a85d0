// Stand-in for the loader's living render events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, S extends LivingEntityRenderState, M> extends Event {
    private final S renderState;
    private final float partialTick;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    protected RenderLivingEvent(S renderState, float partialTick, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        this.renderState = renderState;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public S getRenderState() { return renderState; }

    public float getPartialTick() { return partialTick; }

    public PoseStack getPoseStack() { return poseStack; }

    public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }

    public static class Post<T extends LivingEntity, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        public Post(S renderState, float partialTick, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, partialTick, poseStack, submitNodeCollector);
        }
    }
}
