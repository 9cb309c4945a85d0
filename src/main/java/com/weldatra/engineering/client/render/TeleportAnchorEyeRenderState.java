/*
 * Holds one frame of eye values for rendering: fields matching TeleportAnchorEyeAnimation.Sample,
 * plus trackingStone.
 */
package com.weldatra.engineering.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public final class TeleportAnchorEyeRenderState extends BlockEntityRenderState {
    public int lidStage;
    public int irisFrame;
    public int gazeStage;
    public boolean irisVisible;
    public boolean trackingStone;
}
