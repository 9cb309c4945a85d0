// Stand-in for Minecraft's RenderTypes (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType SOLID_MOVING_BLOCK = create("solid_moving_block");
    private static final RenderType CUTOUT_MOVING_BLOCK = create("cutout_moving_block");
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = create("translucent_moving_block");

    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return SOLID_MOVING_BLOCK;
    }

    public static RenderType cutoutMovingBlock() {
        return CUTOUT_MOVING_BLOCK;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    /**
     * The texture and outline flag are ignored and each call builds a fresh type; Minecraft binds
     * the given texture.
     */
    public static RenderType entityCutout(Identifier texture, boolean affectsOutline) {
        return create("entity_cutout");
    }

    public static RenderType eyes(Identifier texture) {
        return create("eyes");
    }

    private static RenderType create(String name) {
        RenderPipeline pipeline = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .build();
        return RenderType.create(name, RenderSetup.builder(pipeline).createRenderSetup());
    }
}
