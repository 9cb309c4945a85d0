package com.weldatra.engineering.projection;
import com.weldatra.engineering.item.ProjectionBlueprintItem;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Brigadier-style command handlers for projection blueprints. Each handler returns 0 when it stops
 * with a failure message and a positive count on success, so callers can treat 0 as "nothing
 * done".
 */
public final class ProjectionBlueprintCommands {

    /**
     * Reads one blueprint package file and reports its metadata without importing it. The
     * permission check runs before any file access, so a refused source never touches the file
     * store.
     */
    private static int inspectFile(CommandSourceStack source, String requestedPath) {
        if (!requireBlueprintFilePermission(
                source,
                ProjectionBlueprintFileAccessPolicy.FileOperation.INSPECT,
                false,
                "native",
                requestedPath
        )) {
            return 0;
        }

        try {
            // An empty Optional means the file was found and read but its contents did not form a
            // package, which is reported as malformed rather than as a read failure.
            Optional<ProjectionBlueprintFileStore.LoadedPackage> loaded =
                    ProjectionBlueprintFileStore.read(source.getServer(), requestedPath);
            if (loaded.isEmpty()) {
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.import_malformed",
                        requestedPath
                ));
                return 0;
            }

            ProjectionBlueprintFileStore.LoadedPackage loadedPackage = loaded.get();
            ProjectionBlueprintExportPackage exportPackage = loadedPackage.exportPackage();
            ProjectionBlueprintData data = exportPackage.data();
            // The size limit is checked on the decoded data even for inspection, so an oversized
            // file is refused here just as it would be on import.
            if (!requireBlueprintWithinFileLimit(source, data, loadedPackage.relativePath())) {
                return 0;
            }

