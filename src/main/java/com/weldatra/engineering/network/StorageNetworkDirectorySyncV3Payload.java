/*
 * Delivers one directory listing from the server to the client's open configuration menu. The
 * codec writes the container id, then delegates the listing to LogisticsNetworkDirectoryView's
 * codec. The compact constructor requires a non-negative id and a non-null directory. On the
 * client, handle runs on the main thread and applies the listing only when a local player exists
 * and its open StorageNetworkConfigurationMenu has the same container id.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.logistics.LogisticsNetworkDirectoryView;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StorageNetworkDirectorySyncV3Payload(
        int containerId,
        LogisticsNetworkDirectoryView directory
) implements CustomPacketPayload {
    public static final Type<StorageNetworkDirectorySyncV3Payload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "storage_network_directory_sync_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkDirectorySyncV3Payload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StorageNetworkDirectorySyncV3Payload decode(RegistryFriendlyByteBuf buffer) {
                    // Building the record through the constructor means a negative id or a null
                    // directory fails during decode, before the handler runs.
                    return new StorageNetworkDirectorySyncV3Payload(
                            buffer.readVarInt(),
                            LogisticsNetworkDirectoryView.STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkDirectorySyncV3Payload payload) {
                    buffer.writeVarInt(payload.containerId());
                    LogisticsNetworkDirectoryView.STREAM_CODEC.encode(buffer, payload.directory());
                }
            };

    /**
     * These checks also run on the sending side, so a listing without a directory cannot be
     * encoded.
     */
    public StorageNetworkDirectorySyncV3Payload {
        if (containerId < 0) throw new IllegalArgumentException("containerId must be non-negative");
        Objects.requireNonNull(directory, "directory");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(
            StorageNetworkDirectorySyncV3Payload payload,
            IPayloadContext context
    ) {
        context.enqueueWork(() -> {
            // The client singleton is read inside the queued task, so the player and the menu are
            // checked on the main thread.
            Minecraft minecraft = Minecraft.getInstance();
            // With no local player there is no menu to update, so the listing is dropped.
            if (minecraft.player == null) return;
            // A listing that arrives after its menu was closed or replaced does not reach the new
            // menu.
            if (minecraft.player.containerMenu instanceof StorageNetworkConfigurationMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.applyClientNetworkDirectory(payload.directory());
            }
        });
    }
}
