/*
 * Handles a player's request to rename the library blueprint held in the open library menu. The
 * only data sent is the new name, trimmed and capped at 64 characters on both encode and decode.
 * On the server, the request must pass these checks in order: the open menu is a library menu, its
 * item holds a blueprint reference, the name is not blank, the library has the entry, and the
 * player may change it. A failed check sends the player a message and stops. When the rename
 * succeeds, the menu's reference is rebuilt with the stored name and the player is told the
 * result.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionBlueprintLibrarySlotRenameRequestPayload(String name) implements CustomPacketPayload {
	private static final int MAX_NAME_LENGTH = 64;

	public static final Type<ProjectionBlueprintLibrarySlotRenameRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
		"etg_engineering",
		"projection_blueprint_library_slot_rename"
	));

	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintLibrarySlotRenameRequestPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public ProjectionBlueprintLibrarySlotRenameRequestPayload decode(RegistryFriendlyByteBuf buffer) {
			return new ProjectionBlueprintLibrarySlotRenameRequestPayload(
				buffer.readUtf(MAX_NAME_LENGTH)
			);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibrarySlotRenameRequestPayload payload) {
			buffer.writeUtf(payload.name(), MAX_NAME_LENGTH);
		}
	};

	/**
	 * Trimming happens here, so a name of only spaces arrives as "" and is caught by the blank
	 * check in handleServer.
	 */
	public ProjectionBlueprintLibrarySlotRenameRequestPayload {
		name = trimToLength(name, MAX_NAME_LENGTH);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ProjectionBlueprintLibrarySlotRenameRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer serverPlayer) {
				handleServer(payload, serverPlayer);
			}
		});
	}

	private static void handleServer(ProjectionBlueprintLibrarySlotRenameRequestPayload payload, ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (server == null) {
			return;
		}
		// Renaming works only through the menu's held item, so any other open container is
		// refused.
		if (!(player.containerMenu instanceof ProjectionBlueprintLibraryMenu menu)) {
			player.sendSystemMessage(Component.translatable(
				"message.etg_engineering.projection_blueprint.library_requires_block"
			));
			return;
		}
		ItemStack stack = menu.blueprintStack();
		Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
		if (reference.isEmpty()) {
			player.sendSystemMessage(Component.translatable(
				"command.etg_engineering.projection_blueprint.no_reference"
			));
			return;
		}
		// The message names the current blueprint so the player can see what was left unchanged.
		if (payload.name().isBlank()) {
			player.sendSystemMessage(Component.translatable(
				"command.etg_engineering.projection_blueprint.rename_blank",
				reference.get().name(),
				reference.get().id()
			));
			return;
		}
		String actor = player.getScoreboardName();
		// The actor name and operator flag both feed canMutateEntry, and the actor is also passed
		// to rename.
		boolean operator = player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
		ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(server);
		ProjectionBlueprintLibrary.Entry entry = library.find(reference.get().id()).orElse(null);
		if (entry == null) {
			player.sendSystemMessage(Component.translatable(
				"command.etg_engineering.projection_blueprint.rename_missing",
				reference.get().name(),
				reference.get().id()
			));
			return;
		}
		if (!ProjectionBlueprintLibrary.canMutateEntry(player, actor, operator, entry)) {
			player.sendSystemMessage(Component.translatable(
				"command.etg_engineering.projection_blueprint.mutation_forbidden",
				entry.name(),
				entry.id(),
				entry.author().isBlank() ? "unknown" : entry.author()
			));
			return;
		}
		// A failed rename reuses the "missing" message, because the entry is treated as gone.
		if (!library.rename(entry.id(), payload.name(), actor)) {
			player.sendSystemMessage(Component.translatable(
				"command.etg_engineering.projection_blueprint.rename_missing",
				reference.get().name(),
				reference.get().id()
			));
			return;
		}
		// Re-read after a successful rename, so the menu and the message show the name the library
		// stored rather than the raw payload text.
		ProjectionBlueprintLibrary.Entry renamedEntry = library.find(entry.id()).orElseThrow();
		// Only the name changes. The id, revision, sizes, counts, material data, anchor and
		// checksum are carried over from the old reference.
		ProjectionBlueprintReference renamedReference = renamedReference(reference.get(), renamedEntry.name());
		menu.updateBlueprintReference(renamedReference);
		player.sendSystemMessage(Component.translatable(
			"command.etg_engineering.projection_blueprint.rename_updated",
			renamedReference.name(),
			renamedReference.id(),
			renamedReference.revision() > 0 ? renamedReference.revision() : "unknown",
			renamedReference.checksum().isBlank() ? "none" : renamedReference.checksum()
		));
	}

	/**
	 * Copies every field of the reference except the name, which is replaced by the given one.
	 */
	private static ProjectionBlueprintReference renamedReference(ProjectionBlueprintReference reference, String name) {
		return new ProjectionBlueprintReference(
			reference.id(),
			name,
			reference.revision(),
			reference.xSize(),
			reference.ySize(),
			reference.zSize(),
			reference.blockCount(),
			reference.materialCount(),
			reference.materialTypes(),
			reference.anchorOffset(),
			reference.checksum()
		);
	}

	private static String trimToLength(String value, int maxLength) {
		String normalized = value == null ? "" : value.trim();
		return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
	}
}
