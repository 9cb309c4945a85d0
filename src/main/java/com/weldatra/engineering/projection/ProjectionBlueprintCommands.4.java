package com.weldatra.engineering.projection;
import com.weldatra.engineering.item.ProjectionBlueprintItem;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Brigadier-style command handlers for projection blueprints. Every handler returns 1 on success
 * and 0 on any failure, and each failure is reported to the source with a translatable message,
 * not by throwing.
 */
public final class ProjectionBlueprintCommands {

    /**
     * Reports the placement mode stored on the held projection blueprint, showing both its display
     * name and its id.
     */
    private static int placementModeHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        ProjectionPlacementMode mode = ProjectionBlueprintItem.storedPlacementMode(held);
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_current",
            ProjectionBlueprintItem.placementModeName(mode),
            mode.id()
        ), false);
        return 1;
    }

    /**
     * Sets the placement mode on the held blueprint; an unknown id fails and lists the available
     * modes, and the item is changed only when the id resolves.
     */
    private static int placementModeHeld(CommandSourceStack source, String requestedMode) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionPlacementMode> mode = ProjectionPlacementMode.byId(requestedMode);
        if (mode.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_unknown",
                requestedMode,
                availablePlacementModes()
            ));
            return 0;
        }

        ProjectionBlueprintItem.storePlacementMode(held, mode.get());
        source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.placement_mode_updated",
            ProjectionBlueprintItem.placementModeName(mode.get()),
            mode.get().id()
        ), false);
        return 1;
    }

    /**
     * Exports a library entry found by normalized id. A blank id after normalization fails before
     * the library is looked up.
     */
    private static int exportEntry(CommandSourceStack source, String requestedId) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        // Admin command permission is passed through so the library can decide whether this actor
        // may export the entry; the server player is null for non-player sources.
        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );

        return sendExportResult(source, entry.reference(), result);
    }

    private static int exportEntry(CommandSourceStack source, String requestedId, String requestedPath) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return writeExportResult(source, entry.reference(), result, requestedPath);
    }

    private static int previewExportEntry(CommandSourceStack source, String requestedId, String requestedPath) {
        String id = normalizeSearch(requestedId);
        if (id.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(id).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_missing", id));
            return 0;
        }

        ProjectionBlueprintLibrary.ExportResult result = library.exportReference(
            entry.reference(),
            serverPlayerFromSource(source).orElse(null),
            actorName(source),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return previewExportResult(source, entry.reference(), result, requestedPath);
    }

    /**
     * Unlike the path-taking variants, this one sends the held item's debug state first and, when
     * no reference can be read, gives debug advice instead of a plain no_reference failure.
     */
    private static int exportHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        ProjectionBlueprintItem.ProjectionBlueprintDebugState state = ProjectionBlueprintItem.debugState(held);
        sendHeldDebugState(source, state);

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        if (reference.isEmpty()) {
            sendHeldDebugAdvice(source, state);
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );

        return sendExportResult(source, saved, result);
    }

    private static int exportHeld(CommandSourceStack source, String requestedPath) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return writeExportResult(source, saved, result, requestedPath);
    }

    private static int previewExportHeld(CommandSourceStack source, String requestedPath) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }

        ItemStack held = heldProjectionBlueprint(player.get());
        if (held.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }

        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(held);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }

        ProjectionBlueprintReference saved = reference.get();
        ProjectionBlueprintLibrary.ExportResult result = ProjectionBlueprintLibrary.get(source.getServer()).exportReference(
            saved,
            player.get() instanceof ServerPlayer serverPlayer ? serverPlayer : null,
            player.get().getScoreboardName(),
            source.permissions().hasPermission(Permissions.COMMANDS_ADMIN)
        );
        return previewExportResult(source, saved, result, requestedPath);
    }

    /**
     * Shows what an export to a file would do without writing: the resolved path, whether it
     * exists and whether overwrite was requested. Non-exported results are reported exactly as a
     * plain export would report them.
     */
    private static int previewExportResult(
        CommandSourceStack source,
        ProjectionBlueprintReference reference,
        ProjectionBlueprintLibrary.ExportResult result,
        String requestedPath
    ) {
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return sendExportResult(source, reference, result);
        }

        // The status check above guarantees EXPORTED, so the package is expected here; orElseThrow
        // only fires if an EXPORTED result arrives without a package.
        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        ExportPreviewTarget preview = exportPreviewTarget(reference.id(), requestedPath);
        // The file permission is checked against the resolved target path after the library export
        // succeeds, so a source lacking library rights gets the library's own failure message
        // first, not a file-permission one.
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
            true,
            "native",
            preview.path()
        )) {
            return 0;
        }

        try {
            // Resolving the path can throw IllegalArgumentException for a rejected path, which the
            // catch below turns into export_path_invalid rather than an uncaught error.
            ProjectionBlueprintFileStore.ResolvedPath resolved = ProjectionBlueprintFileStore.resolve(source.getServer(), preview.path());
            boolean exists = ProjectionBlueprintFileStore.exists(source.getServer(), resolved.relativePath());
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.export_preview",
                exportPackage.name(),
                exportPackage.sourceId(),
                resolved.relativePath(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(exportPackage.sourceChecksum()),
                exportPackage.data().blockCount(),
                yesNo(exists),
                yesNo(preview.overwrite()),
                exists && !preview.overwrite()
                    ? ProjectionBlueprintLibraryActionService.reviewedExportActionValue(
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    resolved.relativePath(),
                    true
                )
                    : "-"
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_path_invalid",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Writes an exported package to a file. A failed library export is reported without touching
     * the file system.
     */
    private static int writeExportResult(
        CommandSourceStack source,
        ProjectionBlueprintReference reference,
        ProjectionBlueprintLibrary.ExportResult result,
        String requestedPath
    ) {
        if (result.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED) {
            return sendExportResult(source, reference, result);
        }

        // Both the preview and the write derive the target from the same helper, so a path shown
        // by preview matches the one written.
        ExportPreviewTarget preview = exportPreviewTarget(reference.id(), requestedPath);
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.EXPORT,
            true,
            "native",
            preview.path()
        )) {
            return 0;
        }

        // The package is taken only after the permission check, unlike the preview path; the
        // status check above still guarantees it is present.
        ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
        try {
            // The requested path may carry a review fingerprint from an earlier preview. If
            // present, the export is refused unless the blueprint's current revision and checksum
            // still match it, so a file is not written from a blueprint that changed after it was
            // previewed.
            Optional<ProjectionBlueprintLibraryActionService.ExportReviewFingerprint> review = ProjectionBlueprintLibraryActionService.exportActionReview(requestedPath);
            if (review.isPresent() && !review.get().matches(exportPackage.sourceRevision(), exportPackage.sourceChecksum())) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_stale",
                    reference.name(),
                    reference.id(),
                    displayRevision(review.get().revision()),
                    displayChecksum(review.get().checksum()),
                    displayRevision(exportPackage.sourceRevision()),
                    displayChecksum(exportPackage.sourceChecksum())
                ));
                return 0;
            }

            // The staleness check runs before the existence check, so a stale review is reported
            // even when the target file also exists.
            if (!preview.overwrite() && ProjectionBlueprintFileStore.exists(source.getServer(), preview.path())) {
                // With a review fingerprint, the suggested overwrite action keeps the reviewed
                // revision and checksum so the retry is still guarded against staleness; without
                // one, a plain "overwrite:" prefix plus the path is suggested.
                String overwriteAction = review.isPresent()
                    ? ProjectionBlueprintLibraryActionService.reviewedExportActionValue(
                    exportPackage.sourceRevision(),
                    exportPackage.sourceChecksum(),
                    preview.path(),
                    true
                )
                    : "overwrite:" + preview.path();
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_overwrite_required",
                    preview.path(),
                    overwriteAction
                ));
                return 0;
            }

            // Writing happens only after permission, staleness and overwrite checks all pass; an
            // IOException from the write is reported as export_write_failed.
            ProjectionBlueprintFileStore.StoredPackage stored = ProjectionBlueprintFileStore.write(
                source.getServer(),
                exportPackage,
                preview.path()
            );
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.export_written",
                exportPackage.name(),
                exportPackage.sourceId(),
                stored.relativePath(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(exportPackage.sourceChecksum()),
                exportPackage.data().blockCount()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_path_invalid",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_write_failed",
                preview.path(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a native package file into the library; importing is checked with the file
     * permission before anything is read.
     */
    private static int importEntry(CommandSourceStack source, String requestedPath, String requestedName) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "native",
            requestedPath
        )) {
            return 0;
        }

        try {
            // An empty result means the file was read but its contents could not be parsed as a
            // package, distinct from a missing file or an I/O error handled in the catches.
            Optional<ProjectionBlueprintFileStore.LoadedPackage> loaded = ProjectionBlueprintFileStore.read(source.getServer(), requestedPath);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_malformed", requestedPath));
                return 0;
            }

            ProjectionBlueprintFileStore.LoadedPackage package_ = loaded.get();
            ProjectionBlueprintExportPackage exportPackage = package_.exportPackage();
            // The size limit is enforced after parsing and before anything is added to the
            // library, so an oversized package never creates an entry.
            if (!requireBlueprintWithinFileLimit(source, exportPackage.data(), package_.relativePath())) {
                return 0;
            }

            // A null, empty or whitespace-only name falls back to the name stored in the package;
            // otherwise the trimmed name is used.
            String name = requestedName == null || requestedName.trim().isBlank()
                ? exportPackage.name()
                : requestedName.trim();
            ProjectionBlueprintReference imported = ProjectionBlueprintLibrary.get(source.getServer()).importPackage(exportPackage, name, actorName(source));
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.import_created",
                imported.name(),
                imported.id(),
                package_.relativePath(),
                exportPackage.sourceId(),
                displayRevision(exportPackage.sourceRevision()),
                displayChecksum(imported.checksum()),
                exportPackage.data().blockCount()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_missing_file", requestedPath));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a vanilla structure file into the library as a new blueprint, reporting size, anchor
     * offset and conversion counters.
     */
    private static int importVanillaStructure(
        CommandSourceStack source,
        String requestedPath,
        BlockPos origin,
        String requestedName
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "structure",
            requestedPath
        )) {
            return 0;
        }

        try {
            ProjectionVanillaStructureFileStore.LoadedStructure loaded = ProjectionVanillaStructureFileStore.read(source.getServer(), requestedPath);
            // The structure tag is converted relative to the given origin; an empty result means
            // the tag could not be turned into blueprint data at all.
            Optional<ProjectionVanillaStructureImport.Result> result = ProjectionVanillaStructureImport.read(
                loaded.structureTag(),
                origin
            );
            if (result.isEmpty()) {
                source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionVanillaStructureImport.Result importResult = result.get();
            // As with native imports, the size limit is checked before the library entry is
            // created.
            if (!requireBlueprintWithinFileLimit(source, importResult.blueprint(), loaded.relativePath())) {
                return 0;
            }

            // A blank or missing name falls back to a name derived from the structure file's
            // relative path.
            String name = requestedName == null || requestedName.trim().isBlank()
                ? defaultStructureName(loaded.relativePath())
                : requestedName.trim();
            // Structure imports go through importExternalData tagged "imported_structure", with a
            // detail string built from the path and import counters, instead of importPackage,
            // because there is no exported package with a source revision.
            ProjectionBlueprintReference imported = ProjectionBlueprintLibrary.get(source.getServer()).importExternalData(
                importResult.blueprint(),
                name,
                actorName(source),
                "imported_structure",
                vanillaStructureImportDetail(loaded.relativePath(), importResult)
            );
            ProjectionBlueprintData data = importResult.blueprint();
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.structure_import_created",
                imported.name(),
                imported.id(),
                loaded.relativePath(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                importResult.blockEntityNbt(),
                importResult.entities(),
                importResult.malformedBlocks(),
                importResult.outOfBoundsBlocks(),
                importResult.airBlocks(),
                importResult.unsupportedBlocks(),
                displayChecksum(imported.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Target of a file export: the path to write and whether an existing file may be replaced.
     */
    private record ExportPreviewTarget(String path, boolean overwrite) {
    }
}
