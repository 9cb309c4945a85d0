// Stand-in for Minecraft's BlockDisplayContext (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
