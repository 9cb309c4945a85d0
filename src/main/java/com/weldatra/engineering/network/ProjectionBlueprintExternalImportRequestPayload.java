/*
 * Carries a client's request to import an external blueprint file into the server's blueprint
 * library, plus optional expectations (checksum, block count, warning count) taken from an earlier
 * preview. The codec and the compact constructor bound every string and clamp both counts at -1,
 * which stands for "not given". On the server the work runs through enqueueWork. It resolves the
 * format, rebuilds the payload with the format's resolved path, checks file access and then calls
 * the importer. Success refreshes the OWNED library view with the new entry's id, and each failure
 * sends a message and refreshes the FILES view at the requested file.
 */
package com.weldatra.engineering.network;

import com.weldatra.engineering.projection.ProjectionBlueprintAccess;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionExternalBlueprintImport;
import com.weldatra.engineering.projection.ProjectionExternalBlueprintPreview;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The three strings after formatId come straight from the client, and the compact constructor
 * normalizes them. The two counts use -1 to mean no expectation.
 */
public record ProjectionBlueprintExternalImportRequestPayload(
        String formatId,
        String externalPath,
        String name,
        String expectedChecksum,
        int expectedBlockCount,
        long expectedWarningCount
) implements CustomPacketPayload {
    /**
     * Codec and constructor share these limits. Because the constructor cuts strings to these
     * lengths, encode never passes writeUtf a longer string, and decode's readUtf rejects anything
     * longer coming in.
     */
    private static final int MAX_FORMAT_LENGTH = 64;
    private static final int MAX_PATH_LENGTH = 256;
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_CHECKSUM_LENGTH = 64;

    /**
     * The id under which this payload is sent, in the etg_engineering namespace.
     */
    public static final Type<ProjectionBlueprintExternalImportRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("etg_engineering", "projection_blueprint_external_import"));

    /**
     * Field order must match between encode and decode: format, path, name and checksum as bounded
     * UTF strings, then the block count as a VarInt and the warning count as a VarLong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ProjectionBlueprintExternalImportRequestPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProjectionBlueprintExternalImportRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decoded values go through the compact constructor, so a received block count
                    // of -5 becomes -1 and padded strings are trimmed.
                    return new ProjectionBlueprintExternalImportRequestPayload(
                            buffer.readUtf(MAX_FORMAT_LENGTH),
                            buffer.readUtf(MAX_PATH_LENGTH),
                            buffer.readUtf(MAX_NAME_LENGTH),
                            buffer.readUtf(MAX_CHECKSUM_LENGTH),
                            buffer.readVarInt(),
                            buffer.readVarLong()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProjectionBlueprintExternalImportRequestPayload payload) {
                    buffer.writeUtf(payload.formatId(), MAX_FORMAT_LENGTH);
                    buffer.writeUtf(payload.externalPath(), MAX_PATH_LENGTH);
                    buffer.writeUtf(payload.name(), MAX_NAME_LENGTH);
                    buffer.writeUtf(payload.expectedChecksum(), MAX_CHECKSUM_LENGTH);
                    buffer.writeVarInt(payload.expectedBlockCount());
                    buffer.writeVarLong(payload.expectedWarningCount());
                }
            };

    /**
     * Builds a request with no review expectations: an empty checksum and -1 for both counts,
     * which displayReviewNumber and displayChecksum show as unknown or none.
     */
    public ProjectionBlueprintExternalImportRequestPayload(String formatId, String externalPath, String name) {
        this(formatId, externalPath, name, "", -1, -1L);
    }

    /**
     * Normalizes on every construction, including decode and the server's rebuilt payload. Null
     * becomes "", then the value is trimmed and cut, so a 300-character path keeps its first 256
     * characters. Counts below -1 are raised to -1, which leaves -1 as the only negative value.
     */
    public ProjectionBlueprintExternalImportRequestPayload {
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
     * The handler is deferred with enqueueWork, and only a ServerPlayer is handled, so a context
     * without a server player does nothing.
     */
    public static void handle(ProjectionBlueprintExternalImportRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handleServer(payload, serverPlayer);
            }
        });
    }

    private static void handleServer(ProjectionBlueprintExternalImportRequestPayload payload, ServerPlayer player) {
        // With no server there is nothing to import into, so the request is dropped without a
        // message.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // The actor name and the admin-permission flag feed the access check, the importer and
        // every page rebuild below.
        String actor = player.getScoreboardName();
        boolean operator = player.createCommandSourceStack().permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(server);
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = policy.mode();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(server);
        // An unknown format id gets a message listing the known ids and no page refresh.
        Optional<ProjectionExternalBlueprintPreview.Format> format = ProjectionExternalBlueprintPreview.formatById(payload.formatId());
        if (format.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "command.etg_engineering.projection_blueprint.external_import_unknown_format",
                    payload.formatId(),
                    String.join(", ", ProjectionExternalBlueprintPreview.formatIds())
            ));
            return;
        }
        // The payload is rebuilt with the format's canonical id and the path resolved by that
        // format, so the access check and the import see the same path. The constructor trims the
        // resolved path to 256 characters again.
        ProjectionBlueprintExternalImportRequestPayload normalizedPayload;
        try {
            normalizedPayload = new ProjectionBlueprintExternalImportRequestPayload(
                    format.get().id(),
                    format.get().resolveRelativePath(server, payload.externalPath()),
                    payload.name(),
                    payload.expectedChecksum(),
                    payload.expectedBlockCount(),
                    payload.expectedWarningCount()
            );
        } catch (IllegalArgumentException exception) {
            // The path could not be resolved, so the failure is reported against the original
            // payload.
            sendImportFailureAndRefresh(player, server, library, operator, policy, payload, failureMessage(exception));
            return;
        }
        // Access is checked against the resolved path, not the raw path the client sent.
        ProjectionBlueprintAccess.AccessResult access = ProjectionBlueprintAccess.fileOperationResult(
                player,
                actor,
                operator,
                ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
                false,
                mode,
                format.get().id(),
                normalizedPayload.externalPath()
        );
        // A denied request gets a message naming the import operation, the policy mode id and the
        // translated reason, and the page is not refreshed.
        if (!access.allowed()) {
            player.sendSystemMessage(Component.translatable(
                    "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                    Component.translatable("command.etg_engineering.projection_blueprint.file_access.import"),
                    mode.id(),
                    auditAccessReason(access.reasonId())
            ));
            return;
        }
        try {
            // The review expectation is built from the normalized values, so unset fields arrive
            // as "" and -1.
            ProjectionExternalBlueprintImport.Result result = ProjectionExternalBlueprintImport.importExternal(
                    server,
                    library,
                    actor,
                    format.get(),
                    normalizedPayload.externalPath(),
                    null,
                    normalizedPayload.name(),
                    new ProjectionExternalBlueprintImport.ReviewExpectation(
                            normalizedPayload.expectedChecksum(),
                            normalizedPayload.expectedBlockCount(),
                            normalizedPayload.expectedWarningCount()
                    )
            );
            sendImportResult(player, result);
            // After a successful import the client is moved to page 1 of the OWNED view, with the
            // new entry's id passed to the page.
            ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryPage.create(
                    server,
                    library,
                    player,
                    operator,
                    policy,
                    ProjectionBlueprintLibraryPage.View.OWNED,
                    ProjectionBlueprintLibraryFilter.EMPTY,
                    1,
                    result.reference().id()
            );
            ProjectionBlueprintLibrarySync.sendTo(player, page);
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            // The limit case gets a readable size summary built by limitFailureMessage.
            sendImportFailureAndRefresh(player, server, library, operator, policy, normalizedPayload, limitFailureMessage(exception));
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            sendImportFailureAndRefresh(player, server, library, operator, policy, normalizedPayload, "malformed");
        } catch (NoSuchFileException exception) {
            // NoSuchFileException is a subclass of IOException, so this catch must come before the
            // general IOException catch.
            sendImportFailureAndRefresh(player, server, library, operator, policy, normalizedPayload, "missing");
        } catch (ProjectionExternalBlueprintImport.ReviewMismatchException exception) {
            // A file that no longer matches its preview gets a message comparing expected and
            // actual values, not a plain failure.
            sendPreviewChangedAndRefresh(player, server, library, operator, policy, normalizedPayload, exception);
        } catch (IllegalArgumentException exception) {
            sendImportFailureAndRefresh(player, server, library, operator, policy, normalizedPayload, failureMessage(exception));
        } catch (IOException | RuntimeException exception) {
            // Any remaining IO or runtime failure is reported through failureMessage, so no
            // exception escapes the queued work.
            sendImportFailureAndRefresh(player, server, library, operator, policy, normalizedPayload, failureMessage(exception));
        }
    }

    /**
     * Reports a failed import as the format, path and reason. It then rebuilds page 1 of the FILES
     * view with an empty filter and the same format and path, so the client stays on the file it
     * tried.
     */
    private static void sendImportFailureAndRefresh(
            ServerPlayer player,
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy policy,
            ProjectionBlueprintExternalImportRequestPayload payload,
            String reason
    ) {
        player.sendSystemMessage(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_read_failed",
                payload.formatId(),
                payload.externalPath(),
                reason
        ));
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
                payload.formatId(),
                payload.externalPath()
        );
        ProjectionBlueprintLibrarySync.sendTo(player, page);
    }

    /**
     * Reports each expected and actual value side by side, with blank checksums shown as "none"
     * and negative counts as "unknown". It then refreshes the same FILES view as a plain failure.
     */
    private static void sendPreviewChangedAndRefresh(
            ServerPlayer player,
            MinecraftServer server,
            ProjectionBlueprintLibrary library,
            boolean operator,
            ProjectionBlueprintFileAccessPolicy policy,
            ProjectionBlueprintExternalImportRequestPayload payload,
            ProjectionExternalBlueprintImport.ReviewMismatchException exception
    ) {
        player.sendSystemMessage(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_preview_changed",
                payload.formatId(),
                payload.externalPath(),
                displayChecksum(exception.expectedChecksum()),
                displayChecksum(exception.actualChecksum()),
                displayReviewNumber(exception.expectedBlockCount()),
                displayReviewNumber(exception.actualBlockCount()),
                displayReviewNumber(exception.expectedWarningCount()),
                displayReviewNumber(exception.actualWarningCount())
        ));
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
                payload.formatId(),
                payload.externalPath()
        );
        ProjectionBlueprintLibrarySync.sendTo(player, page);
    }

    /**
     * The success message lists the new entry's name, id, path, revision and checksum, then the
     * block count, the three sizes and the anchor offset's x, y and z.
     */
    private static void sendImportResult(ServerPlayer player, ProjectionExternalBlueprintImport.Result result) {
        player.sendSystemMessage(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_created",
                result.formatId(),
                result.reference().name(),
                result.reference().id(),
                result.relativePath(),
                displayRevision(result.reference().revision()),
                displayChecksum(result.reference().checksum()),
                result.data().blockCount(),
                result.data().xSize(),
                result.data().ySize(),
                result.data().zSize(),
                result.data().anchorOffset().getX(),
                result.data().anchorOffset().getY(),
                result.data().anchorOffset().getZ()
        ));
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * message-less NullPointerException is shown as "NullPointerException".
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message != null && !message.isBlank() ? message : exception.getClass().getSimpleName();
    }

    /**
     * For example, 1200 blocks in a 50000-cell volume against a limit of 32768 gives "too large:
     * blocks 1200, cells 50000, limit 32768".
     */
    private static String limitFailureMessage(ProjectionExternalBlueprintPreview.LimitExceededException exception) {
        return "too large: blocks " + exception.blockCount()
                + ", cells " + exception.cellVolume()
                + ", limit " + exception.maxBlueprintCells();
    }

    /**
     * A null or blank checksum is shown as "none".
     */
    private static String displayChecksum(String checksum) {
        return checksum == null || checksum.isBlank() ? "none" : checksum;
    }

    /**
     * Revisions of zero or below are shown as "unknown".
     */
    private static String displayRevision(int revision) {
        return revision > 0 ? Integer.toString(revision) : "unknown";
    }

    /**
     * The -1 "not given" value, or any negative, is shown as "unknown", while 0 is shown as "0".
     */
    private static String displayReviewNumber(long value) {
        return value >= 0L ? Long.toString(value) : "unknown";
    }

    /**
     * Builds the translation key audit_access.<id>, and a null or blank id falls back to the
     * "blocked" key.
     */
    private static Component auditAccessReason(String accessId) {
        String normalizedId = accessId == null || accessId.isBlank() ? "blocked" : accessId;
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    /**
     * Trims whitespace before cutting, so "  abcd  " with a limit of 3 becomes "abc". Null becomes
     * "".
     */
    private static String trimToLength(String value, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }
}
