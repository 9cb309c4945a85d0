// Stand-in for Minecraft's TeleportTransition (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.portal;

import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 boolean missingRespawnBlock, boolean asPassenger, Set<Relative> relatives,
                                 PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = e -> {};
    /**
     * Does nothing here, while Minecraft's plays the portal travel sound for a player who
     * teleports.
     */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = e -> {};
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = e -> e.placePortalTicket(net.minecraft.core.BlockPos.containing(e.position()));

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, PostTeleportTransition post) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, Set.of(), post);
    }
    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, Set<Relative> relatives, PostTeleportTransition post) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, relatives, post);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return e -> { onTransition(e); next.onTransition(e); };
        }
    }
}
