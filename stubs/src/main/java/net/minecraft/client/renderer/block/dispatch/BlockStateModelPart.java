// Stand-in for Minecraft's BlockStateModelPart (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction direction);
}
