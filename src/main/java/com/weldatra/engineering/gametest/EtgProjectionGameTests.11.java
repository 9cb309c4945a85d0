package com.weldatra.engineering.gametest;

import com.weldatra.engineering.projection.ProjectionBlueprintAccess;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

public final class EtgProjectionGameTests {
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * Checks that inspect and history commands resolve an entry by id while it is live, report
     * nothing for an unknown id, and still show it once it has been removed and kept as a
     * tombstone.
     */
    private static void projectionBlueprintCommandInspectsLibraryEntryById(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        helper.setBlock(SOURCE_POS.offset(1, 0, 0), Blocks.GLASS);
        // Two blocks (stone, then glass one step along x) are captured, and the last argument of
        // capture is the glass position. The second capture leaves that argument out, so the two
        // revisions are built differently.
        ProjectionBlueprintData firstBlueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS.offset(1, 0, 0))),
                        helper.absolutePos(SOURCE_POS.offset(1, 0, 0))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command inspect-id blueprint was not captured"));
        ProjectionBlueprintReference reference = library.store(firstBlueprint, "Inspect Id Blueprint", "owner");
        helper.setBlock(SOURCE_POS, Blocks.DIRT);
        ProjectionBlueprintData secondBlueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command inspect-id replacement was not captured"));
        // The replacement is a single-block capture with the stone swapped for dirt, so the stored
        // revision really differs from the first one rather than repeating the same data.
        library.replace(reference.id(), secondBlueprint, "editor")
                .orElseThrow(() -> helper.assertionException("Command inspect-id revision failed"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        int inspectResult;
        int historyResult;
        int missingInspectResult;
        try {
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            historyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            // An id that was never stored must give 0 rather than throw, which is what separates
            // "missing" from a command failure in the catch below.
            missingInspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect no_such_projection_blueprint_id",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            // Any exception from the dispatcher, parse errors included, ends the test here; the
            // return keeps the unassigned results from being read.
            helper.fail("Projection Blueprint inspect-by-id command failed: " + exception.getMessage());
            return;
        }
        if (inspectResult != 1) {
            helper.fail("Projection Blueprint inspect-by-id command did not report one active entry");
        }
        // History for the live entry should list two rows, the original store and the replace done
        // by "editor".
        if (historyResult != 2) {
            helper.fail("Projection Blueprint history-by-id command did not expose active-entry history");
        }
        if (missingInspectResult != 0) {
            helper.fail("Projection Blueprint inspect-by-id command reported success for a missing entry");
        }

        // The tombstone is made through the library with the owner's name, not through a command,
        // so only the read side of the commands is being checked.
        if (!library.remove(reference.id(), "owner")) {
            helper.fail("Projection Blueprint inspect-by-id setup could not tombstone the entry");
        }
        int deletedInspectResult;
        int deletedHistoryResult;
        try {
            deletedInspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
            deletedHistoryResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint history " + reference.id(),
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted inspect-by-id command failed: " + exception.getMessage());
            return;
        }
        // After the remove, inspect still finds the entry, now through its retained tombstone, and
        // history grows from 2 to 3 rows: the store, the replace, and the delete.
        if (deletedInspectResult != 1 || deletedHistoryResult != 3) {
            helper.fail("Projection Blueprint inspect/history-by-id commands did not expose retained tombstone data");
        }
        helper.succeed();
    }

    /**
     * Checks the audit command and audit rows for three cases: an entry the player owns, one owned
     * by a different name, and an owned entry after deletion. The server file policy is switched
     * for the duration of the test.
     */
    private static void projectionBlueprintCommandShowsAuditDetails(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command audit blueprint was not captured"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String actor = player.getScoreboardName();
        CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
        // The file_policy command is run at full permission. The audit commands use the plain
        // player source, so the access shown in the rows follows ownership, not operator rights.
        CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
        ProjectionBlueprintReference ownerReference = library.store(blueprint, "Owner Audit Command Blueprint", actor);
        // Prefixing the actor's name with "not_" gives an owner name that can never equal the
        // actor, so this entry is always foreign to the player.
        ProjectionBlueprintReference foreignReference = library.store(blueprint, "Foreign Audit Command Blueprint", "not_" + actor);

        int setFilePolicyResult;
        int ownerAuditResult;
        int foreignAuditResult;
        int deletedAuditResult;
        int missingAuditResult;
        int resetFilePolicyResult;
        ProjectionBlueprintLibraryView.AuditDetailRow ownerRow = null;
        try {
            setFilePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy exporters_can_write",
                    operatorSource
            );
            ownerAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + ownerReference.id(),
                    playerSource
            );
            ProjectionBlueprintLibrary.Entry ownerEntry = library.find(ownerReference.id())
                    .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command removed owner entry"));
            // The owner row is built inside the try, while exporters_can_write is still in force.
            // Built after the reset, file-write access would reflect operators_only instead.
            ownerRow = ProjectionBlueprintLibraryView.auditDetailRow(
                    ownerEntry,
                    actor,
                    false,
                    ProjectionBlueprintFileAccessPolicy.get(helper.getLevel().getServer()).mode()
            );
            foreignAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + foreignReference.id(),
                    playerSource
            );
            if (!library.remove(ownerReference.id(), actor)) {
                helper.fail("Projection Blueprint audit setup could not tombstone the owned entry");
                return;
            }
            deletedAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit " + ownerReference.id(),
                    playerSource
            );
            missingAuditResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint audit no_such_projection_blueprint_id",
                    playerSource
            );
            // The policy is put back to operators_only before the assertions, so later tests on
            // the same server do not inherit the relaxed file policy. A thrown exception skips
            // this reset.
            resetFilePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only",
                    operatorSource
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint audit command failed: " + exception.getMessage());
            return;
        }

        ProjectionBlueprintLibrary.Entry foreignEntry = library.find(foreignReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command removed foreign entry"));
        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(ownerReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint audit command did not keep tombstone"));
        ProjectionBlueprintFileAccessPolicy.AccessMode mode = ProjectionBlueprintFileAccessPolicy.get(helper.getLevel().getServer()).mode();
        ProjectionBlueprintLibraryView.AuditDetailRow foreignRow = ProjectionBlueprintLibraryView.auditDetailRow(
                foreignEntry,
                actor,
                false,
                mode
        );
        ProjectionBlueprintLibraryView.AuditDetailRow deletedRow = ProjectionBlueprintLibraryView.auditDetailRow(
                deletedEntry,
                actor,
                false,
                mode
        );
        // Each command returns its own count or status, so these values pin command behaviour: 1
        // for a successful policy switch or a live-entry audit, 2 for the audit of a tombstoned
        // entry, and 0 for an unknown id.
        if (setFilePolicyResult != 1
                || ownerAuditResult != 1
                || foreignAuditResult != 1
                || deletedAuditResult != 2
                || missingAuditResult != 0
                || resetFilePolicyResult != 1) {
            helper.fail("Projection Blueprint audit command returned unexpected results");
        }
        // Owner access depends on the relaxed policy: fileWriteAccess reads "export_allowed" only
        // because the row was built under exporters_can_write.
        if (ownerRow == null
                || !ownerRow.canMutate()
                || !ownerRow.canExportPackage()
                || !ownerRow.canWriteFile()
                || !ownerRow.mutationAccess().equals("owner")
                || !ownerRow.fileWriteAccess().equals("export_allowed")) {
            helper.fail("Projection Blueprint audit row did not expose owner mutation/export/file-write access");
        }
        if (foreignRow.canMutate()
                || foreignRow.canExportPackage()
                || foreignRow.canWriteFile()
                || !foreignRow.mutationAccess().equals("foreign_owner")) {
            helper.fail("Projection Blueprint audit row did not explain non-owner restrictions");
        }
        // Two history rows are expected for the tombstone, its store and its delete, and a deleted
        // entry must refuse both mutation and export.
        if (!deletedRow.deleted()
                || deletedRow.canMutate()
                || deletedRow.canExportPackage()
                || deletedRow.historyRows().size() != 2
                || !deletedRow.mutationAccess().equals("deleted")) {
            helper.fail("Projection Blueprint audit row did not expose deleted tombstone metadata");
        }
        helper.succeed();
    }

    /**
     * Checks that registered access rules override ownership: one rule lets a non-owner rename,
     * another blocks export even though the entry is PUBLIC. Closing the registrations has to
     * remove both effects.
     */
    private static void projectionBlueprintPermissionRuleControlsLibraryActions(GameTestHelper helper) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                        helper.getLevel(),
                        ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
                )
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Permission rule blueprint was not captured"));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String actor = player.getScoreboardName();
        ProjectionBlueprintReference reference = library.store(blueprint, "Permission Rule Blueprint", "not_" + actor);
        // The entry is made PUBLIC so that an export refusal can only come from the deny rule, not
        // from the entry's own policy.
        library.setExportPolicy(reference.id(), ProjectionBlueprintLibrary.ExportPolicy.PUBLIC, "setup");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        // The held blueprint item carries the reference, so the rename_held and export_held
        // commands act on this entry without taking an id.
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());

        int renameAllowedResult;
        int exportDeniedResult;
        ProjectionBlueprintLibraryView.AuditDetailRow auditRow;
        // Each rule matches on action, entry id and actor together and returns PASS for everything
        // else, so it affects no other entry or player. try-with-resources unregisters both rules
        // on exit, including the early return after a failure.
        try (ProjectionBlueprintAccess.Registration allowMutation = ProjectionBlueprintAccess.register(context ->
                context.action() == ProjectionBlueprintAccess.Action.MUTATE_ENTRY
                        && context.entryId().equals(reference.id())
                        && context.actor().equals(actor)
                        ? ProjectionBlueprintAccess.Decision.ALLOW
                        : ProjectionBlueprintAccess.Decision.PASS);
             ProjectionBlueprintAccess.Registration denyExport = ProjectionBlueprintAccess.register(context ->
                     context.action() == ProjectionBlueprintAccess.Action.EXPORT_ENTRY
                             && context.entryId().equals(reference.id())
                             && context.actor().equals(actor)
                             ? ProjectionBlueprintAccess.Decision.DENY
                             : ProjectionBlueprintAccess.Decision.PASS)) {
            try {
                renameAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                        "etg projection_blueprint rename_held Rule Granted Rename",
                        playerSource
                );
                exportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                        "etg projection_blueprint export_held",
                        playerSource
                );
            } catch (Exception exception) {
                helper.fail("Projection Blueprint permission rule command failed: " + exception.getMessage());
                return;
            }
            ProjectionBlueprintLibrary.Entry updatedEntry = library.find(reference.id())
                    .orElseThrow(() -> helper.assertionException("Permission rule command removed the entry"));
            // The audit row is built while both rules are still registered; after the block closes
            // it would show the default foreign-owner access.
            auditRow = ProjectionBlueprintLibraryView.auditDetailRow(
                    updatedEntry,
                    actor,
                    false,
                    ProjectionBlueprintFileAccessPolicy.AccessMode.IMPORT_EXPORT
            );
        }
        // Once the rules are closed the player is again a non-owner, so this rename must return 0
        // and the name set earlier must remain.
        int renameDeniedAfterRuleClose;
        try {
            renameDeniedAfterRuleClose = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint rename_held Rule Should Not Persist",
                    playerSource
            );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint permission rule cleanup command failed: " + exception.getMessage());
            return;
        }
        ProjectionBlueprintLibrary.Entry finalEntry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Permission rule cleanup removed the entry"));
        if (renameAllowedResult != 1
                || exportDeniedResult != 0
                || renameDeniedAfterRuleClose != 0
                || !finalEntry.name().equals("Rule Granted Rename")) {
            helper.fail("Projection Blueprint permission rule did not gate command actions as expected");
        }
        // The row has to name the rule as the source of each decision ("permission_rule_allowed"
        // and "permission_rule_denied"), not just report the outcome.
        if (!auditRow.canMutate()
                || auditRow.canExportPackage()
                || !auditRow.mutationAccess().equals("permission_rule_allowed")
                || !auditRow.exportAccess().equals("permission_rule_denied")) {
            helper.fail("Projection Blueprint audit row did not expose permission-rule decisions");
        }
        helper.succeed();
    }
}
