// Stand-in for Minecraft's LivingEntityRenderState (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public boolean isBaby;
}
