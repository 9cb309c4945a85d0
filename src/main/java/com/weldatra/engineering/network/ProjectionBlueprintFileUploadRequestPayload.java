/*
 * Carries a client's request to upload the recorded blueprint in the player's open library menu to
 * a given path. The single path field is capped at 256 characters by the codec and the
 * constructor. On the server the work runs through enqueueWork and needs the library menu to be
 * open. It hands the menu's blueprint stack and the path to the transfer service, sends the result
 * message and refreshes the FILES view with no file selected.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintFileTransferService;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ProjectionBlueprintFileUploadRequestPayload(String path) implements CustomPacketPayload {
    /**
     * Shared by the codec and the constructor, so encode never writes a longer path and decode's
     * readUtf rejects one.
     */
    private static final int MAX_PATH_LENGTH = 256;

    public static final Type<ProjectionBlueprintFileUploadRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_file_upload"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintFileUploadRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionBlueprintFileUploadRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionBlueprintFileUploadRequestPayload(buffer.readUtf(MAX_PATH_LENGTH));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintFileUploadRequestPayload payload) {
                    buffer.writeUtf(payload.path(), MAX_PATH_LENGTH);
                }
            };

    /**
     * Null becomes "", and the path is trimmed and cut to 256 characters, for both client-built
     * and decoded payloads.
     */
    public ProjectionBlueprintFileUploadRequestPayload {
        path = trimToLength(path, MAX_PATH_LENGTH);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The handler runs through enqueueWork, and only a ServerPlayer is handled.
     */
    public static void handle(ProjectionBlueprintFileUploadRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handleServer(payload, serverPlayer);
            }
        });
    }

    /**
     * With no server the request is dropped without a message.
     */
    private static void handleServer(ProjectionBlueprintFileUploadRequestPayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        boolean operator = player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        // The upload reads the blueprint from the open library menu's stack, so any other open
        // menu gets a "requires block" message and no refresh.
        if (player.containerMenu instanceof ProjectionBlueprintLibraryMenu menu) {
            ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(server);
            // Success and failure both come back as a Result, whose message is always sent before
            // the refresh.
            ProjectionBlueprintFileTransferService.Result result = ProjectionBlueprintFileTransferService.uploadRecordedBlueprint(
                    server,
                    library,
                    player,
                    operator,
                    menu.blueprintStack(),
                    payload.path()
            );
            player.sendSystemMessage(result.message());
            refreshFilesPage(server, player, library, operator);
        } else {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.projection_blueprint.library_requires_block"));
        }
    }

    /**
     * Unlike the download refresh, this passes empty format and path values, so the FILES view
     * opens on page 1 without pointing at a file.
     */
    private static void refreshFilesPage(
            MinecraftServer server,
            ServerPlayer player,
            ProjectionBlueprintLibrary library,
            boolean operator
    ) {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryPage.create(
                server,
                library,
                player,
                operator,
                policy,
                ProjectionBlueprintLibraryPage.View.FILES,
                ProjectionBlueprintLibraryFilter.EMPTY,
                1,
                "",
                "",
                ""
        );
        ProjectionBlueprintLibrarySync.sendTo(player, page);
    }

    /**
     * Trims before cutting to maxLength, so surrounding spaces do not use up the limit.
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }
}
