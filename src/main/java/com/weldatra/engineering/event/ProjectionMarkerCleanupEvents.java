/*
 * Forwards each post-tick server event to ProjectionMarkerCleanupStore.tickServer with the running
 * server, once per server tick.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.projection.ProjectionMarkerCleanupStore;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ProjectionMarkerCleanupEvents {
    private ProjectionMarkerCleanupEvents() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        ProjectionMarkerCleanupStore.tickServer(event.getServer());
    }
}
