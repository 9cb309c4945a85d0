/*
 * Draws `KalaProjectile` with the standard arrow model, one fixed texture and full block light.
 */
package com.weldatra.engineering.client.render;

import com.weldatra.engineering.entity.KalaProjectile;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class KalaArrowRenderer extends ArrowRenderer<KalaProjectile, ArrowRenderState> {
    /**
     * Every render state uses this single texture from the `etg_engineering` namespace.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "etg_engineering", "textures/entity/projectiles/kala_arrow.png");

    public KalaArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected Identifier getTextureLocation(ArrowRenderState state) {
        return TEXTURE;
    }

    @Override
    public ArrowRenderState createRenderState() {
        return new ArrowRenderState();
    }

    @Override
    protected int getBlockLightLevel(KalaProjectile arrow, BlockPos position) {
        // Reports block light 15, the maximum, so the arrow looks fully lit wherever it is.
        return 15;
    }
}
