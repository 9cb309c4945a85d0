/*
 * Exercises blueprint rules against the running test server. An export package is written to NBT
 * and read back, then copies with one key altered must read as empty. The file-size tests lower
 * the limits with the projection_blueprint command, restore them in a finally block, and check
 * that a refused file adds no library entry. Path tests call the file store directly. The adapter
 * test builds blocks in the shared level and carries one block entity's data to another position.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.BlueprintTestFiles.root;
import static com.weldatra.engineering.projection.BlueprintTestFiles.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.block.entity.ProjectionAnchorBlockEntity;
import com.weldatra.engineering.registry.ModBlocks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Blueprint rules: package codec, size limits, file paths and block-entity adapters. */
class BlueprintRulesJobsTest {
    @Test
    void exportPackageRoundTripsAndRefusesForeignOrNewerFormats() {
        // A 2×1×1 plan: two stone blocks from row(2), one anchor block entity at (1,0,0) carrying
        // a label, and the clicked-block placement mode.
        ProjectionBlueprintData data = new ProjectionBlueprintData(2, 1, 1, new BlockPos(1, 0, 0),
                BlueprintTestFiles.row(2).blocks(),
                List.of(new ProjectionBlockEntityData(1, 0, 0, "etg_engineering:projection_anchor", Map.of("label", "gate"))),
                ProjectionBlueprintData.PlacementAnchorMode.CLICKED_BLOCK);
        // The checksum is computed from the same data, so the package is consistent before any key
        // is tampered with.
        ProjectionBlueprintExportPackage exported = new ProjectionBlueprintExportPackage(
                ProjectionBlueprintExportPackage.FORMAT_VERSION, "src", "package", "author", 3, ProjectionBlueprintReference.checksum(data),
                "exporter", ProjectionBlueprintLibrary.ExportPolicy.PUBLIC, data,
                List.of(new ProjectionBlueprintLibrary.HistoryEvent(1, "created", "author", "package")));

        CompoundTag tag = exported.write();
        // Equality after write and read shows that every constructor field, history included,
        // survives the NBT form.
        assertEquals(exported, ProjectionBlueprintExportPackage.read(tag).orElseThrow());

        // Each case below alters one key of a fresh copy, so a refusal can only come from that
        // key.
        CompoundTag newer = tag.copy();
        // A format version of 2 counts as newer than this reader, and the package is refused.
        newer.putInt("FormatVersion", 2);
        assertTrue(ProjectionBlueprintExportPackage.read(newer).isEmpty());
        CompoundTag foreign = tag.copy();
        foreign.putString("Format", "something_else");
        assertTrue(ProjectionBlueprintExportPackage.read(foreign).isEmpty());
        // A package without its Plan tag reads as empty rather than throwing.
        CompoundTag noPlan = tag.copy();
        noPlan.remove("Plan");
        assertTrue(ProjectionBlueprintExportPackage.read(noPlan).isEmpty());
        CompoundTag tampered = tag.copy();
        // A checksum that no longer matches the plan makes the package unreadable.
        tampered.putString("SourceChecksum", "00000000");
        assertTrue(ProjectionBlueprintExportPackage.read(tampered).isEmpty());
    }

    @Test
    void filesOverTheCompressedOrDecompressedLimitAreRefused() throws Exception {
        Files.createDirectories(root());
        // The seeded Random makes the content repeatable, and the bytes are written raw, so both
        // files are 70,000 bytes on disk, over the 65536-byte limit set below.
        byte[] noise = new byte[70_000];
        new Random(4).nextBytes(noise);
        Files.write(root().resolve("big.etgblueprint"), noise);
        Files.write(root().resolve("big.nbt"), noise);
        // A 300,000-byte zero array compresses to a small file but inflates past the 262144-byte
        // decompressed limit.
        CompoundTag bomb = new CompoundTag();
        bomb.putByteArray("Padding", new byte[300_000]);
        NbtIo.writeCompressed(bomb, root().resolve("bomb.etgblueprint"));
        // The entry count before the imports, to prove that the refused bomb adds nothing.
        int entries = ProjectionBlueprintLibrary.get(ModTestHost.server()).entries().size();
        try {
            // The first number is the file limit quoted in the refusal messages. The second must
            // stay below the bomb's 300,000 inflated bytes.
            run("file_limits 65536 262144");
            assertTrue(run("import big").contains("larger than the allowed 65536 bytes"));
            assertTrue(run("inspect_structure big.nbt").contains("larger than the allowed 65536 bytes"));
            // No wording is required for the bomb's refusal. It only must not report a creation,
            // and the library size must not change.
            String bombed = run("import bomb");
            assertFalse(bombed.contains("created"), bombed);
            assertEquals(entries, ProjectionBlueprintLibrary.get(ModTestHost.server()).entries().size());
        } finally {
            // This runs even when an assertion fails, so later tests get the larger limits back.
            run("file_limits 8388608 33554432");
        }
    }

