// Stand-in for the loader's server-to-client sender; written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Calls the handler in-process rather than sending over the connection.
        NetworkRegistry.deliver(payload, player, true);
        for (CustomPacketPayload next : payloads) {
            NetworkRegistry.deliver(next, player, true);
        }
    }
}
