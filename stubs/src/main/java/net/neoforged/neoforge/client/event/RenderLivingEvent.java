// Stand-in for the loader's living render events; written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, S extends LivingEntityRenderState, M> extends Event {
    private final S renderState;
    private final float partialTick;

    protected RenderLivingEvent(S renderState, float partialTick) {
        this.renderState = renderState;
        this.partialTick = partialTick;
    }

    public S getRenderState() { return renderState; }

    public float getPartialTick() { return partialTick; }

    public static class Post<T extends LivingEntity, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        public Post(S renderState, float partialTick) { super(renderState, partialTick); }
    }
}