    @Test
    void filePathsStayInsideTheBlueprintFolder() {
        Path base = root();
        // A backslash is read as a folder separator, and the .etgblueprint extension is added.
        assertEquals("plans/plan.etgblueprint", ProjectionBlueprintFileStore.resolve(base, "plans\\plan").relativePath());
        // Parent steps, absolute paths, other extensions, reserved device names in either case or
        // with the extension, a bare extension and a blank name are each refused.
        for (String bad : List.of("../plan", "a/../../plan", "/plan", "plan.txt", "con", "Aux.etgblueprint", ".etgblueprint", " ")) {
            assertThrows(IllegalArgumentException.class, () -> ProjectionBlueprintFileStore.resolve(base, bad), bad);
        }
        // A bare name and the same name under imports/ resolve to the same external file.
        assertEquals(
                ProjectionBlueprintFileStore.resolveExternal(base, "plan.nbt", ".nbt", "structure").file(),
                ProjectionBlueprintFileStore.resolveExternal(base, "imports/plan.nbt", ".nbt", "structure").file());
    }

    @Test
    void adaptersCarryAnchorLabelsAndResetMachineState() {
        // The source and the prism lie inside the captured volume. The target anchor, four blocks
        // east, lies outside it, so applying there shows data moving to a new place.
        ServerLevel level = ModTestHost.level();
        BlockPos source = new BlockPos(4020, 61, 30);
        BlockPos target = new BlockPos(4024, 61, 30);
        BlockPos prism = new BlockPos(4021, 61, 30);
        level.setBlock(source, ModBlocks.PROJECTION_ANCHOR.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(target, ModBlocks.PROJECTION_ANCHOR.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(prism, ModBlocks.COLLECTOR_PRISM.get().defaultBlockState(), Block.UPDATE_ALL);
        // Stone above the source has no block entity; it is used for the empty capture at the end.
        level.setBlock(source.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        ((ProjectionAnchorBlockEntity) level.getBlockEntity(source)).setLabel("carried");
        ProjectionBlockEntityAdapters adapters = ProjectionBlockEntityAdapterRegistry.adapters();
        // The volume runs from the source to the block above the prism, so its minimum corner is
        // the source and offsets are measured from it.
        ProjectionVolume volume = ProjectionVolume.between(source, prism.above());

        ProjectionBlockEntityData anchor = adapters.captureSafeData(level, volume, source,
                level.getBlockState(source), level.getBlockEntity(source)).orElseThrow();
        assertEquals("etg_engineering:projection_anchor", anchor.adapterId());
        // Encoding and parsing with the codec mirrors storage, so the applied data is what a saved
        // blueprint would hold.
        ProjectionBlockEntityData stored = ProjectionBlockEntityData.CODEC.parse(NbtOps.INSTANCE,
                ProjectionBlockEntityData.CODEC.encodeStart(NbtOps.INSTANCE, anchor).getOrThrow()).getOrThrow();
        assertTrue(adapters.applyAfterPlacement(level, target, level.getBlockState(target), stored));
        assertEquals("carried", ((ProjectionAnchorBlockEntity) level.getBlockEntity(target)).label());

        ProjectionBlockEntityData reset = adapters.captureSafeData(level, volume, prism,
                level.getBlockState(prism), level.getBlockEntity(prism)).orElseThrow();
        // The prism carries no state; its data only records the reset policy.
        assertEquals(Map.of("policy", "reset_only"), reset.safeData());
        // The offset (1,0,0) is the prism at x 4021 minus the volume corner at x 4020.
        assertEquals(new BlockPos(1, 0, 0), reset.offset());
        assertFalse(adapters.warnings(reset).isEmpty());
        // Reset-only data comes with a warning, and applying it returns false, here against the
        // anchor target.
        assertFalse(adapters.applyAfterPlacement(level, target, level.getBlockState(target), reset));

        // With a null block entity, nothing is captured.
        assertTrue(adapters.captureSafeData(level, volume, source.above(), level.getBlockState(source.above()), null).isEmpty());
    }
}
