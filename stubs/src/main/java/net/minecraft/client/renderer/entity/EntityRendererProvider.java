// Stand-in for Minecraft's EntityRendererProvider (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    record Context() {
    }
}
