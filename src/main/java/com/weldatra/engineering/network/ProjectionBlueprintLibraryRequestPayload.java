/*
 * Carries a client's request for one page of the projection blueprint library, and answers it on
 * the server by building that page and sending it back. The stream codec writes the view, the
 * filter fields, the page number and three strings in a fixed order, and decode reads them back in
 * that same order. Decoded values go through the compact constructor, so received data gets the
 * same defaults and trimming as locally built payloads. The handler runs on the server work queue
 * and passes the page it builds to ProjectionBlueprintLibrarySync.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionBlueprintLibraryRequestPayload(
	ProjectionBlueprintLibraryPage.View view,
	ProjectionBlueprintLibraryFilter filter,
	int page,
	String detailId,
	String externalFormatId,
	String externalPath
) implements CustomPacketPayload {
	/**
	 * Shared by the codec and the constructor: strings are trimmed to these lengths before
	 * encoding, so each stays within the limit its read and write use.
	 */
	private static final int MAX_DETAIL_ID_LENGTH = 128;
	private static final int MAX_EXTERNAL_FORMAT_LENGTH = 64;
	private static final int MAX_EXTERNAL_PATH_LENGTH = 256;

	public static final Type<ProjectionBlueprintLibraryRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
		"etg_engineering",
		"projection_blueprint_library_request"
	));

	public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintLibraryRequestPayload> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public ProjectionBlueprintLibraryRequestPayload decode(RegistryFriendlyByteBuf buffer) {
			// Argument order must match the write order in encode; swapping two reads would
			// misread every field after them.
			return new ProjectionBlueprintLibraryRequestPayload(
				buffer.readEnum(ProjectionBlueprintLibraryPage.View.class),
				readFilter(buffer),
				buffer.readVarInt(),
				buffer.readUtf(MAX_DETAIL_ID_LENGTH),
				buffer.readUtf(MAX_EXTERNAL_FORMAT_LENGTH),
				buffer.readUtf(MAX_EXTERNAL_PATH_LENGTH)
			);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryRequestPayload payload) {
			buffer.writeEnum(payload.view());
			writeFilter(buffer, payload.filter());
			buffer.writeVarInt(payload.page());
			buffer.writeUtf(payload.detailId(), MAX_DETAIL_ID_LENGTH);
			buffer.writeUtf(payload.externalFormatId(), MAX_EXTERNAL_FORMAT_LENGTH);
			buffer.writeUtf(payload.externalPath(), MAX_EXTERNAL_PATH_LENGTH);
		}
	};

	/**
	 * Convenience form for a plain text search: the query becomes a text-only filter, and both
	 * external strings default to empty.
	 */
	public ProjectionBlueprintLibraryRequestPayload(
		ProjectionBlueprintLibraryPage.View view,
		String query,
		int page,
		String detailId
	) {
		this(view, ProjectionBlueprintLibraryFilter.text(query), page, detailId, "", "");
	}

	public ProjectionBlueprintLibraryRequestPayload(
		ProjectionBlueprintLibraryPage.View view,
		ProjectionBlueprintLibraryFilter filter,
		int page,
		String detailId
	) {
		this(view, filter, page, detailId, "", "");
	}

	/**
	 * Normalizes instead of rejecting: a null view becomes ACTIVE, a null filter becomes EMPTY,
	 * and a page of 0 or -3 becomes 1, so the handler always gets a page of at least 1.
	 */
	public ProjectionBlueprintLibraryRequestPayload {
		view = Objects.requireNonNullElse(view, ProjectionBlueprintLibraryPage.View.ACTIVE);
		filter = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
		page = Math.max(1, page);
		// Null becomes "", surrounding whitespace is removed, and anything longer is cut. For
		// example, a 300-character path keeps only its first 256 characters.
		detailId = trimToLength(detailId, MAX_DETAIL_ID_LENGTH);
		externalFormatId = trimToLength(externalFormatId, MAX_EXTERNAL_FORMAT_LENGTH);
		externalPath = trimToLength(externalPath, MAX_EXTERNAL_PATH_LENGTH);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Search text kept for callers that use the plain query form; it reads from the filter, which
	 * is never null after construction.
	 */
	public String query() {
		return filter.text();
	}

	public static void handle(ProjectionBlueprintLibraryRequestPayload payload, IPayloadContext context) {
		// The lookup and reply are queued as work rather than run in the handler directly. A
		// player that is not a ServerPlayer, or a level with no server, produces no reply at all.
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer serverPlayer) {
				MinecraftServer server = serverPlayer.level().getServer();
				if (server == null) {
					return;
				}
				// Whether the player holds admin command permission is passed into the page build
				// as the operator flag.
				boolean operator = serverPlayer.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
				ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
				ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryPage.create(
					server,
					ProjectionBlueprintLibrary.get(server),
					serverPlayer,
					operator,
					policy,
					payload.view(),
					payload.filter(),
					payload.page(),
					payload.detailId(),
					payload.externalFormatId(),
					payload.externalPath()
				);
				ProjectionBlueprintLibrarySync.sendTo(serverPlayer, page);
			}
		});
	}

	private static ProjectionBlueprintLibraryFilter readFilter(RegistryFriendlyByteBuf buffer) {
		// Field order must mirror writeFilter. The 128 and 32 limits here are separate from the
		// payload constants above.
		return new ProjectionBlueprintLibraryFilter(
			buffer.readUtf(128),
			buffer.readEnum(ProjectionBlueprintLibraryFilter.TextField.class),
			buffer.readUtf(32),
			buffer.readVarInt(),
			buffer.readVarInt(),
			buffer.readVarInt()
		);
	}

	private static void writeFilter(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryFilter filter) {
		// A null filter is encoded as EMPTY, so the field order on the wire stays intact.
		ProjectionBlueprintLibraryFilter normalized = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
		buffer.writeUtf(normalized.text(), 128);
		buffer.writeEnum(normalized.textField());
		buffer.writeUtf(normalized.exportPolicy(), 32);
		buffer.writeVarInt(normalized.minBlocks());
		buffer.writeVarInt(normalized.maxBlocks());
		buffer.writeVarInt(normalized.revision());
	}

	private static String trimToLength(String value, int maxLength) {
		String normalized = value == null ? "" : value.trim();
		return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
	}
}
