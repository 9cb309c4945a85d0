/*
 * Drives server-side projection work once per server tick. The pen capture and preview planning
 * schedulers run first, then each online player gets the held-blueprint preview check and a
 * geometry sync. A per-player tracker keeps the last preview key, refresh tick, and whether the
 * preview is active and shown. Because of it, an unchanged blueprint is refreshed once, hidden
 * when put away and resumed when held again.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.item.BlueprintPenCaptureScheduler;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ProjectionPreviewServerEvents {
    /**
     * This is the minimum gap before retrying a refresh that produced no preview.
     */
    private static final int HELD_BLUEPRINT_PREVIEW_REFRESH_TICKS = 100;
    private static final Map<UUID, HeldPreviewTracker> HELD_BLUEPRINT_PREVIEWS = new HashMap<>();

    private ProjectionPreviewServerEvents() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BlueprintPenCaptureScheduler.tickServer(server);
        ProjectionPreviewPlanningScheduler.tickServer(server);
        Set<UUID> onlinePlayers = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            onlinePlayers.add(player.getUUID());
            tickHeldBlueprintPreview(player, server.getTickCount());
            ProjectionPreviewSync.tickGeometry(player);
        }
        // This runs after the loop, so trackers of players no longer online are dropped.
        HELD_BLUEPRINT_PREVIEWS.keySet().removeIf(uuid -> !onlinePlayers.contains(uuid));
    }

    public static boolean tickHeldBlueprintPreview(Player player, int tick) {
        String key = heldMainHandBlueprintPreviewKey(player);
        UUID playerId = player.getUUID();
        HeldPreviewTracker tracker = HELD_BLUEPRINT_PREVIEWS.get(playerId);
        // A blank key means the main hand holds no blueprint with a pending placement. A shown
        // preview is hidden, but its key and tick are kept so that holding the same blueprint
        // again resumes it instead of refreshing.
        if (key.isBlank()) {
            if (tracker != null && tracker.active() && tracker.visible()) {
                ProjectionPreviewSync.hideFor(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
                HELD_BLUEPRINT_PREVIEWS.put(
                        playerId, new HeldPreviewTracker(tracker.key(), tracker.lastRefreshTick(), true, false)
                );
            }
            return false;
        }

        if (tracker != null && tracker.key().equals(key)) {
            if (tracker.active() && !tracker.visible()) {
                ProjectionPreviewSync.resumeFor(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
                HELD_BLUEPRINT_PREVIEWS.put(
                        playerId, new HeldPreviewTracker(tracker.key(), tracker.lastRefreshTick(), true, true)
                );
                return false;
            }
            // With the same key, an active preview needs nothing, and a failed one is retried only
            // after 100 ticks. For example, a refresh that failed at tick 1000 is skipped through
            // 1099 and retried at 1100.
            if (tracker.active() || tick - tracker.lastRefreshTick() < HELD_BLUEPRINT_PREVIEW_REFRESH_TICKS) {
                return false;
            }
        }

        // Reached for a new or changed key, no tracker, or a due retry. It returns true only when
        // a refresh just succeeded.
        return refreshAndTrack(player, playerId, key, tick);
    }

    public static boolean requestHeldBlueprintPreview(Player player) {
        MinecraftServer server = player.level().getServer();
        // A level without a server, such as the client, yields false; otherwise the same
        // throttling as the tick path applies.
        return server != null && tickHeldBlueprintPreview(player, server.getTickCount());
    }

    public static void resetForTests() {
        HELD_BLUEPRINT_PREVIEWS.clear();
    }

    private static boolean refreshAndTrack(Player player, UUID playerId, String key, int tick) {
        boolean refreshed = ProjectionBlueprintItem.refreshMainHandBlueprintPreview(player);
        HELD_BLUEPRINT_PREVIEWS.put(playerId, new HeldPreviewTracker(key, tick, refreshed, refreshed));
        return refreshed;
    }

    private static String heldMainHandBlueprintPreviewKey(Player player) {
        if (player.level().isClientSide()) {
            return "";
        }
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof ProjectionBlueprintItem)
                || !ProjectionBlueprintItem.hasPendingPlacement(stack)) {
            return "";
        }
        // The key is the dimension plus the item's full custom data, so any change to the stored
        // data, or a move to another dimension, forces a refresh.
        String dimension = player.level().dimension().identifier().toString();
        String data = stack.getOrDefault(
                DataComponents.CUSTOM_DATA,
                CustomData.EMPTY
        ).copyTag().toString();
        return dimension + "|" + data;
    }

    /**
     * active records whether the last refresh succeeded; visible records whether that preview is
     * currently shown rather than hidden.
     */
    private record HeldPreviewTracker(String key, int lastRefreshTick, boolean active, boolean visible) {
    }
}
