/*
 * Moves a player's destination choice from the anchor menu on the client to the server. The codec
 * writes the container id as a VarInt, then a presence flag and, only when a target is set, the
 * target UUID, and decode reads them back in that order. On the server, handle applies the choice
 * only if the sender still has a teleport anchor menu open with the same container id, and passes
 * null when the selection was cleared.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.TeleportAnchorMenu;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries one destination selection from the teleport anchor menu to the server.
 */
public record TeleportAnchorActionPayload(int containerId, Optional<UUID> targetId)
		implements CustomPacketPayload {
	public static final Type<TeleportAnchorActionPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("etg_engineering", "teleport_anchor_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TeleportAnchorActionPayload>
			STREAM_CODEC = new StreamCodec<>() {
				@Override
				public TeleportAnchorActionPayload decode(RegistryFriendlyByteBuf buffer) {
					int containerId = buffer.readVarInt();
					// The boolean written by encode decides whether a UUID follows, so an empty
					// Optional sends no UUID bytes.
					Optional<UUID> targetId = buffer.readBoolean()
							? Optional.of(buffer.readUUID())
							: Optional.empty();
					return new TeleportAnchorActionPayload(containerId, targetId);
				}

				@Override
				public void encode(
						RegistryFriendlyByteBuf buffer,
						TeleportAnchorActionPayload payload) {
					buffer.writeVarInt(payload.containerId());
					buffer.writeBoolean(payload.targetId().isPresent());
					payload.targetId().ifPresent(buffer::writeUUID);
				}
			};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(
			TeleportAnchorActionPayload payload,
			IPayloadContext context) {
		// The work is queued onto the main game thread so the menu is read and changed there
		// rather than on the network thread.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) {
				return;
			}
			// A late packet for a menu the player has since closed or replaced carries a different
			// container id and is dropped.
			if (player.containerMenu instanceof TeleportAnchorMenu menu
					&& menu.containerId == payload.containerId()) {
				menu.selectDestination(player, payload.targetId().orElse(null));
			}
		});
	}
}
