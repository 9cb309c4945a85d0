/*
 * Render state for a projection marker block entity, holding its own block-model and item render
 * states plus a projection status that starts as PLANNED and can be reassigned.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.projection.ProjectionMarkerStatus;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ProjectionMarkerRenderState extends BlockEntityRenderState {
    public final BlockModelRenderState projectedBlock = new BlockModelRenderState();
    public final ItemStackRenderState fallbackItem = new ItemStackRenderState();
    public ProjectionMarkerStatus projectionStatus = ProjectionMarkerStatus.PLANNED;
}
