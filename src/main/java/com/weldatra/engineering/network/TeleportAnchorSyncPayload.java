/*
 * Sends the server's view of a teleport anchor menu to the client: destination rows, the chosen
 * target if there is one, and the structure-complete and active flags. Encode writes the container
 * id, the row count, each row's UUID, name, dimension, distance and cross-dimension flag, then an
 * optional selected UUID and the two flags. Decode reads the same fields in the same order. On the
 * client, handle passes the decoded state to the open anchor menu only when its container id
 * matches.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.TeleportAnchorMenu;
import com.weldatra.engineering.portal.TeleportDestinationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Synchronizes destination rows and the anchor's selection and structure state to the client menu.
 */
public record TeleportAnchorSyncPayload(
		int containerId,
		List<TeleportDestinationView> destinations,
		Optional<UUID> selectedTarget,
		boolean structureComplete,
		boolean active) implements CustomPacketPayload {
	/**
	 * Upper bound on the rows read during decode, so a large count from the wire cannot size the
	 * list beyond this many entries.
	 */
	private static final int MAX_DESTINATIONS = 16384;

	/**
	 * Server-side constructor that takes an unmodifiable copy of the rows through List.copyOf and
	 * wraps a nullable selected target in an Optional.
	 */
	public TeleportAnchorSyncPayload(
			int containerId,
			List<TeleportDestinationView> destinations,
			UUID selectedTarget,
			boolean structureComplete,
			boolean active) {
		this(containerId, List.copyOf(destinations), Optional.ofNullable(selectedTarget), structureComplete, active);
	}

	public static final Type<TeleportAnchorSyncPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("etg_engineering", "teleport_anchor_sync"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TeleportAnchorSyncPayload>
			STREAM_CODEC = new StreamCodec<>() {
				@Override
				public TeleportAnchorSyncPayload decode(RegistryFriendlyByteBuf buffer) {
					int containerId = buffer.readVarInt();
					int count = Math.min(buffer.readVarInt(), MAX_DESTINATIONS);
					List<TeleportDestinationView> destinations = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						// The string caps match encode: 64 characters for the name and 256 for the
						// dimension, which is the name limit of 64 times 4.
						destinations.add(new TeleportDestinationView(
								buffer.readUUID(),
								buffer.readUtf(64),
								buffer.readUtf(256),
								buffer.readDouble(),
								buffer.readBoolean()));
					}
					Optional<UUID> selectedTarget = buffer.readBoolean()
							? Optional.of(buffer.readUUID())
							: Optional.empty();
					// The two trailing booleans are read as arguments from left to right, so
					// structureComplete is read before active, matching the write order.
					return new TeleportAnchorSyncPayload(
							containerId,
							destinations,
							selectedTarget,
							buffer.readBoolean(),
							buffer.readBoolean());
				}

				@Override
				public void encode(
						RegistryFriendlyByteBuf buffer,
						TeleportAnchorSyncPayload payload) {
					buffer.writeVarInt(payload.containerId());
					buffer.writeVarInt(payload.destinations().size());
					for (TeleportDestinationView destination : payload.destinations()) {
						buffer.writeUUID(destination.id());
						buffer.writeUtf(destination.name(), 64);
						// The dimension cap is 64 times 4, or 256 characters, and the decoder
						// reads it with the same limit.
						buffer.writeUtf(destination.dimension(), TeleportPortalNameLimit.VALUE * 4);
						buffer.writeDouble(destination.distance());
						buffer.writeBoolean(destination.crossDimension());
					}
					buffer.writeBoolean(payload.selectedTarget().isPresent());
					payload.selectedTarget().ifPresent(buffer::writeUUID);
					buffer.writeBoolean(payload.structureComplete());
					buffer.writeBoolean(payload.active());
				}
			};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(
			TeleportAnchorSyncPayload payload,
			IPayloadContext context) {
		context.enqueueWork(() -> {
			// When no local player exists there is no open menu to update, so the packet is
			// ignored.
			if (Minecraft.getInstance().player == null) {
				return;
			}
			// State for a menu the client has since closed or swapped out fails the container id
			// check and is discarded.
			if (Minecraft.getInstance().player.containerMenu instanceof TeleportAnchorMenu menu
					&& menu.containerId == payload.containerId()) {
				menu.applyClientState(
						payload.destinations(),
						payload.selectedTarget().orElse(null),
						payload.structureComplete(),
						payload.active());
			}
		});
	}

	/** Maximum length of a portal name. */
	private static final class TeleportPortalNameLimit {
		/**
		 * Used here as a multiplier: 64 times 4 gives the 256-character cap on the dimension
		 * string.
		 */
		private static final int VALUE = 64;
	}
}
