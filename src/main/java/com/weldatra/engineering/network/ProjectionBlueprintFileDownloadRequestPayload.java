/*
 * Carries a client's request to download an external blueprint file onto the blank blueprint held
 * by the library menu the player has open. It uses the same fields, limits and -1 "not given"
 * counts as the import request. On the server the work runs through enqueueWork and needs the
 * player's open menu to be the library menu. It passes that menu's blueprint stack to the transfer
 * service, with a callback that stores the resulting reference back into the menu. It then sends
 * the service's message and refreshes the FILES view at the requested file.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintFileTransferService;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionExternalBlueprintImport;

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

public record ProjectionBlueprintFileDownloadRequestPayload(
        String formatId,
        String externalPath,
        String name,
        String expectedChecksum,
        int expectedBlockCount,
        long expectedWarningCount
) implements CustomPacketPayload {
    /**
     * These limits are shared by the codec and the constructor, so encode never exceeds them and
     * decode's readUtf rejects longer strings.
     */
    private static final int MAX_FORMAT_LENGTH = 64;
    private static final int MAX_PATH_LENGTH = 256;
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_CHECKSUM_LENGTH = 64;

    public static final Type<ProjectionBlueprintFileDownloadRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_file_download"));

    /**
     * Field order must match between encode and decode: four bounded strings, then a VarInt block
     * count and a VarLong warning count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintFileDownloadRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionBlueprintFileDownloadRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new ProjectionBlueprintFileDownloadRequestPayload(
                            buffer.readUtf(MAX_FORMAT_LENGTH),
                            buffer.readUtf(MAX_PATH_LENGTH),
                            buffer.readUtf(MAX_NAME_LENGTH),
                            buffer.readUtf(MAX_CHECKSUM_LENGTH),
                            buffer.readVarInt(),
                            buffer.readVarLong()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintFileDownloadRequestPayload payload) {
                    buffer.writeUtf(payload.formatId(), MAX_FORMAT_LENGTH);
                    buffer.writeUtf(payload.externalPath(), MAX_PATH_LENGTH);
                    buffer.writeUtf(payload.name(), MAX_NAME_LENGTH);
                    buffer.writeUtf(payload.expectedChecksum(), MAX_CHECKSUM_LENGTH);
                    buffer.writeVarInt(payload.expectedBlockCount());
                    buffer.writeVarLong(payload.expectedWarningCount());
                }
            };

    /**
     * Runs on every construction, including decode. Null strings become "", strings are trimmed
     * and cut to their limits, and counts below -1 are raised to -1.
     */
    public ProjectionBlueprintFileDownloadRequestPayload {
        formatId = trimToLength(formatId, MAX_FORMAT_LENGTH);
        externalPath = trimToLength(externalPath, MAX_PATH_LENGTH);
        name = trimToLength(name, MAX_NAME_LENGTH);
        expectedChecksum = trimToLength(expectedChecksum, MAX_CHECKSUM_LENGTH);
        expectedBlockCount = Math.max(-1, expectedBlockCount);
        expectedWarningCount = Math.max(-1L, expectedWarningCount);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The handler runs through enqueueWork, and only a ServerPlayer is handled.
     */
    public static void handle(ProjectionBlueprintFileDownloadRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handleServer(payload, serverPlayer);
            }
        });
    }

    private static void handleServer(ProjectionBlueprintFileDownloadRequestPayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // The admin-permission flag is passed both to the transfer service and to the page
        // rebuild.
        boolean operator = player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        // The download writes into the menu's blueprint stack, so it only runs while the player
        // has the library menu open, and any other menu gets a message instead.
        if (player.containerMenu instanceof ProjectionBlueprintLibraryMenu menu) {
            ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(server);
            // The lambda ignores the player argument and hands the stored reference to the menu
            // that was open when the request arrived.
            ProjectionBlueprintFileTransferService.Result result = ProjectionBlueprintFileTransferService.downloadExternalFileToBlankBlueprintSlot(
                    server,
                    library,
                    player,
                    operator,
                    menu.blueprintStack(),
                    (serverPlayer, reference) -> menu.storeDownloadedReference(reference),
                    payload.formatId(),
                    payload.externalPath(),
                    payload.name(),
                    new ProjectionExternalBlueprintImport.ReviewExpectation(
                            payload.expectedChecksum(),
                            payload.expectedBlockCount(),
                            payload.expectedWarningCount()
                    )
            );
            // The service's result message is sent whatever the outcome, and the page is refreshed
            // afterwards.
            player.sendSystemMessage(result.message());
            refreshFilesPage(server, player, library, operator, payload.formatId(), payload.externalPath());
        } else {
            player.sendSystemMessage(Component.translatable("message.etg_engineering.projection_blueprint.library_requires_block"));
        }
    }

    /**
     * Rebuilds page 1 of the FILES view with an empty filter and the requested format and path, so
     * the client stays on that file. It reads the current access policy on each call.
     */
    private static void refreshFilesPage(
            MinecraftServer server,
            ServerPlayer player,
            ProjectionBlueprintLibrary library,
            boolean operator,
            String formatId,
            String externalPath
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
                formatId,
                externalPath
        );
        ProjectionBlueprintLibrarySync.sendTo(player, page);
    }

    /**
     * Trims before cutting to maxLength. Null becomes "".
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }
}
