// Stand-in for Minecraft's OutputTarget (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;

public record OutputTarget(String name, Supplier<RenderTarget> target) {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> Minecraft.getInstance().getMainRenderTarget());
}
