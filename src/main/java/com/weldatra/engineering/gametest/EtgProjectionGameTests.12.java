package com.weldatra.engineering.gametest;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintExportPackage;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryFilter;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionVanillaStructureImport;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModItems;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

public final class EtgProjectionGameTests {
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    private static void projectionBlueprintCommandSetsExportPolicy(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService
                .capture(helper.getLevel(), ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS)))
                .blueprint()
                .orElseThrow(() -> helper.assertionException("Command export-policy blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        String entryName = "Export Policy Command Blueprint " + helper.absolutePos(SOURCE_POS).toShortString();
        ProjectionBlueprintReference reference = library.store(blueprint, entryName, player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        // Seed an external package file so the file commands below have something to inspect and import.
        try {
            ProjectionBlueprintExportPackage externalPackage = library.exportReference(reference, player.getScoreboardName(), true).exportPackage()
                    .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command could not create an external test package"));
            // Files go under etg_projection_blueprints/imports/exports in the world folder. The
            // commands address it by the relative path exports/export_policy_command, so the
            // extension is added by the library.
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path importFile = root.resolve("imports").resolve("exports").resolve("export_policy_command.etgblueprint");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(externalPackage.write(), importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint export-policy command could not write external test package: " + exception.getMessage());
            return;
        }

        int inspectResult;
        int resetStartPolicyResult;
        int publicResult;
        int filterResult;
        int filePolicyResult;
        int exportAllowedResult;
        int filePermissionDeniedResult;
        int setExportersPolicyResult;
        int playerFileExportAllowedByPolicyResult;
        int playerFileListDeniedByPolicyResult;
        int exportFileResult;
        int listFilesResult;
        int inspectFileResult;
        int inspectExternalNativeResult;
        int importExternalNativeResult;
        int importFileResult;
        int setImportExportPolicyResult;
        int playerFileImportAllowedByPolicyResult;
        int setDisabledPolicyResult;
        int operatorDeniedByDisabledPolicyResult;
        int resetPolicyResult;
        int invalidExportPathResult;
        int lockedHeldResult;
        int exportBlockedResult;
        int unknownResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // Forces the file policy to operators_only before anything else, so a policy left by
            // an earlier run in the same server does not change which file commands the plain
            // player may use.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id(),
                    playerSource);
            publicResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id() + " public",
                    playerSource);
            filterResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint filter export_policy public",
                    playerSource);
            filePolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy",
                    playerSource);
            exportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held",
                    playerSource);
            // Under operators_only, a plain player can still export a package in memory but may
            // not write it to a file path, so this must return 0 while the pathless export above
            // returns 1.
            filePermissionDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/denied_export_policy_command\"",
                    playerSource);
            setExportersPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy exporters_can_write", operatorSource);
            // Once the policy is exporters_can_write, the same player may write an export file.
            // Listing files still stays closed to them, as the next call checks.
            playerFileExportAllowedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/player_export_policy_command\"",
                    playerSource);
            playerFileListDeniedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint files",
                    playerSource);
            // The operator writes the package to exports/export_policy_command, and the list,
            // inspect and import commands that follow read from this path. Moving this call after
            // them would leave those commands with nothing to read.
            exportFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/export_policy_command\"",
                    operatorSource);
            listFilesResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint files", operatorSource);
            inspectFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_file \"exports/export_policy_command\"",
                    operatorSource);
            inspectExternalNativeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external native \"exports/export_policy_command\"",
                    operatorSource);
            // The external native import and the plain import read the same file under two
            // different entry names. The checks further down look them up by those exact names, so
            // the trailing words of each command must match those strings.
            importExternalNativeResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external native \"exports/export_policy_command\" Command External File Blueprint",
                    operatorSource);
            importFileResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import \"exports/export_policy_command\" Command Imported File Blueprint",
                    operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy import_export", operatorSource);
            // Under import_export, a plain player is allowed to import but not to list or inspect.
            // The fileAccess check below asserts the same split for a non-operator.
            playerFileImportAllowedByPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import \"exports/export_policy_command\" Player Imported File Blueprint",
                    playerSource);
            setDisabledPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy disabled", operatorSource);
            // Under the disabled policy, even an operator is refused a file export, so this must
            // return 0.
            operatorDeniedByDisabledPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held \"exports/disabled_export_policy_command\"",
                    operatorSource);
            // Puts the policy back to operators_only. The path and lock checks below then run
            // under the same policy the test started with.
            resetPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                    .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // A path with a file extension such as bad.txt is expected to be refused even for an
            // operator.
            invalidExportPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held bad.txt",
                    operatorSource);
            // Locking the held entry has to come after every export above, because once it is
            // locked the owner's export_held is expected to fail (exportBlockedResult 0). The
            // library entry is later expected to still be LOCKED, so nothing after this may change
            // the policy again.
            lockedHeldResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy_held locked",
                    playerSource);
            exportBlockedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_held",
                    playerSource);
            // An unrecognised policy name must be refused and must leave the entry as it is. The
            // entry is checked for LOCKED afterwards.
            unknownResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint export_policy " + reference.id() + " unknown_policy",
                    playerSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint export-policy command failed: " + exception.getMessage());
            return;
        }

        // Commands are run through the dispatcher, so each result is the command's own return
        // value. A rejected command is expected to return 0 rather than throw; any exception
        // aborts the whole test in the catch above. List and filter commands only need a positive
        // count, while single-action commands must return exactly 1.
        if (inspectResult != 1
                || resetStartPolicyResult != 1
                || publicResult != 1
                || filterResult <= 0
                || filePolicyResult != 1
                || exportAllowedResult != 1
                || filePermissionDeniedResult != 0
                || setExportersPolicyResult != 1
                || playerFileExportAllowedByPolicyResult != 1
                || playerFileListDeniedByPolicyResult != 0
                || exportFileResult != 1
                || listFilesResult <= 0
                || inspectFileResult != 1
                || inspectExternalNativeResult != 1
                || importExternalNativeResult != 1
                || importFileResult != 1
                || setImportExportPolicyResult != 1
                || playerFileImportAllowedByPolicyResult != 1
                || setDisabledPolicyResult != 1
                || operatorDeniedByDisabledPolicyResult != 0
                || resetPolicyResult != 1
                || invalidExportPathResult != 0
                || lockedHeldResult != 1
                || exportBlockedResult != 0
                || unknownResult != 0) {
            helper.fail("Projection Blueprint export-policy command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command removed the entry"));
        if (entry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.LOCKED) {
            helper.fail("Projection Blueprint export-policy command did not update the library entry");
        }
        // The false argument marks the actor as a non-operator. Even the entry's owner must be
        // refused export once it is locked.
        if (ProjectionBlueprintLibrary.canExportEntry(player.getScoreboardName(), false, entry)) {
            helper.fail("Locked export policy still allowed a non-operator owner export");
        }
        // getLast requires a non-empty history; the entry always has history from its store and
        // policy changes. The newest event must be the lock itself, so no later command may touch
        // this entry.
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = entry.history().getLast();
        if (!lastEvent.action().equals("export_policy") || !lastEvent.detail().equals("locked") || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint export-policy command did not append audit history");
        }
        ProjectionBlueprintLibraryView.EntryRow lockedOwnerRow = ProjectionBlueprintLibraryView.entryRow(
                entry,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE);
        ProjectionBlueprintLibraryView.EntryRow operatorRow = ProjectionBlueprintLibraryView.entryRow(
                entry,
                "operator",
                true,
                ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY);
        ProjectionBlueprintLibraryView.FileAccess playerImportExportAccess =
                ProjectionBlueprintLibraryView.fileAccess(ProjectionBlueprintFileAccessPolicy.AccessMode.IMPORT_EXPORT, false);
        // A locked owner may still mutate the entry but not export or write it, while an operator
        // may do both. A single stone block gives blockCount 1, and the total item count is
        // expected to equal that same 1.
        if (!lockedOwnerRow.ownedByActor()
                || !lockedOwnerRow.canMutate()
                || lockedOwnerRow.canExportPackage()
                || lockedOwnerRow.canWriteFile()
                || lockedOwnerRow.blockCount() != blueprint.blockCount()
                || lockedOwnerRow.totalItemCount() != blueprint.blockCount()
                || !operatorRow.canExportPackage()
                || !operatorRow.canWriteFile()
                || !playerImportExportAccess.canImport()
                || playerImportExportAccess.canList()
                || playerImportExportAccess.canInspect()) {
            helper.fail("Projection Blueprint library view did not expose expected permission rows");
        }
        // The detail id selects which entry the page expands. The active view is searched by the
        // entry's current name, and the owned view by the name it was stored under.
        ProjectionBlueprintLibraryPage activeLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                entry.name(),
                1,
                entry.id());
        ProjectionBlueprintLibraryPage ownedLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.OWNED,
                entryName,
                1,
                entry.id());
        // The structured filter pins name, policy, min and max block count (both 1 here) and the
        // current revision. It must still match, which shows that the policy and revision filters
        // agree with the entry's state after the lock.
        ProjectionBlueprintLibraryPage structuredLibraryPage = ProjectionBlueprintLibraryPage.create(
                library,
                player.getScoreboardName(),
                false,
                ProjectionBlueprintFileAccessPolicy.AccessMode.EXPORTERS_CAN_WRITE,
                ProjectionBlueprintLibraryPage.View.ACTIVE,
                new ProjectionBlueprintLibraryFilter(
                        entryName,
                        ProjectionBlueprintLibrary.ExportPolicy.LOCKED.id(),
                        blueprint.blockCount(),
                        blueprint.blockCount(),
                        entry.revision()),
                1,
                entry.id());
        // The files view needs the server to reach the external folder, and lists only what the
        // operator can see under operators_only. The empty detail id selects no library entry.
        ProjectionBlueprintLibraryPage filesLibraryPage = ProjectionBlueprintLibraryPage.create(
                helper.getLevel().getServer(),
                library,
                "operator",
                true,
                ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY,
                ProjectionBlueprintLibraryPage.View.FILES,
                ProjectionBlueprintLibraryFilter.text("export_policy_command"),
                1,
                "");
        if (activeLibraryPage.entries().isEmpty()
                || activeLibraryPage.detail().isEmpty()
                || !activeLibraryPage.detail().orElseThrow().id().equals(entry.id())
                || !activeLibraryPage.detail().orElseThrow().mutationAccess().equals("owner")
                || ownedLibraryPage.totalMatches() <= 0
                || ownedLibraryPage.entries().stream().noneMatch(row -> row.id().equals(entry.id()))
                || structuredLibraryPage.totalMatches() <= 0
                || structuredLibraryPage.entries().stream().noneMatch(row -> row.id().equals(entry.id()))
                || filesLibraryPage.externalFiles().isEmpty()
                || filesLibraryPage.externalFiles().stream().noneMatch(row -> row.relativePath().contains("export_policy_command")
                && row.canInspect()
                && row.canImport())) {
            helper.fail("Projection Blueprint library page did not expose UI-ready entry, audit, and file rows");
        }

        // The operator flag is true, so this export succeeds even though the entry is now locked.
        ProjectionBlueprintLibrary.ExportResult operatorExport = library.exportReference(reference, player.getScoreboardName(), true);
        if (operatorExport.status() != ProjectionBlueprintLibrary.ExportStatus.EXPORTED || operatorExport.exportPackage().isEmpty()) {
            helper.fail("Projection Blueprint export package was not created for an operator");
        }
        ProjectionBlueprintExportPackage exportPackage = operatorExport.exportPackage()
                .orElseThrow();
        // Writes the package to NBT and reads it back, so the import below works on decoded data
        // and not on the original object.
        ProjectionBlueprintExportPackage decodedPackage = ProjectionBlueprintExportPackage.read(exportPackage.write())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export package did not round-trip"));
        ProjectionBlueprintReference importedReference = library.importPackage(
                decodedPackage,
                "Imported Export Policy Blueprint",
                player.getScoreboardName());
        ProjectionBlueprintLibrary.Entry importedEntry = library.find(importedReference.id())
                .orElseThrow(() -> helper.assertionException("Projection Blueprint import did not create a library entry"));
        // Every import starts as a new local entry: revision 1, owner_only policy and an
        // "imported" history event whose detail names the source id. The source's locked policy is
        // not carried over.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1
                || importedEntry.data().blockCount() != blueprint.blockCount()
                || !importedEntry.history().getLast().action().equals("imported")
                || !importedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint import did not preserve package data with safe local ownership");
        }
        ProjectionBlueprintLibrary.Entry fileImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Imported File Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection Blueprint file import did not create an entry"));
        if (fileImportedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || fileImportedEntry.revision() != 1
                || fileImportedEntry.data().blockCount() != blueprint.blockCount()
                || !fileImportedEntry.history().getLast().action().equals("imported")
                || !fileImportedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint file import did not preserve package data with safe local ownership");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External File Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException("Projection Blueprint external import did not create an entry"));
        if (externalImportedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || externalImportedEntry.revision() != 1
                || externalImportedEntry.data().blockCount() != blueprint.blockCount()
                || !externalImportedEntry.history().getLast().action().equals("imported")
                || !externalImportedEntry.history().getLast().detail().contains(reference.id())) {
            helper.fail("Projection Blueprint unified external import did not preserve native package data");
        }
        // The commands change only the library entry. The item's stored reference must still equal
        // the one written before the commands ran.
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
                .orElseThrow(() -> helper.assertionException("Projection Blueprint export-policy command removed the held reference"));
        if (!heldReference.equals(reference)) {
            helper.fail("Projection Blueprint export-policy command mutated the held reference");
        }
        helper.succeed();
    }

    private static void projectionBlueprintImportsVanillaStructureSafely(GameTestHelper helper) {
        CompoundTag structure = new CompoundTag();
        // Size 3x2x1 with palette index 0 for stone and 1 for air. The five blocks are expected to
        // give one of each rejection: block 0 carries block-entity NBT and is still imported,
        // block 1 is air, x=3 is outside size 3, and index 99 has no palette entry. That leaves 2
        // stone blocks and no block entities.
        structure.put("size", intList(3, 2, 1));
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        structure.put("palette", palette);
        ListTag blocks = new ListTag();
        blocks.add(vanillaStructureBlock(0, 0, 0, 0, true));
        blocks.add(vanillaStructureBlock(1, 0, 0, 1, false));
        blocks.add(vanillaStructureBlock(2, 0, 0, 0, false));
        blocks.add(vanillaStructureBlock(3, 0, 0, 0, false));
        blocks.add(vanillaStructureBlock(0, 1, 0, 99, false));
        structure.put("blocks", blocks);
        ListTag entities = new ListTag();
        // One empty entity is enough for it to be counted. Entities are only tallied, never
        // imported.
        entities.add(new CompoundTag());
        structure.put("entities", entities);

        ProjectionVanillaStructureImport.Result result = ProjectionVanillaStructureImport
                .read(structure, new BlockPos(1, 0, 0))
                .orElseThrow(() -> helper.assertionException("Vanilla structure import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        if (blueprint.xSize() != 3
                || blueprint.ySize() != 2
                || blueprint.zSize() != 1
                || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
                || blueprint.blockCount() != 2
                || blueprint.blockEntities().size() != 0
                || !blueprint.blocks().getFirst().state().is(Blocks.STONE)
                || !blueprint.blocks().getLast().state().is(Blocks.STONE)
                || result.blockEntityNbt() != 1
                || result.airBlocks() != 1
                || result.outOfBoundsBlocks() != 1
                || result.malformedBlocks() != 1
                || result.entities() != 1) {
            helper.fail("Vanilla structure import did not safely filter structure data");
        }

        // Shrinking the size to 1x1x1 leaves the anchor x=1 outside the bounds, so the whole
        // import must be refused rather than clamped.
        structure.put("size", intList(1, 1, 1));
        if (ProjectionVanillaStructureImport.read(structure, new BlockPos(1, 0, 0)).isPresent()) {
            helper.fail("Vanilla structure import accepted an anchor outside the structure bounds");
        }
        helper.succeed();
    }

}
