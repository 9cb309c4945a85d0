/*
 * Sends a client request to apply, leave or refresh a storage network group assignment for the
 * menu with the given container id. The codec writes the id, the action and a group name of at
 * most 64 characters. The compact constructor runs the group through
 * StorageNetworkConfigurationPolicy.normalizeGroup, so decoded and constructed payloads hold the
 * same form. On the server, handle runs on the main thread and calls the open
 * StorageNetworkConfigurationMenu only when its container id matches.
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

public record StorageNetworkConfigurationActionPayload(int containerId, Action action, String group)
        implements CustomPacketPayload {
    public static final Type<StorageNetworkConfigurationActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "storage_network_configuration_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageNetworkConfigurationActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public StorageNetworkConfigurationActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new StorageNetworkConfigurationActionPayload(
                            buffer.readVarInt(), buffer.readEnum(Action.class),
                            buffer.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, StorageNetworkConfigurationActionPayload payload) {
                    buffer.writeVarInt(payload.containerId());
                    buffer.writeEnum(payload.action());
                    buffer.writeUtf(payload.group(), 64);
                }
            };

    /**
     * The codec sends these as ordinals, so their order is part of the wire format shared by
     * client and server.
     */
    public enum Action { APPLY, LEAVE, REFRESH }

    public StorageNetworkConfigurationActionPayload {
        if (containerId < 0) throw new IllegalArgumentException("containerId must be non-negative");
        Objects.requireNonNull(action, "action");
        // Every group value passes through the policy here, including the "default" set by the
        // factories and whatever decode reads.
        group = StorageNetworkConfigurationPolicy.normalizeGroup(group);
    }

    /**
     * LEAVE and REFRESH do not use a group name, so they are sent with "default" through passive.
     * APPLY has no factory here and needs a real group passed to the constructor.
     */
    public static StorageNetworkConfigurationActionPayload leave(int containerId) {
        return passive(containerId, Action.LEAVE);
    }

    public static StorageNetworkConfigurationActionPayload refresh(int containerId) {
        return passive(containerId, Action.REFRESH);
    }

    private static StorageNetworkConfigurationActionPayload passive(int containerId, Action action) {
        return new StorageNetworkConfigurationActionPayload(
                containerId, action, "default");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(StorageNetworkConfigurationActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A non-server player context stops the handler before the menu is looked at.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A request for a menu other than the one currently open is dropped.
            if (!(player.containerMenu instanceof StorageNetworkConfigurationMenu menu)
                    || menu.containerId != payload.containerId()) return;
            menu.handleAction(player, payload);
        });
    }
}
