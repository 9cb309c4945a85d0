// Stand-in for Minecraft's BlockStateModel (no registry serves it); written from the mod's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);
}