            source.sendSuccess(() -> Component.translatable(
                            "command.etg_engineering.projection_blueprint.file_inspect",
                            loadedPackage.relativePath(),
                            exportPackage.name(),
                            displayActor(exportPackage.author()),
                            displayActor(exportPackage.exportedBy()),
                            exportPackage.sourceId(),
                            displayRevision(exportPackage.sourceRevision()),
                            exportPolicyName(exportPackage.exportPolicy()),
                            displayChecksum(exportPackage.sourceChecksum()),
                            data.blockCount(),
                            data.xSize(),
                            data.ySize(),
                            data.zSize(),
                            exportPackage.history().size()
                    ),
                    false
            );
            return 1;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_path_invalid",
                    requestedPath,
                    failureMessage(exception)
            ));
            return 0;
        } catch (NoSuchFileException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_missing_file",
                    requestedPath
            ));
            return 0;
        } catch (IOException | RuntimeException exception) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.import_read_failed",
                    requestedPath,
                    failureMessage(exception)
            ));
            return 0;
        }
    }

    /**
     * Turns a library export result into one chat message. Only EXPORTED returns 1; every other
     * status, including any status added later, returns 0 through the default branch.
     */
    private static int sendExportResult(
            CommandSourceStack source,
            ProjectionBlueprintReference reference,
            ProjectionBlueprintLibrary.ExportResult result
    ) {
        return switch (result.status()) {
            case EXPORTED -> {
                // orElseThrow assumes the library always attaches a package to an EXPORTED result;
                // if it ever did not, the exception would escape this handler.
                ProjectionBlueprintExportPackage exportPackage = result.exportPackage().orElseThrow();
                source.sendSuccess(() -> Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_ready",
                        exportPackage.name(),
                        exportPackage.sourceId(),
                        displayRevision(exportPackage.sourceRevision()),
                        displayChecksum(exportPackage.sourceChecksum()),
                        exportPackage.data().blockCount(),
                        1,
                        ".etgblueprint"
                ), false);
                yield 1;
            }
            case FORBIDDEN -> {
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_forbidden",
                        reference.name(),
                        reference.id(),
                        entry == null ? reference.id() : exportPolicyName(entry.exportPolicy())
                ));
                yield 0;
            }
            // Revision and checksum mismatches share one message that shows the held reference
            // next to the server's current revision, so the player can see which copy is stale.
            case REVISION_MISMATCH, CHECKSUM_MISMATCH -> {
                ProjectionBlueprintLibrary.Entry entry = result.entry().orElse(null);
                // The server revision stays null when the entry is gone, and the message then
                // shows "unknown" in both server fields.
                ProjectionBlueprintLibrary.Revision serverRevision = entry == null ? null : entry.currentRevision();
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_stale",
                        reference.name(),
                        reference.id(),
                        displayRevision(reference.revision()),
                        displayChecksum(reference.checksum()),
                        serverRevision == null ? "unknown" : displayRevision(serverRevision.revision()),
                        serverRevision == null ? "unknown" : displayChecksum(serverRevision.checksum())
                ));
                yield 0;
            }
            case MISSING -> {
                source.sendFailure(Component.translatable(
                        "command.etg_engineering.projection_blueprint.export_missing_reference",
                        reference.name(),
                        reference.id()
                ));
                yield 0;
            }
            default -> 0;
        };
    }

    /**
     * Shows the export policy of the blueprint in the player's hand. A non-player source, an empty
     * hand and an item without a reference each stop with their own message.
     */
    private static int exportPolicyHeld(CommandSourceStack source) {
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

        return exportPolicy(source, reference.get().id());
    }

    /**
     * Same three checks as the one-argument form, then sets the held blueprint's policy through
     * the path that checks mutation permission.
     */
    private static int exportPolicyHeld(CommandSourceStack source, String policyId) {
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

        return exportPolicy(source, reference.get().id(), policyId);
    }

    /**
     * Read-only: looks up the entry and reports its policy and whether this source could export
     * it. Nothing in the library is changed.
     */
    private static int exportPolicy(CommandSourceStack source, String id) {
        // The id is normalized before the blank check, so input that normalizes to an empty string
        // is refused as blank.
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_policy_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary.Entry entry = ProjectionBlueprintLibrary.get(source.getServer()).find(normalizedId).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_missing",
                    normalizedId
            ));
            return 0;
        }

        // A non-player source passes a null player; the actor name and the admin permission still
        // take part in the decision.
        boolean canExport = ProjectionBlueprintLibrary.canExportEntry(
                serverPlayerFromSource(source).orElse(null),
                actorName(source),
                source.permissions().hasPermission(Permissions.COMMANDS_ADMIN),
                entry
        );
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.export_policy_current",
                entry.name(),
                entry.id(),
                exportPolicyName(entry.exportPolicy()),
                entry.exportPolicy().id(),
                canExport ? exportAccessAllowed() : exportAccessBlocked()
        ), false);
        return 1;
    }

    /**
     * Prints the held item's internal state in plain, untranslated text for debugging. The
     * optional lines appear only when the matching state is present.
     */
    private static void sendHeldDebugState(
            CommandSourceStack source,
            ProjectionBlueprintItem.ProjectionBlueprintDebugState state
    ) {
        source.sendSuccess(() -> Component.literal("Held projection blueprint state: ")
                .append(Component.literal("recorded="))
                .append(yesNo(state.hasRecordedProjection()))
                .append(Component.literal(", reference="))
                .append(yesNo(state.hasReference()))
                .append(Component.literal(", embedded="))
                .append(yesNo(state.hasEmbeddedPlan()))
                .append(Component.literal(", positioned="))
                .append(yesNo(state.hasPendingPlacement()))
                .append(Component.literal(", area_fill_pending="))
                .append(yesNo(state.pendingAreaFill()))
                .append(Component.literal(", anchor_choice_pending="))
                .append(yesNo(state.pendingAnchorChoice())), false);
        state.pendingPlacement().ifPresent(pending -> source.sendSuccess(() -> Component.literal(
                "Positioned target: " + pending.dimension()
                        + " at X " + pending.anchorWorldPos().getX()
                        + " Y " + pending.anchorWorldPos().getY()
                        + " Z " + pending.anchorWorldPos().getZ()
                        + "; rotation=" + pending.transform().rotation().id()
                        + "; offset=" + pending.transform().offset().toShortString()
        ), false));
        state.areaAnchor().ifPresent(anchor -> source.sendSuccess(() -> Component.literal(
                "Area first corner: " + anchor.dimension()
                        + " X " + anchor.pos().getX()
                        + " Y " + anchor.pos().getY()
                        + " Z " + anchor.pos().getZ()
        ), false));
        state.captureAnchor().ifPresent(anchor -> source.sendSuccess(() -> Component.literal(
                "Recording anchor: " + anchor.dimension()
                        + " X " + anchor.pos().getX()
                        + " Y " + anchor.pos().getY()
                        + " Z " + anchor.pos().getZ()
        ), false));
    }

    /**
     * A pending area or capture anchor means the item was never recorded, so the advice explains
     * how to finish the capture instead of only reporting that no reference is held.
     */
    private static void sendHeldDebugAdvice(
            CommandSourceStack source,
            ProjectionBlueprintItem.ProjectionBlueprintDebugState state
    ) {
        if (state.areaAnchor().isPresent() || state.captureAnchor().isPresent()) {
            source.sendFailure(Component.literal(
                    "Held blueprint is still in capture selection, not a recorded blueprint. "
                            + "Sneak-right-click the second corner with an empty off hand to record the area; "
                            + "normal right-click on an anchor only selects the recording anchor."
            ));
        } else {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.no_reference"));
        }
    }

    /**
     * Changes an entry's export policy. The checks run in this order: blank id, unknown policy,
     * missing entry, then ownership. This means an unknown policy is reported even for an entry
     * the source could not change.
     */
    private static int exportPolicy(CommandSourceStack source, String id, String policyId) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.export_policy_id_blank"));
            return 0;
        }

        Optional<ProjectionBlueprintLibrary.ExportPolicy> policy = ProjectionBlueprintLibrary.ExportPolicy.byId(policyId);
        if (policy.isEmpty()) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_unknown",
                    policyId,
                    availableExportPolicies()
            ));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry == null) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.export_policy_missing",
                    normalizedId
            ));
            return 0;
        }

        // Only a source that passes canMutateEntry may change the policy; the failure message
        // names the entry's author.
        if (!canMutateEntry(source, entry)) {
            source.sendFailure(Component.translatable(
                    "command.etg_engineering.projection_blueprint.mutation_forbidden",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author())
            ));
            return 0;
        }

        library.setExportPolicy(entry.id(), policy.get(), actorName(source));
        // The entry is looked up again after the write so the confirmation shows the stored policy
        // rather than the stale entry found before it.
        ProjectionBlueprintLibrary.Entry updatedEntry = library.find(entry.id()).orElseThrow();
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.export_policy_updated",
                updatedEntry.name(),
                updatedEntry.id(),
                exportPolicyName(updatedEntry.exportPolicy()),
                updatedEntry.exportPolicy().id()
        ), false);
        return 1;
    }

    /**
     * The unpaged form shows the first page, page 1, with a header that carries no page numbers.
     */
    private static int listDeletedEntries(CommandSourceStack source) {
        return listDeletedEntries(source, 1, false);
    }

    private static int listDeletedEntries(CommandSourceStack source, int page) {
        return listDeletedEntries(source, page, true);
    }

    /**
     * Lists soft-deleted entries, up to 8 at a time. It returns the number of rows shown, and 0
     * when the list is empty, even though that case sends a success message.
     */
    private static int listDeletedEntries(CommandSourceStack source, int page, boolean paged) {
        List<ProjectionBlueprintLibrary.DeletedEntry> entries =
                ProjectionBlueprintLibrary.get(source.getServer()).deletedEntries();
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.etg_engineering.projection_blueprint.list_deleted_empty"), false);
            return 0;
        }

        // pageWindow bounds the subList. For example, 20 entries on page 3 give start 16, end 20
        // and 3 total pages, so 4 rows are shown.
        PageWindow window = pageWindow(entries.size(), 8, page);
        List<ProjectionBlueprintLibrary.DeletedEntry> displayedEntries =
                entries.subList(window.start(), window.end());
        int displayed = displayedEntries.size();
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_header_page",
                    entries.size(),
                    window.page(),
                    window.totalPages(),
                    displayed
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_header",
                    entries.size(),
                    displayed
            ), false);
        }
        for (ProjectionBlueprintLibrary.DeletedEntry entry : displayedEntries) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.list_deleted_row",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    displayRevision(entry.revision()),
                    displayChecksum(entry.checksum())
            ), false);
        }

        return displayed;
    }

    /**
     * Live entries are searched first. An id that is still live is never reported as deleted, even
     * if a deleted record with the same id exists.
     */
    private static int inspectEntry(CommandSourceStack source, String id) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.inspect_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry != null) {
            ProjectionBlueprintData data = entry.data();
            // The material bill is computed from the blueprint data on every inspection; it is not
            // stored on the entry.
            ProjectionMaterialBill materialBill = ProjectionMaterialBill.fromBlueprint(data);
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.inspect_entry",
                    entry.name(),
                    entry.id(),
                    displayActor(entry.author()),
                    exportPolicyName(entry.exportPolicy()),
                    data.xSize(),
                    data.ySize(),
                    data.zSize(),
                    data.blockCount(),
                    materialBill.totalItemCount(),
                    materialBill.distinctMaterialCount(),
                    data.anchorOffset().getX(),
                    data.anchorOffset().getY(),
                    data.anchorOffset().getZ(),
                    displayRevision(entry.revision()),
                    displayChecksum(entry.checksum())
            ), false);
            return 1;
        }

        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(normalizedId).orElse(null);
        if (deletedEntry != null) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.inspect_deleted_entry",
                    deletedEntry.name(),
                    deletedEntry.id(),
                    displayActor(deletedEntry.author()),
                    exportPolicyName(deletedEntry.exportPolicy()),
                    displayRevision(deletedEntry.revision()),
                    displayChecksum(deletedEntry.checksum())
            ), false);
            return 1;
        }

        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.inspect_id_missing", normalizedId));
        return 0;
    }

    /**
     * The unpaged audit shows page 1 of the history with the short header.
     */
    private static int auditEntry(CommandSourceStack source, String id) {
        return auditEntry(source, id, 1, false);
    }

    private static int auditEntry(CommandSourceStack source, String id, int page) {
        return auditEntry(source, id, page, true);
    }

    /**
     * The audit is computed for the calling actor, so the permission lines show what this source
     * could do, not what the owner could do.
     */
    private static int auditEntry(CommandSourceStack source, String id, int page, boolean paged) {
        String normalizedId = normalizeSearch(id);
        if (normalizedId.isBlank()) {
            source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.audit_id_blank"));
            return 0;
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(source.getServer());
        ProjectionBlueprintFileAccessPolicy.AccessMode fileAccessMode =
                ProjectionBlueprintFileAccessPolicy.get(source.getServer()).mode();
        String actor = actorName(source);
        boolean operator = source.permissions().hasPermission(Permissions.COMMANDS_ADMIN);
        ProjectionBlueprintLibrary.Entry entry = library.find(normalizedId).orElse(null);
        if (entry != null) {
            // Only a live entry receives the server player, so player-based access can be judged
            // there; deleted entries are judged from the actor name and operator flag alone.
            return sendAuditDetail(
                    source,
                    ProjectionBlueprintLibraryView.auditDetailRow(
                            entry,
                            actor,
                            operator,
                            fileAccessMode,
                            serverPlayerFromSource(source).orElse(null)
                    ),
                    page,
                    paged
            );
        }

        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(normalizedId).orElse(null);
        if (deletedEntry != null) {
            return sendAuditDetail(
                    source,
                    ProjectionBlueprintLibraryView.auditDetailRow(
                            deletedEntry,
                            actor,
                            operator,
                            fileAccessMode
                    ),
                    page,
                    paged
            );
        }

        source.sendFailure(Component.translatable("command.etg_engineering.projection_blueprint.audit_id_missing", normalizedId));
        return 0;
    }

    /**
     * Sends the audit header, the shape (live entries only), the permission summary, and then one
     * page of history of up to 8 rows. It returns the number of history rows shown, or 1 when that
     * page is empty.
     */
    private static int sendAuditDetail(
            CommandSourceStack source,
            ProjectionBlueprintLibraryView.AuditDetailRow row,
            int page,
            boolean paged
    ) {
        List<ProjectionBlueprintLibraryView.HistoryRow> historyRows = row.historyRows();
        PageWindow window = pageWindow(historyRows.size(), 8, page);
        List<ProjectionBlueprintLibraryView.HistoryRow> displayedRows =
                historyRows.subList(window.start(), window.end());
        if (paged) {
            source.sendSuccess(() -> Component.translatable(
                    row.deleted()
                            ? "command.etg_engineering.projection_blueprint.audit_deleted_header_page"
                            : "command.etg_engineering.projection_blueprint.audit_header_page",
                    row.name(),
                    row.id(),
                    displayActor(row.owner()),
                    exportPolicyName(row.exportPolicy()),
                    displayRevision(row.revision()),
                    displayChecksum(row.checksum()),
                    row.historyCount(),
                    window.page(),
                    window.totalPages(),
                    displayedRows.size()
            ), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    row.deleted()
                            ? "command.etg_engineering.projection_blueprint.audit_deleted_header"
                            : "command.etg_engineering.projection_blueprint.audit_header",
                    row.name(),
                    row.id(),
                    displayActor(row.owner()),
                    exportPolicyName(row.exportPolicy()),
                    displayRevision(row.revision()),
                    displayChecksum(row.checksum()),
                    row.historyCount(),
                    displayedRows.size()
            ), false);
        }
        // Deleted rows carry no blueprint data, so the shape line is skipped for them.
        if (!row.deleted()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_shape",
                    row.xSize(),
                    row.ySize(),
                    row.zSize(),
                    row.blockCount(),
                    row.totalItemCount(),
                    row.distinctMaterialCount(),
                    row.anchorX(),
                    row.anchorY(),
                    row.anchorZ()
            ), false);
        }
        source.sendSuccess(() -> Component.translatable(
                "command.etg_engineering.projection_blueprint.audit_permissions",
                yesNo(row.ownedByActor()),
                yesNo(row.actorIsOperator()),
                yesNo(row.canMutate()),
                auditAccessReason(row.mutationAccess()),
                yesNo(row.canExportPackage()),
                auditAccessReason(row.exportAccess()),
                yesNo(row.canWriteFile()),
                auditAccessReason(row.fileWriteAccess()),
                row.fileAccessMode()
        ), false);

        // An empty page still returns 1, because the header and permission lines were already
        // sent.
        if (displayedRows.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_history_empty",
                    row.name(),
                    row.id()
            ), false);
            return 1;
        }

        for (ProjectionBlueprintLibraryView.HistoryRow historyRow : displayedRows) {
            source.sendSuccess(() -> Component.translatable(
                    "command.etg_engineering.projection_blueprint.audit_history_row",
                    historyRow.index(),
                    displayRevision(historyRow.revision()),
                    historyRow.action(),
                    displayActor(historyRow.actor()),
                    displayDetail(historyRow.detail()),
                    yesNo(historyRow.actorIsCurrent()),
                    yesNo(historyRow.mutatingAction())
            ), false);
        }

        return displayedRows.size();
    }

    /**
     * start and end are subList bounds; end is exclusive. page is the page actually shown, after
     * pageWindow has adjusted the requested one.
     */
    private record PageWindow(int start, int end, int page, int totalPages) {
    }
}
