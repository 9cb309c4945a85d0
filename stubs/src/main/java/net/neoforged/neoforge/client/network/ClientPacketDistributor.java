// Stand-in for the loader's client-to-server sender; the sending client is the player set by the launcher, if any.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private static ServerPlayer connection;

    private ClientPacketDistributor() {}


    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connection == null) {
            return;
        }
        NetworkRegistry.deliver(payload, connection, false);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliver(next, connection, false);
        }
    }
}
