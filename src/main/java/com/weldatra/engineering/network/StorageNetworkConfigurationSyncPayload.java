/*
 * Delivers a storage network configuration state from the server to the client's open menu. The
 * codec writes the container id, then delegates the state to StorageNetworkConfigurationState's
 * own codec. The compact constructor requires a non-negative id and a non-null state. On the
 * client, handle runs on the main thread and passes the state to the player's
 * StorageNetworkConfigurationMenu only when a player exists and the container id matches.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.storage.StorageNetworkConfigurationState;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StorageNetworkConfigurationSyncPayload(int containerId, StorageNetworkConfigurationState state)
        implements CustomPacketPayload {
    public static final Type<StorageNetworkConfigurationSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "storage_network_configuration_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkConfigurationSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StorageNetworkConfigurationSyncPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decoding rebuilds the record through the constructor, so a negative id read
                    // from the buffer throws here, before handle is reached.
                    return new StorageNetworkConfigurationSyncPayload(
                            buffer.readVarInt(), StorageNetworkConfigurationState.STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkConfigurationSyncPayload payload) {
                    buffer.writeVarInt(payload.containerId());
                    StorageNetworkConfigurationState.STREAM_CODEC.encode(buffer, payload.state());
                }
            };

    /**
     * Because these checks run before encoding, a state payload can never go out without a state.
     */
    public StorageNetworkConfigurationSyncPayload {
        if (containerId < 0) throw new IllegalArgumentException("containerId must be non-negative");
        Objects.requireNonNull(state, "state");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StorageNetworkConfigurationSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Reading the client singleton inside the queued task means the player and the menu
            // are looked up on the main thread, not the network thread.
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) return;
            // A state meant for a menu the player has already closed is dropped rather than
            // applied to a different one.
            if (minecraft.player.containerMenu instanceof StorageNetworkConfigurationMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.applyClientState(payload.state());
            }
        });
    }
}
