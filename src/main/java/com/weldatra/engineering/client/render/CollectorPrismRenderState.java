/*
 * Per-frame values the Collector Prism renderer copies from its block entity during extract and
 * reads during submit; linkEnd equal to ZERO means no link.
 */
package com.weldatra.engineering.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.phys.Vec3;

/** Extracted client-only state for one Collector Prism renderer. */
public final class CollectorPrismRenderState extends BlockEntityRenderState {
    public boolean active;
    public boolean linkOperational;
    public float animationTime;
    public Vec3 linkEnd = Vec3.ZERO;
}
