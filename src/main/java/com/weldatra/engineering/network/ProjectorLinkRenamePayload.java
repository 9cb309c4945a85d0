/*
 * Client-to-server request to rename the primary upgrade shown on an area projector menu's link
 * page. The constructor trims the name and limits it to 32 characters; the codec writes and reads
 * it with that same limit. The handler runs on the server's work queue, checks the sender's open
 * menu and answers with a translated success or rejection message.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.AreaProjectorMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectorLinkRenamePayload(String name) implements CustomPacketPayload {
	public static final Type<ProjectorLinkRenamePayload> TYPE = new Type<>(
		Identifier.fromNamespaceAndPath(
			"etg_engineering",
			"projector_link_rename"
		)
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectorLinkRenamePayload> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public ProjectorLinkRenamePayload decode(RegistryFriendlyByteBuf buffer) {
				// Decoding goes through the canonical constructor, so received names are trimmed
				// and capped again.
				return new ProjectorLinkRenamePayload(
					buffer.readUtf(32)
				);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, ProjectorLinkRenamePayload payload) {
				buffer.writeUtf(payload.name(), 32);
			}
		};

	// Names are trimmed and cut to at most 32 characters.
	public ProjectorLinkRenamePayload {
		// A null name becomes an empty string. Cutting can expose spaces at the end, so the result
		// is trimmed again: a 35-character name whose 32nd character is a space ends up 31
		// characters long.
		String normalized = name == null ? "" : name.trim();
		name = normalized.length() <= 32
			? normalized
			: normalized.substring(0, 32).trim();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ProjectorLinkRenamePayload payload, IPayloadContext context) {
		// Requests are ignored unless the sender is a server player whose open menu is an
		// AreaProjectorMenu on its link page.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)
				|| !(player.containerMenu instanceof AreaProjectorMenu menu)
				|| !menu.isLinkPage()) {
				return;
			}
			// renamePrimaryUpgrade's result chooses the reply, and a success echoes the normalized
			// name.
			if (menu.renamePrimaryUpgrade(payload.name())) {
				player.sendSystemMessage(Component.translatable(
					"message.etg_engineering.area_projector.link.primary_renamed",
					payload.name()
				));
			} else {
				player.sendSystemMessage(Component.translatable(
					"message.etg_engineering.area_projector.link.rename_rejected"
				));
			}
		});
	}
}
