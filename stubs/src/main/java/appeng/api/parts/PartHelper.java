// Stand-in for AE2's PartHelper; with AE2 not loaded there are no part hosts.
package appeng.api.parts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class PartHelper {
    private PartHelper() {}

    public static IPart getPart(Level level, BlockPos pos, Direction side) { return null; }

    /**
     * Places nothing and returns null, unlike AE2.
     */
    public static <T extends IPart> T setPart(Level level, BlockPos pos, Direction side, Player player, IPartItem<T> item) { return null; }
}
