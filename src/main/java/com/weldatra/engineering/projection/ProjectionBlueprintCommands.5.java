package com.weldatra.engineering.projection;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;

/**
 * Command handlers that load blueprint files from disk (vanilla structure, Sponge schematic,
 * litematic, or an external format chosen by id) and then inspect them or import them into the
 * server blueprint library. Every handler returns 1 on success and 0 on any failure, and every
 * failure reports a translated message to the command source instead of throwing.
 */
public final class ProjectionBlueprintCommands {

    /**
     * Read-only inspection of a vanilla structure file. Nothing is written to the library. The
     * size limit is still enforced, so a file that is too large to import cannot be inspected
     * either.
     */
    private static int inspectVanillaStructure(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        // The permission check runs before any file access, so a denied caller never reaches the
        // file store. The path passed here is the raw requested path.
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "structure",
            requestedPath
        )) {
            return 0;
        }
        // Catch order matters. NoSuchFileException extends IOException and must be caught first,
        // or the compiler rejects the later catch as unreachable. IllegalArgumentException is
        // likewise caught before RuntimeException so that path problems get the path-invalid
        // message instead of the generic read failure.
        try {
            ProjectionVanillaStructureFileStore.LoadedStructure loaded =
                ProjectionVanillaStructureFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionVanillaStructureImport.Result> imported =
                ProjectionVanillaStructureImport.read(loaded.structureTag(), anchorOffset);
            // An empty result means the tag was read but could not be turned into a blueprint.
            // This is reported as malformed, separately from I/O errors.
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.structure_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionVanillaStructureImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            // The limit check runs on the converted blueprint rather than the raw file. The counts
            // it sees therefore already exclude the air, malformed, out-of-bounds and unsupported
            // blocks that are reported below.
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            // Passing false to sendSuccess keeps the report with the caller and does not broadcast
            // it to other operators. The argument order must match the placeholders of the
            // translation key.
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_file_inspect",
                loaded.relativePath(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntityNbt(),
                result.entities(),
                result.malformedBlocks(),
                result.outOfBoundsBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.structure_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a Sponge schematic into the library. The library is written only after the
     * permission check, the parse and the size limit have all passed, so a rejected file leaves no
     * entry behind.
     */
    private static int importSpongeSchematic(
        CommandSourceStack source,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "schematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionSpongeSchematicFileStore.LoadedSchematic loaded =
                ProjectionSpongeSchematicFileStore.read(source.getServer(), requestedPath);
            // Block names in the schematic palette are resolved against the server's live block
            // registry. Entries that cannot be resolved show up in paletteErrors rather than
            // failing the whole import.
            Optional<ProjectionSpongeSchematicImport.Result> imported =
                ProjectionSpongeSchematicImport.read(
                    loaded.schematicTag(),
                    source.getServer().registryAccess().lookupOrThrow(Registries.BLOCK),
                    anchorOffset
                );
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.schematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionSpongeSchematicImport.Result result = imported.get();
            // This check must stay before importExternalData. Moving it later would store an
            // oversized blueprint and only then report the failure.
            if (!requireBlueprintWithinFileLimit(source, result.blueprint(), loaded.relativePath())) {
                return 0;
            }
            // A null, empty or whitespace-only name falls back to a name derived from the file
            // path. Any other name is stored trimmed, so "  tower " becomes "tower".
            String importName = name == null || name.trim().isBlank()
                ? defaultSchematicName(loaded.relativePath())
                : name.trim();
            // The actor name and the "imported_schematic" source tag are recorded with the entry.
            // The detail string is built from the relative path and the import result.
            ProjectionBlueprintReference importedReference = ProjectionBlueprintLibrary.get(source.getServer())
                .importExternalData(
                    result.blueprint(),
                    importName,
                    actorName(source),
                    "imported_schematic",
                    spongeSchematicImportDetail(loaded.relativePath(), result)
                );
            ProjectionBlueprintData data = result.blueprint();
            // The reported name, id and checksum come from the reference the library returned, not
            // from the requested values. That way the message shows what was actually stored.
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_created",
                importedReference.name(),
                importedReference.id(),
                loaded.relativePath(),
                result.version(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                displayChecksum(importedReference.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Inspection counterpart of importSpongeSchematic. It uses the same parse, limit check and
     * failure keys, but never writes to the library.
     */
    private static int inspectSpongeSchematic(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "schematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionSpongeSchematicFileStore.LoadedSchematic loaded =
                ProjectionSpongeSchematicFileStore.read(source.getServer(), requestedPath);
            // This uses the same registry lookup as the import path, so inspect and import report
            // the same palette errors for a given file.
            Optional<ProjectionSpongeSchematicImport.Result> imported =
                ProjectionSpongeSchematicImport.read(
                    loaded.schematicTag(),
                    source.getServer().registryAccess().lookupOrThrow(Registries.BLOCK),
                    anchorOffset
                );
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.schematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionSpongeSchematicImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_file_inspect",
                loaded.relativePath(),
                result.version(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.schematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a litematic into the library, following the same order as the schematic import:
     * permission, read, parse, size limit, name, store.
     */
    private static int importLitematic(
        CommandSourceStack source,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            "litematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionLitematicFileStore.LoadedLitematic loaded =
                ProjectionLitematicFileStore.read(source.getServer(), requestedPath);
            // Unlike the Sponge reader, this call takes no block registry. Palette problems are
            // still reported through paletteErrors in the result.
            Optional<ProjectionLitematicImport.Result> imported =
                ProjectionLitematicImport.read(loaded.litematicTag(), anchorOffset);
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.litematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionLitematicImport.Result result = imported.get();
            // The limit check must precede the library write, for the same reason as in the
            // schematic import.
            if (!requireBlueprintWithinFileLimit(source, result.blueprint(), loaded.relativePath())) {
                return 0;
            }
            // The name rule is the same as for schematics: blank or null falls back to a
            // path-derived name, and anything else is trimmed.
            String importName = name == null || name.trim().isBlank()
                ? defaultLitematicName(loaded.relativePath())
                : name.trim();
            ProjectionBlueprintReference importedReference = ProjectionBlueprintLibrary.get(source.getServer())
                .importExternalData(
                    result.blueprint(),
                    importName,
                    actorName(source),
                    "imported_litematic",
                    litematicImportDetail(loaded.relativePath(), result)
                );
            ProjectionBlueprintData data = result.blueprint();
            // The report includes region-level counts (regions, malformedRegions,
            // overlappingBlocks) as well as pending block and fluid ticks, which the other formats
            // do not report.
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_created",
                importedReference.name(),
                importedReference.id(),
                loaded.relativePath(),
                result.version(),
                result.subVersion(),
                result.minecraftDataVersion(),
                result.regions(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.pendingBlockTicks(),
                result.pendingFluidTicks(),
                result.malformedRegions(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                result.overlappingBlocks(),
                displayChecksum(importedReference.checksum())
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Inspection counterpart of importLitematic. Nothing is written to the library.
     */
    private static int inspectLitematic(CommandSourceStack source, String requestedPath, BlockPos anchorOffset) {
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            "litematic",
            requestedPath
        )) {
            return 0;
        }
        try {
            ProjectionLitematicFileStore.LoadedLitematic loaded =
                ProjectionLitematicFileStore.read(source.getServer(), requestedPath);
            Optional<ProjectionLitematicImport.Result> imported =
                ProjectionLitematicImport.read(loaded.litematicTag(), anchorOffset);
            if (imported.isEmpty()) {
                source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.litematic_import_malformed",
                    requestedPath
                ));
                return 0;
            }

            ProjectionLitematicImport.Result result = imported.get();
            ProjectionBlueprintData data = result.blueprint();
            if (!requireBlueprintWithinFileLimit(source, data, loaded.relativePath())) {
                return 0;
            }
            source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_file_inspect",
                loaded.relativePath(),
                result.version(),
                result.subVersion(),
                result.minecraftDataVersion(),
                result.regions(),
                data.blockCount(),
                data.xSize(),
                data.ySize(),
                data.zSize(),
                data.anchorOffset().getX(),
                data.anchorOffset().getY(),
                data.anchorOffset().getZ(),
                result.blockEntities(),
                result.entities(),
                result.pendingBlockTicks(),
                result.pendingFluidTicks(),
                result.malformedRegions(),
                result.paletteErrors(),
                result.malformedBlocks(),
                result.airBlocks(),
                result.unsupportedBlocks(),
                result.overlappingBlocks()
            ), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_path_invalid",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_missing_file",
                requestedPath
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.litematic_import_read_failed",
                requestedPath,
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Previews a file in an external format selected by id. The format is resolved first, so an
     * unknown id is rejected before any path or permission work, and the reply lists the known
     * format ids.
     */
    private static int inspectExternal(
        CommandSourceStack source,
        String formatId,
        String requestedPath,
        BlockPos anchorOffset
    ) {
        Optional<ProjectionExternalBlueprintPreview.Format> format =
            ProjectionExternalBlueprintPreview.formatById(formatId);
        if (format.isEmpty()) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_unknown_format",
                formatId,
                availableExternalPreviewFormats()
            ));
            return 0;
        }

        // The requested path is normalized into a format-relative path before the permission
        // check, because permission is decided on that relative path rather than the raw input. An
        // empty result means externalRelativePath has already sent the failure message, so the
        // handler only returns.
        Optional<String> relativePath = externalRelativePath(
            source,
            format.get(),
            requestedPath,
            "command.etg_engineering.projection_blueprint.external_preview_path_invalid"
        );
        if (relativePath.isEmpty()) {
            return 0;
        }
        // The INSPECT permission gates the preview itself. Denial stops the command here.
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
            false,
            format.get().id(),
            relativePath.get()
        )) {
            return 0;
        }
        // IMPORT access is only queried here, never enforced. The outcome and its reason id are
        // carried into the preview row so the caller can see whether an import would be allowed. A
        // denied import does not block the preview.
        ProjectionBlueprintAccess.AccessResult importAccess = blueprintFileOperationResult(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            format.get().id(),
            relativePath.get()
        );
        try {
            ProjectionBlueprintLibraryView.ExternalPreviewRow row =
                ProjectionExternalBlueprintPreview.inspect(
                    source.getServer(),
                    format.get(),
                    relativePath.get(),
                    importAccess.allowed(),
                    anchorOffset
                ).withImportAccess(importAccess.reasonId());
            sendExternalPreviewRow(source, row);
            return 1;
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            // The limit message is built from the exception, so it can describe which limit was
            // exceeded.
            source.sendFailure(limitExceededMessage(format.get().id(), relativePath.get(), exception));
            return 0;
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_malformed",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_path_invalid",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_missing_file",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_preview_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Imports a file in an external format selected by id. It follows the same format and path
     * steps as inspectExternal, but enforces IMPORT permission instead of only reporting it.
     */
    private static int importExternal(
        CommandSourceStack source,
        String formatId,
        String requestedPath,
        BlockPos anchorOffset,
        String name
    ) {
        Optional<ProjectionExternalBlueprintPreview.Format> format =
            ProjectionExternalBlueprintPreview.formatById(formatId);
        if (format.isEmpty()) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_unknown_format",
                formatId,
                availableExternalPreviewFormats()
            ));
            return 0;
        }
        // The path-invalid key is passed in so that externalRelativePath reports with the import
        // wording rather than the preview wording.
        Optional<String> relativePath = externalRelativePath(
            source,
            format.get(),
            requestedPath,
            "command.etg_engineering.projection_blueprint.external_import_path_invalid"
        );
        if (relativePath.isEmpty()) {
            return 0;
        }
        if (!requireBlueprintFilePermission(
            source,
            ProjectionBlueprintFileAccessPolicy.FileOperation.IMPORT,
            false,
            format.get().id(),
            relativePath.get()
        )) {
            return 0;
        }
        try {
            // The name is passed through as given, without the trim-or-default step used by the
            // schematic and litematic imports. Any such handling happens inside importExternal.
            // The limit and malformed checks are also raised from inside this call rather than
            // checked here.
            ProjectionExternalBlueprintImport.Result result = ProjectionExternalBlueprintImport.importExternal(
                source.getServer(),
                ProjectionBlueprintLibrary.get(source.getServer()),
                actorName(source),
                format.get(),
                relativePath.get(),
                anchorOffset,
                name
            );
            // Success is reported only after importExternal returns, so any exception thrown
            // during the write falls through to the catches below and returns 0.
            sendExternalImportResult(source, result);
            return 1;
        } catch (ProjectionExternalBlueprintPreview.LimitExceededException exception) {
            source.sendFailure(limitExceededMessage(format.get().id(), relativePath.get(), exception));
            return 0;
        } catch (ProjectionExternalBlueprintPreview.MalformedException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_malformed",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_path_invalid",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_missing_file",
                format.get().id(),
                relativePath.get()
            ));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.external_import_read_failed",
                format.get().id(),
                relativePath.get(),
                failureMessage(exception)
            ));
            return 0;
        }
    }

}
