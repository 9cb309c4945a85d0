/*
 * Forwards each server tick's post phase to LogisticsNetworkService, passing the running server
 * instance.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.logistics.LogisticsNetworkService;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class LogisticsNetworkEvents {
    private LogisticsNetworkEvents() {}

    public static void onServerTick(ServerTickEvent.Post event) {
        LogisticsNetworkService.tickServer(event.getServer());
    }
}
