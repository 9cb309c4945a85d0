/*
 * Sends an admin request from the client to the server: a container id, an action, a free-text
 * value and a priority. The codec writes and reads them in that order. The compact constructor
 * bounds the value and normalizes the priority before any payload exists. On the server, handle
 * runs on the main thread and forwards the payload to the player's open
 * StorageNetworkConfigurationMenu only when that menu's container id matches.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.StorageNetworkConfigurationMenu;
import com.weldatra.engineering.storage.StorageNetworkConfigurationPolicy;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Admin action for network topology and priority groups, handled on the server by the open menu.
 */
public record StorageNetworkAdminActionPayload(int containerId, Action action, String value, int priority)
        implements CustomPacketPayload {
    public static final Type<StorageNetworkAdminActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "etg_engineering", "storage_network_admin_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkAdminActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StorageNetworkAdminActionPayload decode(RegistryFriendlyByteBuf buffer) {
            return new StorageNetworkAdminActionPayload(
                    buffer.readVarInt(), buffer.readEnum(Action.class),
                    buffer.readUtf(64), buffer.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkAdminActionPayload payload) {
            buffer.writeVarInt(payload.containerId());
            buffer.writeEnum(payload.action());
            buffer.writeUtf(payload.value(), 64);
            buffer.writeVarInt(payload.priority());
        }
    };

    /**
     * The codec sends these as ordinals, so client and server need the same order; new constants
     * belong at the end.
     */
    public enum Action {
        REFRESH, CREATE_NETWORK, DELETE_NETWORK, ADD_GROUP, DELETE_GROUP, SET_GROUP_PRIORITY
    }

    /**
     * Unlike the filter payload, a null value throws instead of becoming "".
     */
    public StorageNetworkAdminActionPayload {
        if (containerId < 0) throw new IllegalArgumentException("containerId must be non-negative");
        Objects.requireNonNull(action, "action");
        value = Objects.requireNonNull(value, "value").trim();
        // Both branches yield 64, so every action gets the same cap. A 70-character value is cut
        // to its first 64 characters and trimmed again, so a space left at the cut is removed.
        // This keeps the value within writeUtf's 64 limit.
        int maximum = action == Action.ADD_GROUP || action == Action.DELETE_GROUP
                ? 64 : 64;
        if (value.length() > maximum) value = value.substring(0, maximum).trim();
        // The priority is routed through StorageNetworkConfigurationPolicy, so decoded packets and
        // locally built ones carry the same normalized number.
        priority = StorageNetworkConfigurationPolicy.normalizePriority(priority);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StorageNetworkAdminActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The first check rejects a sender that is not a ServerPlayer before the menu is
            // looked at.
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.containerMenu instanceof StorageNetworkConfigurationMenu menu)
                    || menu.containerId != payload.containerId()) return;
            menu.handleAdminAction(player, payload);
        });
    }
}
