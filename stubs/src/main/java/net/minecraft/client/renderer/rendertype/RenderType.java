// Stand-in for Minecraft's RenderType (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name, RenderSetup setup) {
    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }
}
