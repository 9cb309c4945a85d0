/*
 * Block entity render state holding a Nasumi preview and a clockwise rotation in whole degrees.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.item.NasumiPreview;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public final class NasumiBlockRenderState extends BlockEntityRenderState {
    public NasumiPreview.Preview preview;
    /** Clockwise rotation in degrees. */
    public int clockwiseDegrees;
}
