// Stand-in for Minecraft's EntityRenderState (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
}
