package com.weldatra.engineering.gametest;

import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryView;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionLitematicImport;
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

/**
 * Game tests for Projection Blueprint import, listing, deletion and ownership. The file policy is
 * saved server-wide, so tests that change it reset it to operators_only before and after.
 */
public final class EtgProjectionGameTests {
    private static final BlockPos SOURCE_POS = new BlockPos(5, 1, 1);

    /**
     * Imports a hand-built two-region litematic and checks how it is flattened. Each filtered or
     * rejected kind of data has its own counter.
     */
    private static void projectionBlueprintImportsLitematicSafely(GameTestHelper helper) {
        CompoundTag litematic = new CompoundTag();
        // Version 6, sub-version 1 and data version 4325 must come back unchanged in the result.
        // Version and sub-version also show up later as "version=6.1" in the audit detail.
        litematic.putInt("Version", 6);
        litematic.putInt("SubVersion", 1);
        litematic.putInt("MinecraftDataVersion", 4325);
        CompoundTag regions = new CompoundTag();

        // Region at x=-1 with size 4 covers x=-1..2. The negative region covers the same span from
        // the other end, so the flattened x range stays -1..2, xSize is 4, and the anchor becomes
        // (1,0,0).
        CompoundTag mainRegion = litematicRegion(-1, 0, 0, 4, 1, 1);
        ListTag mainPalette = new ListTag();
        mainPalette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        // Palette index 0 is stone and index 1 is air. Any index at 2 or above has no palette
        // entry.
        mainPalette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        mainRegion.put("BlockStatePalette", mainPalette);
        // Cells 0,1,0,3: two stone, one air, and one index outside the two-entry palette. The
        // result counts that cell as malformed and leaves paletteErrors at 0.
        mainRegion.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1, 0, 3));
        ListTag tileEntities = new ListTag();
        // One empty entry in each list is enough, because the importer only counts these and never
        // turns them into blueprint blocks.
        tileEntities.add(new CompoundTag());
        mainRegion.put("TileEntities", tileEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        mainRegion.put("Entities", entities);
        ListTag pendingBlockTicks = new ListTag();
        pendingBlockTicks.add(new CompoundTag());
        mainRegion.put("PendingBlockTicks", pendingBlockTicks);
        ListTag pendingFluidTicks = new ListTag();
        pendingFluidTicks.add(new CompoundTag());
        mainRegion.put("PendingFluidTicks", pendingFluidTicks);
        regions.put("main", mainRegion);

        // A negative size must be handled like a positive one counted from the other end.
        // Otherwise this region would not overlap the main one.
        CompoundTag negativeRegion = litematicRegion(2, 0, 0, -2, 1, 1);
        ListTag negativePalette = new ListTag();
        negativePalette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        negativePalette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        negativeRegion.put("BlockStatePalette", negativePalette);
        // Cells 0,1: one stone and one air. The stone lands on a cell the main region already
        // filled, which gives overlappingBlocks=1.
        negativeRegion.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1));
        regions.put("negative", negativeRegion);
        litematic.put("Regions", regions);

        ProjectionLitematicImport.Result result = ProjectionLitematicImport.read(litematic)
            .orElseThrow(() -> helper.assertionException("Litematic import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        // Worked totals: stone cells 2+1=3 minus 1 overlap gives blockCount 2. Air is 1+1=2 and
        // malformed is 1.
        if (result.version() != 6
            || result.subVersion() != 1
            || result.minecraftDataVersion() != 4325
            || result.regions() != 2
            || blueprint.xSize() != 4
            || blueprint.ySize() != 1
            || blueprint.zSize() != 1
            || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
            || blueprint.blockCount() != 2
            || result.blockEntities() != 1
            || result.entities() != 1
            || result.pendingBlockTicks() != 1
            || result.pendingFluidTicks() != 1
            || result.airBlocks() != 2
            || result.malformedBlocks() != 1
            || result.overlappingBlocks() != 1
            || result.paletteErrors() != 0
            || result.unsupportedBlocks() != 0) {
            helper.fail("Litematic import did not safely flatten and filter schematic data");
        }

        // The display name drops the folder and the ".litematic" extension. Item totals come from
        // the 2 stone blocks: 2 items, 1 distinct material.
        ProjectionBlueprintLibraryView.ExternalPreviewRow previewRow =
            ProjectionBlueprintLibraryView.litematicPreview("folder/sample.litematic", result, true);
        if (!previewRow.formatId().equals("litematic")
            || !previewRow.displayName().equals("sample")
            || previewRow.blockCount() != 2
            || previewRow.totalItemCount() != 2
            || previewRow.distinctMaterialCount() != 1
            || previewRow.omittedBlockEntities() != 1
            || previewRow.overlappingBlocks() != 1
            || !previewRow.canImport()) {
            helper.fail("Litematic preview row did not expose UI-ready import details");
        }
        // Valid anchors run from x=0 to xSize-1=3, so x=4 is out of bounds and the read must
        // return empty.
        if (ProjectionLitematicImport.read(litematic, new BlockPos(4, 0, 0)).isPresent()) {
            helper.fail("Litematic import accepted an anchor outside the flattened schematic bounds");
        }

        helper.succeed();
    }

    /**
     * Runs the litematic commands through the real dispatcher and checks which sources the file
     * policy allows. Each execute returns 1 on success and 0 when refused.
     */
    private static void projectionBlueprintCommandImportsLitematicFile(GameTestHelper helper) {
        CompoundTag litematic = new CompoundTag();
        litematic.putInt("Version", 6);
        litematic.putInt("SubVersion", 1);
        litematic.putInt("MinecraftDataVersion", 4325);
        CompoundTag regions = new CompoundTag();
        CompoundTag region = litematicRegion(-1, 0, 0, 3, 1, 1);
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        region.put("BlockStatePalette", palette);
        region.putLongArray("BlockStates", packedLitematicBlockStates(2, 0, 1, 0));
        ListTag tileEntities = new ListTag();
        tileEntities.add(new CompoundTag());
        region.put("TileEntities", tileEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        region.put("Entities", entities);
        regions.put("main", region);
        litematic.put("Regions", regions);

        // The relative path has no extension. The audit detail later shows the ".litematic" name,
        // so the command adds the extension itself.
        String relativePath = "litematics/command_litematic_file";
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            // The same file is written both under "litematics" and under "imports/litematics".
            // This lets the import_litematic and external commands resolve the one relative path.
            Path file = root.resolve("litematics").resolve("command_litematic_file.litematic");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(litematic, file);
            Path importFile = root.resolve("imports").resolve("litematics").resolve("command_litematic_file.litematic");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(litematic, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint Litematic command could not write test litematic: " + exception.getMessage());
            return;
        }
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerImportDeniedResult;
        int inspectResult;
        int inspectExternalResult;
        int importResult;
        int importExternalResult;
        int setImportExportPolicyResult;
        int playerInspectDeniedResult;
        int playerImportAllowedResult;
        int resetEndPolicyResult;
        int invalidPathResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // The policy is set first so a value saved by an earlier test cannot change the
            // outcome.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // Under operators_only a plain player's import must return 0.
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \""
                        + relativePath
                        + "\" Player Denied Litematic",
                    playerSource
                );
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_litematic \"" + relativePath + "\"", operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_external litematic \"" + relativePath + "\"", operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \"" + relativePath + "\" Command Litematic Blueprint",
                    operatorSource
                );
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_external litematic \""
                        + relativePath
                        + "\" Command External Litematic Blueprint",
                    operatorSource
                );
            // import_export lets players import but still keeps inspect_litematic at 0 for them,
            // as the checks below require.
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy import_export", operatorSource);
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint inspect_litematic \"" + relativePath + "\"", playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint import_litematic \"" + relativePath + "\" Player Litematic Blueprint",
                    playerSource
                );
            // The policy goes back to operators_only so later tests start from the default.
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            // A path with a ".schem" name is refused by the litematic import and returns 0.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint import_litematic bad.schem Bad Litematic", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint Litematic command failed: " + exception.getMessage());
            return;
        }
        if (resetStartPolicyResult != 1
            || playerImportDeniedResult != 0
            || inspectResult != 1
            || inspectExternalResult != 1
            || importResult != 1
            || importExternalResult != 1
            || setImportExportPolicyResult != 1
            || playerInspectDeniedResult != 0
            || playerImportAllowedResult != 1
            || resetEndPolicyResult != 1
            || invalidPathResult != 0) {
            helper.fail("Projection Blueprint Litematic command returned unexpected results");
        }

        // Entries are looked up by name because the library is shared and may already hold entries
        // from other tests.
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Command Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("Litematic command did not create an entry"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // New imports are expected to start at revision 1 with owner-only export. The last history
        // event must record the source path, the omitted block entities and entities, and the
        // format version.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
            || importedEntry.revision() != 1
            || importedEntry.data().blockCount() != 2
            || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
            || !lastEvent.action().equals("imported_litematic")
            || !lastEvent.detail().contains("litematics/command_litematic_file.litematic")
            || !lastEvent.detail().contains("block_entities=1")
            || !lastEvent.detail().contains("entities=1")
            || !lastEvent.detail().contains("version=6.1")) {
            helper.fail("Litematic command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Command External Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("External Litematic command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
            || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
            || !externalImportedEntry.history().getLast().action().equals("imported_litematic")) {
            helper.fail("Unified external Litematic import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
            .filter(candidate -> candidate.name().equals("Player Litematic Blueprint"))
            .findFirst()
            .orElseThrow(() -> helper.assertionException("Player Litematic import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
            || !playerImportedEntry.history().getLast().action().equals("imported_litematic")) {
            helper.fail("Player Litematic import did not follow the saved import policy");
        }

        helper.succeed();
    }

    /**
     * Lists external files. Files with the blueprint, structure, schematic and litematic
     * extensions, plus an ignored .txt, are written first.
     */
    private static void projectionBlueprintCommandListsExternalFiles(GameTestHelper helper) {
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path external = root.resolve("imports").resolve("external_list_command");
            Files.createDirectories(external);
            // The contents are placeholders, because listing is only expected to look at file
            // names and extensions.
            Files.writeString(external.resolve("native.etgblueprint"), "native");
            Files.writeString(external.resolve("structure.nbt"), "structure");
            Files.writeString(external.resolve("schematic.schem"), "schematic");
            Files.writeString(external.resolve("litematic.litematic"), "litematic");
            Files.writeString(external.resolve("ignored.txt"), "ignored");
        } catch (IOException exception) {
            helper.fail("Projection Blueprint external file list command could not write test files: " + exception.getMessage());
            return;
        }
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int resetStartPolicyResult;
        int playerListDeniedResult;
        int operatorListResult;
        int operatorPagedListResult;
        int setImportExportPolicyResult;
        int playerImportExportListDeniedResult;
        int resetEndPolicyResult;
        try {
            CommandSourceStack playerSource = player.createCommandSourceStackForNameResolution(helper.getLevel());
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
            playerListDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", playerSource);
            operatorListResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", operatorSource);
            // The page argument 1 must also succeed. The dispatcher result for a listing is
            // checked only as positive, not as an exact count.
            operatorPagedListResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external 1", operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy import_export", operatorSource);
            // Even under import_export, listing external files stays operator-only for plain
            // players.
            playerImportExportListDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint files_external", playerSource);
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute("etg projection_blueprint file_policy operators_only", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint external file list command failed: " + exception.getMessage());
            return;
        }
        if (resetStartPolicyResult != 1
            || playerListDeniedResult != 0
            || operatorListResult <= 0
            || operatorPagedListResult <= 0
            || setImportExportPolicyResult != 1
            || playerImportExportListDeniedResult != 0
            || resetEndPolicyResult != 1) {
            helper.fail("Projection Blueprint external file list command returned unexpected results");
        }

        helper.succeed();
    }

    /**
     * Deleting a held blueprint removes the live entry, keeps a tombstone with history, and leaves
     * the item's reference unchanged.
     */
    private static void projectionBlueprintCommandDeletesReference(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
            )
            .blueprint()
            .orElseThrow(() -> helper.assertionException("Command delete blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The player is recorded as owner, so delete_held is allowed without operator permission.
        ProjectionBlueprintReference reference = library.store(blueprint, "Delete Command Blueprint", player.getScoreboardName());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint delete_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint delete command failed: " + exception.getMessage());
            return;
        }
        if (result != 1) {
            helper.fail("Projection Blueprint delete command did not report success");
        }
        if (library.find(reference.id()).isPresent()) {
            helper.fail("Projection Blueprint delete command did not remove the library entry");
        }

        // The held item keeps its reference, which now points at a missing entry.
        ProjectionBlueprintReference heldReference = ProjectionBlueprintReference.read(blueprintStack)
            .orElseThrow(() -> helper.assertionException("Projection Blueprint delete command removed the held reference"));
        if (!heldReference.equals(reference)) {
            helper.fail("Projection Blueprint delete command mutated the held reference instead of leaving a missing pointer");
        }
        // The unchanged reference must now resolve to MISSING rather than to a different entry.
        if (library.resolve(heldReference).status() != ProjectionBlueprintLibrary.LookupStatus.MISSING) {
            helper.fail("Projection Blueprint delete command did not leave the held reference in the missing state");
        }
        ProjectionBlueprintLibrary.DeletedEntry deletedEntry = library.findDeleted(reference.id())
            .orElseThrow(() -> helper.assertionException("Projection Blueprint delete command did not keep a tombstone"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = deletedEntry.history().getLast();
        // The delete event must name who deleted it. A blank actor fails the test.
        if (!lastEvent.action().equals("deleted") || lastEvent.actor().isBlank()) {
            helper.fail("Projection Blueprint delete command did not record a delete audit event");
        }

        int inspectResult;
        try {
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint inspect_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint deleted-reference inspect command failed: " + exception.getMessage());
            return;
        }
        // inspect_held still returns 1 for a deleted entry, because it reads the tombstone.
        if (inspectResult != 1) {
            helper.fail("Projection Blueprint inspect command did not expose the retained deleted-entry tombstone");
        }

        int historyResult;
        try {
            historyResult = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint history_held",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint delete tombstone history command failed: " + exception.getMessage());
            return;
        }
        // The result 2 is expected to match the two history events: the original store and the
        // delete.
        if (historyResult != 2) {
            helper.fail("Projection Blueprint history command did not expose deleted-entry history");
        }

        helper.succeed();
    }

    /**
     * A player who is not the owner must not be able to rename the held blueprint.
     */
    private static void projectionBlueprintCommandRejectsForeignMutation(GameTestHelper helper) {
        helper.setBlock(SOURCE_POS, Blocks.STONE);
        ProjectionBlueprintData blueprint = ProjectionCaptureService.capture(
                helper.getLevel(),
                ProjectionVolume.between(helper.absolutePos(SOURCE_POS), helper.absolutePos(SOURCE_POS))
            )
            .blueprint()
            .orElseThrow(() -> helper.assertionException("Command foreign mutation blueprint was not captured"));
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(helper.getLevel().getServer());
        // The owner name differs from the mock player's name, which makes the player a non-owner.
        ProjectionBlueprintReference reference = library.store(blueprint, "Owned Command Blueprint", "not_the_command_player");
        ItemStack blueprintStack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(blueprintStack, reference);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, blueprintStack);
        int result;
        try {
            result = helper.getLevel().getServer().getCommands().getDispatcher()
                .execute(
                    "etg projection_blueprint rename_held Unauthorized Rename",
                    player.createCommandSourceStackForNameResolution(helper.getLevel())
                );
        } catch (Exception exception) {
            helper.fail("Projection Blueprint foreign mutation command failed unexpectedly: " + exception.getMessage());
            return;
        }
        // A refused mutation returns 0 rather than throwing. An exception here counts as a
        // failure.
        if (result != 0) {
            helper.fail("Projection Blueprint command allowed a non-owner library mutation");
        }
        ProjectionBlueprintLibrary.Entry entry = library.find(reference.id())
            .orElseThrow(() -> helper.assertionException("Projection Blueprint foreign mutation removed the entry"));
        // A history size of 1 means only the store event is present, so the refused rename left no
        // audit trail.
        if (!entry.name().equals("Owned Command Blueprint") || entry.history().size() != 1) {
            helper.fail("Projection Blueprint foreign mutation changed the library entry");
        }

        helper.succeed();
    }
}
