// Stand-in for Minecraft's DepthStencilState (no registry serves it); written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
