// Stand-in for Minecraft's EndPortalBlock (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jspecify.annotations.Nullable;

public class EndPortalBlock extends Block implements Portal {
    public EndPortalBlock(Properties properties) { super(properties); }

    /**
     * Always null in this stub; Minecraft's end portal sends entities to or from the End.
     */
    @Override public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) { return null; }
}
