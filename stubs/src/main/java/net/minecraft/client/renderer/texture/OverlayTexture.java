// Stand-in for Minecraft's OverlayTexture (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /**
     * 0 here; Minecraft packs a nonzero value for this constant.
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
