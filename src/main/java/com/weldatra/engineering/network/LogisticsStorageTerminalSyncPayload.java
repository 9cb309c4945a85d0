/*
 * Carries a snapshot of a logistics storage terminal's state to the client and applies it to the
 * matching open menu. The codec writes the container id as a VarInt followed by the state through
 * the state's own codec, and decode reads them back in that same order. The handler defers the
 * update to the game thread, where it checks the player's currently open menu before handing the
 * state over.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.LogisticsStorageTerminalMenu;
import com.weldatra.engineering.storage.LogisticsStorageTerminalState;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * containerId says which open menu the state belongs to; it is only compared against the client's
 * active menu id, never used to look a menu up.
 */
public record LogisticsStorageTerminalSyncPayload(
        int containerId,
        LogisticsStorageTerminalState state
) implements CustomPacketPayload {
    public static final Type<LogisticsStorageTerminalSyncPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "logistics_storage_terminal_sync")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, LogisticsStorageTerminalSyncPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LogisticsStorageTerminalSyncPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new LogisticsStorageTerminalSyncPayload(
                            buffer.readVarInt(),
                            LogisticsStorageTerminalState.STREAM_CODEC.decode(buffer)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, LogisticsStorageTerminalSyncPayload payload) {
                    buffer.writeVarInt(payload.containerId());
                    LogisticsStorageTerminalState.STREAM_CODEC.encode(buffer, payload.state());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LogisticsStorageTerminalSyncPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread, so the player and its menu are read
        // there rather than on the network thread.
        context.enqueueWork(() -> {
            var minecraft = Minecraft.getInstance();
            // With no local player, such as after leaving a world, the update is dropped.
            if (minecraft.player == null) {
                return;
            }
            AbstractContainerMenu activeMenu = minecraft.player.containerMenu;
            // Both the menu type and the id must match, so a state sent for a menu the player has
            // since closed or replaced is ignored instead of landing on the wrong screen.
            if (activeMenu instanceof LogisticsStorageTerminalMenu menu && menu.containerId == payload.containerId()) {
                menu.applyClientState(payload.state());
            }
        });
    }
}
