package com.weldatra.engineering.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

/** Extracted client-only state for one Crystal Core renderer. */
public final class CrystalCoreRenderState extends BlockEntityRenderState {
    /**
     * The default DOWN is kept until an extract writes a direction.
     */
    public Direction attachmentDirection = Direction.DOWN;
    public float animationTime;
}
