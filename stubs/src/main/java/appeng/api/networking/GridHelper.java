// Stand-in for AE2's GridHelper; with AE2 not loaded no block exposes a grid node.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class GridHelper {
    private GridHelper() {}

    /**
     * Always null; AE2 returns the block's exposed node.
     */
    public static IGridNode getExposedNode(Level level, BlockPos pos, Direction side) { return null; }
}
