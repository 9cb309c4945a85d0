/*
 * Carries a player's blueprint-library action to the server, along with the view, filter and page
 * they were looking at, and answers it with a rebuilt library page. The codec writes and reads the
 * fields in one fixed order. Decoded and directly built instances both pass through the compact
 * constructor, which defaults and clamps every field. On the server, the handler runs the action
 * through the action service and reports its message. It then rebuilds the page from the request's
 * filter and page number plus the result's view, detail entry and export preview, and syncs it
 * back to the same player.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryActionService;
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

/**
 * After construction, no component is null, the strings are trimmed and capped, and page is at
 * least 1.
 */
public record ProjectionBlueprintLibraryActionRequestPayload(
        ProjectionBlueprintLibraryActionService.Action action,
        String entryId,
        String value,
        ProjectionBlueprintLibraryPage.View view,
        ProjectionBlueprintLibraryFilter filter,
        int page) implements CustomPacketPayload {
    public static final Type<ProjectionBlueprintLibraryActionRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_library_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintLibraryActionRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionBlueprintLibraryActionRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Reads in exactly the order encode writes: action, entry id, value, view,
                    // filter, page. The 128 and 512 caps match the limits the constructor
                    // enforces.
                    return new ProjectionBlueprintLibraryActionRequestPayload(
                            buffer.readEnum(ProjectionBlueprintLibraryActionService.Action.class),
                            buffer.readUtf(128),
                            buffer.readUtf(512),
                            buffer.readEnum(ProjectionBlueprintLibraryPage.View.class),
                            readFilter(buffer),
                            buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryActionRequestPayload payload) {
                    // Any change to this order or to a length cap must be mirrored in decode, or
                    // every later field is read from the wrong bytes.
                    buffer.writeEnum(payload.action());
                    // The constructor has already trimmed entryId to 128 characters and value to
                    // 512, so these writes stay within their caps.
                    buffer.writeUtf(payload.entryId(), 128);
                    buffer.writeUtf(payload.value(), 512);
                    buffer.writeEnum(payload.view());
                    writeFilter(buffer, payload.filter());
                    buffer.writeVarInt(payload.page());
                }
            };

    /**
     * Missing components fall back to defaults: export-file action, the active view, the empty
     * filter, and empty strings for entryId and value.
     */
    public ProjectionBlueprintLibraryActionRequestPayload {
        action = Objects.requireNonNullElse(action, ProjectionBlueprintLibraryActionService.Action.EXPORT_FILE);
        entryId = trimToLength(entryId, 128);
        value = trimToLength(value, 512);
        view = Objects.requireNonNullElse(view, ProjectionBlueprintLibraryPage.View.ACTIVE);
        filter = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
        // A page of 0 or -3 becomes 1, so the page builder never receives a page below 1.
        page = Math.max(1, page);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProjectionBlueprintLibraryActionRequestPayload payload, IPayloadContext context) {
        // The work is queued rather than run on the network thread. Only a server-side player is
        // acted on, so the lambda does nothing when the context player is not a ServerPlayer.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                handleServer(payload, player);
            }
        });
    }

    private static void handleServer(ProjectionBlueprintLibraryActionRequestPayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // With no server there is no library or policy to act on, so the request is dropped
        // without a reply.
        if (server == null) {
            return;
        }

        String actor = player.getScoreboardName();
        // The operator flag comes from the player's command permissions and is passed both to the
        // action and to the page builder.
        boolean operator = player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        // This mode is read before the action runs and governs the action itself; the page later
        // uses a fresh read.
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(server).mode();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(server);
        ProjectionBlueprintLibraryActionService.Result result = ProjectionBlueprintLibraryActionService.execute(
                server,
                library,
                player,
                actor,
                operator,
                mode,
                payload.action(),
                payload.entryId(),
                payload.value());

        player.sendSystemMessage(result.message());

        // The action may have changed the access policy, so read it again for the refreshed page
        ProjectionBlueprintFileAccessPolicy refreshedPolicy = ProjectionBlueprintFileAccessPolicy.get(server);
        // A successful result that names a view other than ACTIVE switches the page to that view.
        // Failure, or a result naming ACTIVE, keeps the view from the request.
        ProjectionBlueprintLibraryPage.View refreshView =
                result.success() && result.refreshView() != ProjectionBlueprintLibraryPage.View.ACTIVE
                        ? result.refreshView()
                        : payload.view();
        // A blank detail id in the result keeps the entry the request targeted as the detail
        // selection.
        String detailId = result.detailId().isBlank() ? payload.entryId() : result.detailId();
        // The request's filter and page number are reused so the player returns to the same
        // listing, now showing the action's outcome.
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryPage.create(
                        server,
                        library,
                        player,
                        operator,
                        refreshedPolicy,
                        refreshView,
                        payload.filter(),
                        payload.page(),
                        detailId)
                .withExportPreview(result.exportPreview());
        ProjectionBlueprintLibrarySync.sendTo(player, page);
    }

    private static ProjectionBlueprintLibraryFilter readFilter(RegistryFriendlyByteBuf buffer) {
        return new ProjectionBlueprintLibraryFilter(
                buffer.readUtf(128),
                buffer.readEnum(ProjectionBlueprintLibraryFilter.TextField.class),
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    private static void writeFilter(RegistryFriendlyByteBuf buffer, ProjectionBlueprintLibraryFilter filter) {
        // A null filter is written as the empty filter, so the encoded form is always complete.
        ProjectionBlueprintLibraryFilter normalized = filter == null ? ProjectionBlueprintLibraryFilter.EMPTY : filter;
        buffer.writeUtf(normalized.text(), 128);
        buffer.writeEnum(normalized.textField());
        buffer.writeUtf(normalized.exportPolicy(), 32);
        buffer.writeVarInt(normalized.minBlocks());
        buffer.writeVarInt(normalized.maxBlocks());
        buffer.writeVarInt(normalized.revision());
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is removed before the cap applies:
     * "  abcd  " with a cap of 2 becomes "ab".
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }
}
