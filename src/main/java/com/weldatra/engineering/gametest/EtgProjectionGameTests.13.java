package com.weldatra.engineering.gametest;

import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionSpongeSchematicImport;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

public final class EtgProjectionGameTests {

    private static void projectionBlueprintCommandImportsVanillaStructureFile(GameTestHelper helper) {
        CompoundTag structure = new CompoundTag();
        structure.put("size", intList(3, 1, 1));
        ListTag palette = new ListTag();
        palette.add(vanillaPaletteState(Blocks.STONE.defaultBlockState()));
        palette.add(vanillaPaletteState(Blocks.AIR.defaultBlockState()));
        structure.put("palette", palette);
        ListTag blocks = new ListTag();
        // Only this entry carries block entity NBT, which the audit detail must count as
        // block_entity_nbt=1 while the stored blueprint keeps just the block.
        blocks.add(vanillaStructureBlock(0, 0, 0, 0, true));
        // Palette index 1 is air, so of the three in-bounds positions only the two stone blocks
        // count and the entry must end with blockCount 2.
        blocks.add(vanillaStructureBlock(1, 0, 0, 1, false));
        blocks.add(vanillaStructureBlock(2, 0, 0, 0, false));
        // Index 99 lies outside the two-entry palette, so this entry is the one expected to be
        // counted as malformed=1; it reuses position 0,0,0 so it cannot add a block.
        blocks.add(vanillaStructureBlock(0, 0, 0, 99, false));
        structure.put("blocks", blocks);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        structure.put("entities", entities);
        // The path is given without the .nbt extension; the commands are expected to add it, since
        // the audit detail is checked for the full file name.
        String relativePath = "structures/command_vanilla_structure_file";
        try {
            // The world path is shared with every other test on this server, so files and library
            // entries persist between runs and later lookups match entries by name only.
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path file = root.resolve("structures")
                    .resolve("command_vanilla_structure_file.nbt");
            // The same structure is written both under the library root and under imports, because
            // the local and the inspect_external/import_external commands are expected to resolve
            // the same relative path in these two places.
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(structure, file);
            Path importFile = root.resolve("imports").resolve("structures")
                    .resolve("command_vanilla_structure_file.nbt");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(structure, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint vanilla structure command could not write test structure: "
                    + exception.getMessage());
            return;
        }

        // The library is fetched before the commands run, but entries are read only after them, so
        // it must reflect imports made through the dispatcher.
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
            // The operator source is the mock player with all permissions, so owner and import
            // policy checks see the same player for both sources.
            CommandSourceStack operatorSource = playerSource.withPermission(PermissionSet.ALL_PERMISSIONS);
            // The policy is reset to operators_only first so a policy left over from an earlier
            // run cannot let the first player import through.
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // Under operators_only a player import must return 0 and create no "Player Denied
            // Structure" entry.
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath + "\" Player Denied Structure",
                    playerSource);
            // The anchor 1 0 0 is expected to come back unchanged as the entry's anchorOffset.
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_structure \"" + relativePath + "\" anchor 1 0 0",
                    operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external structure \"" + relativePath
                            + "\" anchor 1 0 0", operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath
                            + "\" anchor 1 0 0 Command Vanilla Structure Blueprint", operatorSource);
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external structure \"" + relativePath
                            + "\" anchor 1 0 0 Command External Vanilla Structure Blueprint",
                    operatorSource);
            // From here the player may import, but inspect_structure must still return 0 for the
            // player under import_export.
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy import_export", operatorSource);
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_structure \"" + relativePath + "\"", playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure \"" + relativePath
                            + "\" Player Vanilla Structure Blueprint", playerSource);
            // The policy is restored to operators_only so the saved setting does not leak into
            // other tests that share this world.
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // A .schem path given to import_structure must be rejected with 0 rather than
            // throwing, otherwise the catch below fails the test.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_structure bad.schem Bad Structure", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint vanilla structure command failed: " + exception.getMessage());
            return;
        }

        // Every command result is checked at once; a failure here still goes on to the entry
        // checks, which then report the more specific problem.
        if (resetStartPolicyResult != 1 || playerImportDeniedResult != 0 || inspectResult != 1
                || inspectExternalResult != 1 || importResult != 1 || importExternalResult != 1
                || setImportExportPolicyResult != 1 || playerInspectDeniedResult != 0
                || playerImportAllowedResult != 1 || resetEndPolicyResult != 1 || invalidPathResult != 0) {
            helper.fail("Projection Blueprint vanilla structure command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Vanilla structure command did not create an entry"));
        // The last history event is the one the import appended; revision 1 shows the entry was
        // newly created and not a later revision.
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // A fresh import must default to OWNER_ONLY export, and the audit detail must record the
        // source file and the counts of dropped block entity NBT, entities and malformed entries.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1 || importedEntry.data().blockCount() != 2
                || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !lastEvent.action().equals("imported_structure")
                || !lastEvent.detail().contains("structures/command_vanilla_structure_file.nbt")
                || !lastEvent.detail().contains("block_entity_nbt=1")
                || !lastEvent.detail().contains("entities=1")
                || !lastEvent.detail().contains("malformed=1")) {
            helper.fail("Vanilla structure command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "External vanilla structure command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
                || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !externalImportedEntry.history().getLast().action().equals("imported_structure")) {
            helper.fail("Unified external vanilla structure import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Player Vanilla Structure Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Player vanilla structure import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
                || !playerImportedEntry.history().getLast().action().equals("imported_structure")) {
            helper.fail("Player vanilla structure import did not follow the saved import policy");
        }
        helper.succeed();
    }

    /**
     * Calls the reader directly, with no commands or files, to check how filtering counts each
     * kind of dropped data.
     */
    private static void projectionBlueprintImportsSpongeSchematicSafely(GameTestHelper helper) {
        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", 2);
        schematic.putShort("Width", (short) 4);
        schematic.putShort("Height", (short) 1);
        schematic.putShort("Length", (short) 1);
        // Offset -1 0 0 is expected to become anchorOffset 1 0 0, so the anchor is the negated
        // schematic offset.
        schematic.putIntArray("Offset", new int[]{-1, 0, 0});
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:stone", 0);
        palette.putInt("minecraft:air", 1);
        schematic.put("Palette", palette);
        // Four cells with varint palette ids: stone, air, stone and 99. Id 99 is not in the
        // palette, so the expected result is 2 blocks, 1 air and 1 malformed, with no palette
        // errors.
        schematic.putByteArray("BlockData", varIntBytes(0, 1, 0, 99));
        ListTag blockEntities = new ListTag();
        blockEntities.add(new CompoundTag());
        schematic.put("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        schematic.put("Entities", entities);

        ProjectionSpongeSchematicImport.Result result = ProjectionSpongeSchematicImport.read(
                        schematic,
                        helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK))
                .orElseThrow(() -> helper.assertionException("Sponge schematic import was rejected"));
        ProjectionBlueprintData blueprint = result.blueprint();
        // Width 4 stays the x size even though the last cell is malformed, because the bounds come
        // from the header and not from the blocks that were kept.
        if (result.version() != 2 || blueprint.xSize() != 4 || blueprint.ySize() != 1
                || blueprint.zSize() != 1 || !blueprint.anchorOffset().equals(new BlockPos(1, 0, 0))
                || blueprint.blockCount() != 2 || result.blockEntities() != 1
                || result.entities() != 1 || result.airBlocks() != 1
                || result.malformedBlocks() != 1 || result.paletteErrors() != 0
                || result.unsupportedBlocks() != 0) {
            helper.fail("Sponge schematic import did not safely filter schematic data");
        }

        // Version 3 nests the palette and data under "Blocks" and its block array is named "Data",
        // and the reader must follow that layout.
        CompoundTag spongeV3 = new CompoundTag();
        spongeV3.putInt("Version", 3);
        spongeV3.putShort("Width", (short) 1);
        spongeV3.putShort("Height", (short) 1);
        spongeV3.putShort("Length", (short) 1);
        CompoundTag blocks = new CompoundTag();
        // The version 2 palette tag is reused here; palette id 0 is stone, so this schematic has
        // one block.
        blocks.put("Palette", palette);
        blocks.putByteArray("Data", varIntBytes(0));
        spongeV3.put("Blocks", blocks);
        ProjectionSpongeSchematicImport.Result v3Result = ProjectionSpongeSchematicImport.read(
                        spongeV3,
                        helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK),
                        BlockPos.ZERO)
                .orElseThrow(() -> helper.assertionException("Sponge v3 schematic import was rejected"));
        if (v3Result.version() != 3 || v3Result.blueprint().blockCount() != 1) {
            helper.fail("Sponge v3 schematic import did not read nested block data");
        }

        // With width 4 the valid x range is 0 to 3, so an explicit anchor at x 4 must make read
        // return empty.
        if (ProjectionSpongeSchematicImport.read(
                schematic,
                helper.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK),
                new BlockPos(4, 0, 0)).isPresent()) {
            helper.fail("Sponge schematic import accepted an anchor outside the schematic bounds");
        }
        helper.succeed();
    }

    /**
     * Same command flow as the structure test but for Sponge .schem files; the Offset supplies the
     * anchor, so the commands pass no anchor argument.
     */
    private static void projectionBlueprintCommandImportsSpongeSchematicFile(GameTestHelper helper) {
        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", 2);
        schematic.putShort("Width", (short) 3);
        schematic.putShort("Height", (short) 1);
        schematic.putShort("Length", (short) 1);
        schematic.putIntArray("Offset", new int[]{-1, 0, 0});
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:stone", 0);
        palette.putInt("minecraft:air", 1);
        schematic.put("Palette", palette);
        // Three cells stone, air, stone, with no bad id, so the stored entry keeps 2 blocks and
        // the audit detail has no malformed count to check.
        schematic.putByteArray("BlockData", varIntBytes(0, 1, 0));
        ListTag blockEntities = new ListTag();
        blockEntities.add(new CompoundTag());
        schematic.put("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        entities.add(new CompoundTag());
        schematic.put("Entities", entities);
        String relativePath = "schematics/command_sponge_schematic_file";
        try {
            Path root = helper.getLevel().getServer().getWorldPath(new LevelResource("etg_projection_blueprints"));
            Path file = root.resolve("schematics")
                    .resolve("command_sponge_schematic_file.schem");
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(schematic, file);
            Path importFile = root.resolve("imports").resolve("schematics")
                    .resolve("command_sponge_schematic_file.schem");
            Files.createDirectories(importFile.getParent());
            NbtIo.writeCompressed(schematic, importFile);
        } catch (IOException exception) {
            helper.fail("Projection Blueprint Sponge schematic command could not write test schematic: "
                    + exception.getMessage());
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
            resetStartPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            playerImportDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath + "\" Player Denied Schematic",
                    playerSource);
            inspectResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_schematic \"" + relativePath + "\"",
                    operatorSource);
            inspectExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_external schematic \"" + relativePath + "\"",
                    operatorSource);
            importResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath
                            + "\" Command Sponge Schematic Blueprint", operatorSource);
            importExternalResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_external schematic \"" + relativePath
                            + "\" Command External Sponge Schematic Blueprint", operatorSource);
            setImportExportPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy import_export", operatorSource);
            // Inspecting stays limited to operators even when the import_export policy lets
            // players import.
            playerInspectDeniedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint inspect_schematic \"" + relativePath + "\"",
                    playerSource);
            playerImportAllowedResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic \"" + relativePath
                            + "\" Player Sponge Schematic Blueprint", playerSource);
            resetEndPolicyResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint file_policy operators_only", operatorSource);
            // A .nbt path given to import_schematic must return 0, the mirror of the bad.schem
            // check in the structure test.
            invalidPathResult = helper.getLevel().getServer().getCommands().getDispatcher().execute(
                    "etg projection_blueprint import_schematic bad.nbt Bad Schematic", operatorSource);
        } catch (Exception exception) {
            helper.fail("Projection Blueprint Sponge schematic command failed: "
                    + exception.getMessage());
            return;
        }

        if (resetStartPolicyResult != 1 || playerImportDeniedResult != 0 || inspectResult != 1
                || inspectExternalResult != 1 || importResult != 1 || importExternalResult != 1
                || setImportExportPolicyResult != 1 || playerInspectDeniedResult != 0
                || playerImportAllowedResult != 1 || resetEndPolicyResult != 1
                || invalidPathResult != 0) {
            helper.fail("Projection Blueprint Sponge schematic command returned unexpected results");
        }
        ProjectionBlueprintLibrary.Entry importedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Sponge schematic command did not create an entry"));
        ProjectionBlueprintLibrary.HistoryEvent lastEvent = importedEntry.history().getLast();
        // The audit detail for schematics uses the key block_entities, not block_entity_nbt as in
        // the structure audit.
        if (importedEntry.exportPolicy() != ProjectionBlueprintLibrary.ExportPolicy.OWNER_ONLY
                || importedEntry.revision() != 1 || importedEntry.data().blockCount() != 2
                || !importedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !lastEvent.action().equals("imported_schematic")
                || !lastEvent.detail().contains("schematics/command_sponge_schematic_file.schem")
                || !lastEvent.detail().contains("block_entities=1")
                || !lastEvent.detail().contains("entities=1")) {
            helper.fail("Sponge schematic command did not import safe local blueprint data with audit detail");
        }
        ProjectionBlueprintLibrary.Entry externalImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Command External Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "External Sponge schematic command did not create an entry"));
        if (externalImportedEntry.data().blockCount() != 2
                || !externalImportedEntry.data().anchorOffset().equals(new BlockPos(1, 0, 0))
                || !externalImportedEntry.history().getLast().action().equals("imported_schematic")) {
            helper.fail("Unified external Sponge schematic import did not create matching safe data");
        }
        ProjectionBlueprintLibrary.Entry playerImportedEntry = library.entries().stream()
                .filter(candidate -> candidate.name().equals("Player Sponge Schematic Blueprint"))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Player Sponge schematic import did not create an entry"));
        if (playerImportedEntry.data().blockCount() != 2
                || !playerImportedEntry.history().getLast().action().equals("imported_schematic")) {
            helper.fail("Player Sponge schematic import did not follow the saved import policy");
        }
        helper.succeed();
    }

}
