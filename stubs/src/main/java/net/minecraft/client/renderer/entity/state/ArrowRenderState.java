// Stand-in for Minecraft's ArrowRenderState (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

public class ArrowRenderState extends EntityRenderState {
}
