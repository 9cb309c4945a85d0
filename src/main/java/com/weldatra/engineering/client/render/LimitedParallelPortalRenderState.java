package com.weldatra.engineering.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Render state for the limited parallel portal. */
public final class LimitedParallelPortalRenderState extends EntityRenderState {
    /**
     * Values copied from the entity each frame so submit never reads the entity.
     */
    float yaw;
    float opening;
    float warning;
    float pulse;
    float phase;
}
