package com.weldatra.engineering.projection;
import com.weldatra.engineering.item.ProjectionBlueprintItem;
import com.weldatra.engineering.registry.ModItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ProjectionBlueprintCommands {

    private static int cancelRerecordHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        // Cancelling only applies when a rerecord target is armed on the item; with nothing armed
        // the command reports success text but returns 0.
        Optional<ProjectionBlueprintItem.RerecordTarget> target = ProjectionBlueprintItem.rerecordTarget(stack);
        if (target.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                            "command.etg_engineering.projection_blueprint.rerecord_next_not_armed"),
                    false);
            return 0;
        }
        // Clears the armed target on the stack itself, so the next recording no longer overwrites
        // the old entry.
        ProjectionBlueprintItem.clearRerecord(stack);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.rerecord_next_cancelled",
                        target.get().name(),
                        target.get().id()),
                false);
        return 1;
    }

    private static int renameHeld(CommandSourceStack source, String name) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference blueprintReference = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(blueprintReference.id()).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.rename_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }
        // Only a player allowed to change this entry may rename it; admin permission is passed
        // along to the library check.
        if (!canMutateEntry(source, player.get(), entry)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.mutation_forbidden",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author())));
            return 0;
        }
        // The entry was found just above, but rename can still report false, and that case gets
        // the same missing message.
        if (!library.rename(entry.id(), name, player.get().getScoreboardName())) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.rename_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }
        // The rename just succeeded on this id, so the entry is expected to still be present when
        // looked up again.
        ProjectionBlueprintLibrary.Entry renamedEntry = library.find(entry.id()).orElseThrow();
        // Keeps the revision the held item pointed at; if that revision no longer exists, the item
        // moves to the current revision instead.
        ProjectionBlueprintLibrary.Revision revision = renamedEntry.revision(blueprintReference.revision())
                .orElse(renamedEntry.currentRevision());
        ProjectionBlueprintReference renamedReference = renamedEntry.reference(revision);
        // Rewrites the held item so its stored name, revision and checksum match the renamed
        // library entry.
        ProjectionBlueprintReference.store(stack, renamedReference);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.rename_updated",
                        renamedReference.name(),
                        renamedReference.id(),
                        displayRevision(renamedReference.revision()),
                        displayChecksum(renamedReference.checksum())),
                false);
        return 1;
    }

    private static int duplicateHeld(CommandSourceStack source) {
        Optional<Player> player = playerFromSource(source);
        if (player.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_player"));
            return 0;
        }
        ItemStack stack = heldProjectionBlueprint(player.get());
        if (stack.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_held"));
            return 0;
        }
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(stack);
        if (reference.isEmpty()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
            return 0;
        }
        ProjectionBlueprintReference blueprintReference = reference.get();
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        // Only MISSING stops the copy; stale checksum or revision results still duplicate whatever
        // the lookup found.
        ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(blueprintReference);
        if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.duplicate_missing",
                    blueprintReference.name(),
                    blueprintReference.id()));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry entry = lookup.entry().orElseThrow();
        // Copies the exact revision the item references when the lookup found it, and otherwise
        // the entry's current revision.
        ProjectionBlueprintData duplicateData = lookup.revision()
                .orElse(entry.currentRevision())
                .data();
        // Stores the copy as a new library entry authored by the calling player, so the caller can
        // edit it whatever the original's author.
        ProjectionBlueprintReference duplicateReference = library.store(
                duplicateData,
                copyName(entry.name()),
                player.get().getScoreboardName());
        // The held item is repointed at the new copy; it no longer references the original
        // blueprint.
        ProjectionBlueprintReference.store(stack, duplicateReference);
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.duplicate_created",
                        duplicateReference.name(),
                        duplicateReference.id(),
                        displayRevision(duplicateReference.revision()),
                        displayChecksum(duplicateReference.checksum())),
                false);
        return 1;
    }

    /**
     * Main hand wins when both hands hold a projection blueprint; EMPTY means neither hand does.
     */
    private static ItemStack heldProjectionBlueprint(Player player) {
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.getItem() == ModItems.PROJECTION_BLUEPRINT.get()) {
            return mainHand;
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() == ModItems.PROJECTION_BLUEPRINT.get()) {
            return offhand;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Console, command blocks and other non-player entities give an empty result, so held-item
     * commands fail for them.
     */
    private static Optional<Player> playerFromSource(CommandSourceStack source) {
        Entity entity = source.getEntity();
        if (entity instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    // Pages count back from the end of the list, so page 1 holds the last entries.
    private static PageWindow pageWindow(int total, int limit, int requestedPage) {
        // Rounds up, so 0 entries still gives one page; limit must be positive or this divides by
        // zero. Example: total 25, limit 10 gives 3 pages.
        int totalPages = Math.max(1, (total + limit - 1) / limit);
        // Out-of-range requests clamp to the nearest real page rather than failing, so page 0 or a
        // negative page shows page 1 and page 99 shows the last page.
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        // Counts from the tail of the list. Example: total 25, limit 10, page 1 gives end 25 and
        // start 15; page 3 gives end 5 and start 0, a short page of five.
        int end = total - (page - 1) * limit;
        // The oldest page can hold fewer than limit entries, so start is floored at 0 rather than
        // going negative.
        int start = Math.max(0, end - limit);
        return new PageWindow(start, end, page, totalPages);
    }

    /**
     * Pages count from the front of the list, so page 1 holds the first entries. Example: total
     * 25, limit 10, page 3 gives start 20 and end 25.
     */
    private static PageWindow forwardPageWindow(int total, int limit, int requestedPage) {
        int totalPages = Math.max(1, (total + limit - 1) / limit);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        // With total 0 the start clamps to 0 and end equals start, giving an empty window on page
        // 1 of 1.
        int start = Math.min(total, (page - 1) * limit);
        int end = Math.min(total, start + limit);
        return new PageWindow(start, end, page, totalPages);
    }

    private static String normalizeSearch(String query) {
        return query == null ? "" : query.trim();
    }

    private static BlockPos commandAnchor(CommandContext<CommandSourceStack> context, String xName, String yName, String zName) {
        return new BlockPos(
                IntegerArgumentType.getInteger(context, xName),
                IntegerArgumentType.getInteger(context, yName),
                IntegerArgumentType.getInteger(context, zName));
    }

    /**
     * Takes the part after the last '/' and drops a trailing ".nbt" extension; "a/b/house.nbt"
     * becomes "house". A blank result, such as from a null path or ".nbt" alone, falls back to the
     * fixed default name.
     */
    private static String defaultStructureName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        // The suffix check is case-sensitive, so "house.NBT" keeps its extension in the name.
        if (fileName.endsWith(".nbt")) {
            fileName = fileName.substring(0, fileName.length() - ".nbt".length());
        }
        return fileName.isBlank() ? "Imported Structure" : fileName;
    }

    /**
     * Same rule as the structure name, for the ".schem" suffix; "builds/tower.schem" becomes
     * "tower".
     */
    private static String defaultSchematicName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(".schem")) {
            fileName = fileName.substring(0, fileName.length() - ".schem".length());
        }
        return fileName.isBlank() ? "Imported Schematic" : fileName;
    }

    /**
     * Same rule for ".litematic"; "farm.litematic" becomes "farm".
     */
    private static String defaultLitematicName(String relativePath) {
        String path = relativePath == null ? "" : relativePath.trim();
        int separator = path.lastIndexOf('/');
        String fileName = separator < 0 ? path : path.substring(separator + 1);
        if (fileName.endsWith(".litematic")) {
            fileName = fileName.substring(0, fileName.length() - ".litematic".length());
        }
        return fileName.isBlank() ? "Imported Litematic" : fileName;
    }

    /**
     * Plain text summary of what the import left out, one count per category.
     */
    private static String vanillaStructureImportDetail(
            String relativePath,
            ProjectionVanillaStructureImport.Result result) {
        return "from " + relativePath
                + "; omitted block_entity_nbt=" + result.blockEntityNbt()
                + ", entities=" + result.entities()
                + ", malformed=" + result.malformedBlocks()
                + ", out_of_bounds=" + result.outOfBoundsBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    private static String spongeSchematicImportDetail(
            String relativePath,
            ProjectionSpongeSchematicImport.Result result) {
        return "from " + relativePath
                + " version=" + result.version()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks();
    }

    private static String litematicImportDetail(
            String relativePath,
            ProjectionLitematicImport.Result result) {
        // Version is shown as major.minor, for example "6.1".
        return "from " + relativePath
                + " version=" + result.version() + "." + result.subVersion()
                + " data_version=" + result.minecraftDataVersion()
                + " regions=" + result.regions()
                + "; omitted block_entities=" + result.blockEntities()
                + ", entities=" + result.entities()
                + ", pending_block_ticks=" + result.pendingBlockTicks()
                + ", pending_fluid_ticks=" + result.pendingFluidTicks()
                + ", malformed_regions=" + result.malformedRegions()
                + ", palette_errors=" + result.paletteErrors()
                + ", malformed=" + result.malformedBlocks()
                + ", air=" + result.airBlocks()
                + ", unsupported=" + result.unsupportedBlocks()
                + ", overlaps=" + result.overlappingBlocks();
    }

    private static void sendExternalPreviewRow(CommandSourceStack source, ProjectionBlueprintLibraryView.ExternalPreviewRow row) {
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.external_preview",
                        row.formatId(),
                        row.relativePath(),
                        row.displayName(),
                        displayDetail(row.sourceId()),
                        displayActor(row.owner()),
                        displayDetail(row.exportPolicy()),
                        displayRevision(row.sourceRevision()),
                        displayChecksum(row.checksum()),
                        displayDetail(row.formatVersion()),
                        row.minecraftDataVersion(),
                        row.regions(),
                        row.blockCount(),
                        row.totalItemCount(),
                        row.distinctMaterialCount(),
                        row.xSize(),
                        row.ySize(),
                        row.zSize(),
                        row.anchorX(),
                        row.anchorY(),
                        row.anchorZ(),
                        row.safeBlockEntities(),
                        row.omittedBlockEntities(),
                        row.omittedEntities(),
                        row.pendingBlockTicks(),
                        row.pendingFluidTicks(),
                        row.malformedRegions(),
                        row.paletteErrors(),
                        row.malformedBlocks(),
                        row.outOfBoundsBlocks(),
                        row.airBlocks(),
                        row.unsupportedBlocks(),
                        row.overlappingBlocks(),
                        row.canImport()),
                false);
    }

    private static void sendExternalImportResult(
            CommandSourceStack source,
            ProjectionExternalBlueprintImport.Result result) {
        ProjectionBlueprintData data = result.data();
        ProjectionBlueprintReference reference = result.reference();
        source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.external_import_created",
                        result.formatId(),
                        reference.name(),
                        reference.id(),
                        result.relativePath(),
                        displayRevision(reference.revision()),
                        displayChecksum(reference.checksum()),
                        data.blockCount(),
                        data.xSize(),
                        data.ySize(),
                        data.zSize(),
                        data.anchorOffset().getX(),
                        data.anchorOffset().getY(),
                        data.anchorOffset().getZ()),
                false);
    }

    private static String availablePlacementModes() {
        return String.join(", ", ProjectionPlacementMode.ids());
    }

    private static String availableExportPolicies() {
        return String.join(", ", ProjectionBlueprintLibrary.ExportPolicy.ids());
    }

    private static String availableFileAccessModes() {
        return String.join(", ", ProjectionBlueprintFileAccessPolicy.AccessMode.ids());
    }

    private static String availableExternalPreviewFormats() {
        return String.join(", ", ProjectionExternalBlueprintPreview.formatIds());
    }

    /**
     * The player is passed as a ServerPlayer only when it is one, and null otherwise; the name
     * used is always the player's scoreboard name.
     */
    private static boolean canMutateEntry(CommandSourceStack source, Player player, ProjectionBlueprintLibrary.Entry entry) {
        return ProjectionBlueprintLibrary.canMutateEntry(
                player instanceof ServerPlayer serverPlayer ? serverPlayer : null,
                player.getScoreboardName(),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry);
    }

    /**
     * For sources with no player, the acting name comes from the source's entity or text name
     * instead.
     */
    private static boolean canMutateEntry(CommandSourceStack source, ProjectionBlueprintLibrary.Entry entry) {
        return canMutateEntry(source, actorName(source), entry);
    }

    private static boolean canMutateEntry(CommandSourceStack source, String actor, ProjectionBlueprintLibrary.Entry entry) {
        return ProjectionBlueprintLibrary.canMutateEntry(
                serverPlayerFromSource(source).orElse(null),
                actor,
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry);
    }

    /**
     * The two-argument-free form checks an operation with no file format or path.
     */
    private static boolean requireBlueprintFilePermission(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return requireBlueprintFilePermission(source, operation, exportAllowed, "", "");
    }

    /**
     * Sends a failure naming the operation, the current access mode and the reason, then returns
     * false; on success nothing is sent.
     */
    private static boolean requireBlueprintFilePermission(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        ProjectionBlueprintAccess.AccessResult access = blueprintFileOperationResult(
                source,
                operation,
                exportAllowed,
                fileFormatId,
                filePath);
        if (access.allowed()) {
            return true;
        }
        // The mode is read again here only to show it in the denial message.
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.file_permission_denied_reason",
                        Component.translatable(operation.translationKey()),
                        mode.id(),
                        auditAccessReason(access.reasonId())));
        return false;
    }

    /**
     * Refuses blueprints larger than the policy's cell limit and reports block count, cell volume
     * and the limit.
     */
    private static boolean requireBlueprintWithinFileLimit(
            CommandSourceStack source,
            ProjectionBlueprintData data,
            String relativePath) {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(source.getServer());
        if (policy.permitsBlueprint(data)) {
            return true;
        }
        source.sendFailure(Component.translatable(
                "command.etg_engineering.projection_blueprint.file_blueprint_limit_exceeded",
                relativePath,
                data.blockCount(),
                ProjectionBlueprintFileAccessPolicy.blueprintCellVolume(data),
                policy.maxBlueprintCells()));
        return false;
    }

    private static boolean canBlueprintFileOperation(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return canBlueprintFileOperation(source, operation, exportAllowed, "", "");
    }

    /**
     * Same check as the require form, but silent: it only answers yes or no.
     */
    private static boolean canBlueprintFileOperation(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        return blueprintFileOperationResult(source, operation, exportAllowed, fileFormatId, filePath).allowed();
    }

    private static ProjectionBlueprintAccess.AccessResult blueprintFileOperationResult(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed) {
        return blueprintFileOperationResult(source, operation, exportAllowed, "", "");
    }

    /**
     * The access mode is read fresh from the server policy on each call, so a change of mode
     * applies to the next command.
     */
    private static ProjectionBlueprintAccess.AccessResult blueprintFileOperationResult(
            CommandSourceStack source,
            ProjectionBlueprintFileAccessPolicy.FileOperation operation,
            boolean exportAllowed,
            String fileFormatId,
            String filePath) {
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        return ProjectionBlueprintAccess.fileOperationResult(
                serverPlayerFromSource(source).orElse(null),
                actorName(source),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                operation,
                exportAllowed,
                mode,
                fileFormatId,
                filePath);
    }

    private static Optional<ServerPlayer> serverPlayerFromSource(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer serverPlayer ? Optional.of(serverPlayer) : Optional.empty();
    }

    /**
     * Falls back to the source's text name when there is no entity, and to "" if that is null.
     */
    private static String actorName(CommandSourceStack source) {
        Entity entity = source.getEntity();
        if (entity != null) {
            return entity.getScoreboardName();
        }
        String name = source.getTextName();
        return name == null ? "" : name;
    }

    /**
     * A null or blank name gives a fixed copy name; otherwise the name is prefixed, so copying
     * twice gives "Copy of Copy of ...".
     */
    private static String copyName(String name) {
        if (name == null || name.isBlank()) {
            return "Blueprint Copy";
        }
        return "Copy of " + name;
    }

    private static String displayChecksum(String checksum) {
        return checksum == null || checksum.isBlank() ? "none" : checksum;
    }

    private static String displayActor(String actor) {
        return actor == null || actor.isBlank() ? "unknown" : actor;
    }

    /**
     * Falls back to the exception's class name when it has no message, so the failure text is
     * never empty.
     */
    private static String failureMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static Component exportPolicyName(ProjectionBlueprintLibrary.ExportPolicy policy) {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy." + policy.id());
    }

    /**
     * Unknown policy ids are shown as given rather than translated; a null or blank id shows
     * "unknown".
     */
    private static Component exportPolicyName(String policyId) {
        return ProjectionBlueprintLibrary.ExportPolicy.byId(policyId)
                .map(ProjectionBlueprintCommands::exportPolicyName)
                .orElseGet(() -> Component.literal(policyId == null || policyId.isBlank() ? "unknown" : policyId));
    }

    private static Component exportAccessAllowed() {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy_access.allowed");
    }

    private static Component exportAccessBlocked() {
        return Component.translatable("command.etg_engineering.projection_blueprint.export_policy_access.blocked");
    }

    private static Component yesNo(boolean value) {
        return Component.translatable("command.etg_engineering.projection_blueprint.boolean." + (value ? "yes" : "no"));
    }

    /**
     * A path the format refuses to resolve is reported to the source with the format id, the path
     * and the reason, and gives an empty result.
     */
    private static Optional<String> externalRelativePath(
            CommandSourceStack source,
            ProjectionExternalBlueprintPreview.Format format,
            String requestedPath,
            String failureTranslationKey) {
        try {
            return Optional.of(format.resolveRelativePath(source.getServer(), requestedPath));
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                    failureTranslationKey,
                    format.id(),
                    requestedPath,
                    failureMessage(exception)));
            return Optional.empty();
        }
    }

    private static ExportPreviewTarget exportPreviewTarget(String defaultPath, String requestedPath) {
        return new ExportPreviewTarget(
                ProjectionBlueprintLibraryActionService.exportActionPathOrDefault(defaultPath, requestedPath),
                ProjectionBlueprintLibraryActionService.exportActionRequestsOverwrite(requestedPath));
    }

    /**
     * A null or blank reason id is shown with the "blocked" translation.
     */
    private static Component auditAccessReason(String accessId) {
        String normalizedId = accessId == null || accessId.isBlank() ? "blocked" : accessId;
        return Component.translatable("command.etg_engineering.projection_blueprint.audit_access." + normalizedId);
    }

    private static String displayDetail(String detail) {
        return detail == null || detail.isBlank() ? "-" : detail;
    }

    private static Component limitExceededMessage(
            String formatId,
            String requestedPath,
            ProjectionExternalBlueprintPreview.LimitExceededException exception) {
        return Component.translatable(
                "command.etg_engineering.projection_blueprint.external_blueprint_limit_exceeded",
                formatId,
                requestedPath,
                exception.blockCount(),
                exception.cellVolume(),
                exception.maxBlueprintCells());
    }

    /**
     * Zero or negative revisions display as "unknown"; revision numbers shown start at 1.
     */
    private static String displayRevision(int revision) {
        return revision > 0 ? Integer.toString(revision) : "unknown";
    }

    /**
     * A reference counts as stale when the entry exists but its checksum or revision no longer
     * matches; MISSING is not stale.
     */
    private static boolean stale(ProjectionBlueprintLibrary.LookupStatus status) {
        return status == ProjectionBlueprintLibrary.LookupStatus.CHECKSUM_MISMATCH
                || status == ProjectionBlueprintLibrary.LookupStatus.REVISION_MISMATCH;
    }

    /**
     * Holds a half-open range: start is included, end is not.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {
    }

    /**
     * Holds the export path to use and whether the request asks to overwrite an existing file.
     */
    private record ExportPreviewTarget(String path, boolean overwrite) {
    }
}
