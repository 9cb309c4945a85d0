// Stand-in for Minecraft's ArrowRenderer (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public abstract class ArrowRenderer<T extends AbstractArrow, S extends ArrowRenderState> extends EntityRenderer<T, S> {
    protected ArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    protected abstract Identifier getTextureLocation(S state);
}
