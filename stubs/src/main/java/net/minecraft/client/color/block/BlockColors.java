// Stand-in for Minecraft's BlockColors (no registry serves it); written from the mod's calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockColors {
    public @Nullable BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
