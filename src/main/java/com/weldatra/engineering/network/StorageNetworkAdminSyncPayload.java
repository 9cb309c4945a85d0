/*
 * Carries the admin view from the server to the client for a specific open menu. The codec writes
 * the container id, then hands the rest of the buffer to LogisticsNetworkAdminView's own codec. On
 * the client, handle runs on the main thread and applies the view only when a local player exists
 * and its open StorageNetworkConfigurationMenu has the same container id.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.logistics.LogisticsNetworkAdminView;
import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * This record has no compact constructor, so unlike its sibling payloads it does not check the
 * container id or the view.
 */
public record StorageNetworkAdminSyncPayload(int containerId, LogisticsNetworkAdminView view)
        implements CustomPacketPayload {
    public static final Type<StorageNetworkAdminSyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "etg_engineering", "storage_network_admin_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkAdminSyncPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StorageNetworkAdminSyncPayload decode(RegistryFriendlyByteBuf buffer) {
            return new StorageNetworkAdminSyncPayload(buffer.readVarInt(),
                    LogisticsNetworkAdminView.STREAM_CODEC.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkAdminSyncPayload payload) {
            buffer.writeVarInt(payload.containerId());
            LogisticsNetworkAdminView.STREAM_CODEC.encode(buffer, payload.view());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StorageNetworkAdminSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // There is no local player while a world is still loading or has just closed, so the
            // update is ignored.
            if (Minecraft.getInstance().player == null) return;
            // A view for a menu the player has already closed is ignored, so it cannot change a
            // newer menu.
            if (Minecraft.getInstance().player.containerMenu instanceof StorageNetworkConfigurationMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.applyClientAdminView(payload.view());
            }
        });
    }
}
