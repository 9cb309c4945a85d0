/*
 * Covers the blueprint library block's network payloads, file upload and download, the action
 * service, and imports from external formats. Payloads are delivered through
 * NetworkRegistry.deliver for a joined player, and page replies are read back from
 * ProjectionBlueprintLibraryClientState, so one call exercises both the server handler and the
 * stored reply. atLibrary places a library block, opens its menu for a freshly joined player and
 * fills slot 0, and owner finds that player again by matching the open menu. Tests that switch the
 * file policy set it back to OPERATORS_ONLY in finally, and the external-format test restores the
 * 262144-cell limit the same way.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.BlueprintTestFiles.run;
import static com.weldatra.engineering.projection.BlueprintTestFiles.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.client.ProjectionBlueprintLibraryClientState;
import com.weldatra.engineering.menu.ProjectionBlueprintLibraryMenu;
import com.weldatra.engineering.network.ProjectionBlueprintFileDownloadRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintFileUploadRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintLibraryActionRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintLibraryRequestPayload;
import com.weldatra.engineering.network.ProjectionBlueprintLibrarySlotRenameRequestPayload;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryActionService.Action;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import java.nio.file.Files;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The library GUI's payloads, file transfer and action service. */
class BlueprintLibraryJobsTest {
    private static ProjectionBlueprintLibrary library() {
        return ProjectionBlueprintLibrary.get(ModTestHost.server());
    }

    /**
     * Hands the payload straight to its registered handler for player, with no client connection
     * in between.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.deliver(payload, player, false);
    }

    /** A player standing at a library block with its menu open and {@code stack} in the slot. */
    private static ProjectionBlueprintLibraryMenu atLibrary(String name, int z, ItemStack stack) {
        // Each caller passes its own z, so the library blocks at x 4010 do not overlap.
        BlockPos pos = new BlockPos(4010, 61, z);
        ModTestHost.level().setBlock(pos, ModBlocks.PROJECTION_BLUEPRINT_LIBRARY.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = ModTestHost.join(name);
        // The player stands above the block just south of the library, which is where
        // useWithoutItem must open the menu for the cast below to succeed.
        player.setPos(4010.5, 62, z + 1.5);
        ModTestHost.level().getBlockState(pos).useWithoutItem(ModTestHost.level(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        ProjectionBlueprintLibraryMenu menu = (ProjectionBlueprintLibraryMenu) player.containerMenu;
        // Slot 0 is the blueprint slot that blueprintStack reads, and it is used by the rename and
        // download payloads.
        menu.getSlot(0).set(stack);
        return menu;
    }

    /**
     * A null reference gives a blank blueprint item, the kind the download fills.
     */
    private static ItemStack blueprint(ProjectionBlueprintReference reference) {
        ItemStack stack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        if (reference != null) {
            ProjectionBlueprintReference.store(stack, reference);
        }
        return stack;
    }

    /**
     * Finds the one player whose open container is this exact menu. orElseThrow fails the test if
     * no such player is found.
     */
    private static ServerPlayer owner(ProjectionBlueprintLibraryMenu menu) {
        return ModTestHost.server().getPlayerList().getPlayers().stream()
                .filter(player -> player.containerMenu == menu).findFirst().orElseThrow();
    }

    @Test
    void libraryRequestSendsThePlayersPageBack() {
        // reader owns one entry and writer another, both 2 blocks.
        ProjectionBlueprintReference mine = store("page mine", "reader", 2);
        ProjectionBlueprintReference other = store("page other", "writer", 2);
        ServerPlayer reader = ModTestHost.join("reader");

        // An OWNED request searching page with mine's id as detail returns only reader's entry. It
        // is marked as owned and mutable, and the same entry comes back as the detail.
        send(reader, new ProjectionBlueprintLibraryRequestPayload(
                ProjectionBlueprintLibraryPage.View.OWNED, "page", 1, mine.id()));
        ProjectionBlueprintLibraryPage page = ProjectionBlueprintLibraryClientState.current().orElseThrow();
        assertEquals(ProjectionBlueprintLibraryPage.View.OWNED, page.view());
        assertEquals(1, page.entries().size());
        ProjectionBlueprintLibraryView.EntryRow row = page.entries().get(0);
        assertEquals(mine.id(), row.id());
        assertTrue(row.ownedByActor() && row.canMutate());
        assertEquals(mine.id(), page.detail().orElseThrow().id());

        // Asking for page 0 comes back as page 1. The ACTIVE view shows writer's entry, which
        // reader cannot mutate.
        send(reader, new ProjectionBlueprintLibraryRequestPayload(
                ProjectionBlueprintLibraryPage.View.ACTIVE, "page other", 0, ""));
        page = ProjectionBlueprintLibraryClientState.current().orElseThrow();
        assertEquals(1, page.page());
        assertEquals(other.id(), page.entries().get(0).id());
        assertFalse(page.entries().get(0).canMutate());
    }

    @Test
    void uploadWritesHeldBlueprintAndDownloadFillsBlankOneOnlyUnderPolicy() throws Exception {
        ProjectionBlueprintReference entry = store("upload", "uploader", 2);
        ProjectionBlueprintLibraryMenu menu = atLibrary("uploader", 10, blueprint(entry));
        ServerPlayer player = owner(menu);
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(ModTestHost.server());
        // Under OPERATORS_ONLY the uploading player is refused and nothing is written to imports.
        policy.setMode(ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY);
        try {
            send(player, new ProjectionBlueprintFileUploadRequestPayload("upload_refused"));
            assertFalse(Files.exists(BlueprintTestFiles.root().resolve("imports/upload_refused.etgblueprint")));

            // Under IMPORT_EXPORT the held blueprint is written as imports/upload.etgblueprint.
            policy.setMode(ProjectionBlueprintFileAccessPolicy.AccessMode.IMPORT_EXPORT);
            send(player, new ProjectionBlueprintFileUploadRequestPayload("upload"));
            assertTrue(Files.exists(BlueprintTestFiles.root().resolve("imports/upload.etgblueprint")));

            // A blank blueprint goes into slot 0, so the download has an item to fill.
            menu.getSlot(0).set(blueprint(null));
            // The download names the uploaded file and the new entry name, and passes the entry's
            // checksum. It fills the blank item with a reference to a new library entry that
            // carries that checksum.
            send(player, new ProjectionBlueprintFileDownloadRequestPayload(
                    "native", "upload.etgblueprint", "downloaded", entry.checksum(), 2, 0));
            ProjectionBlueprintReference downloaded = ProjectionBlueprintReference.read(menu.blueprintStack()).orElseThrow();
            assertEquals("downloaded", downloaded.name());
            assertEquals(entry.checksum(), downloaded.checksum());
            assertTrue(library().find(downloaded.id()).isPresent());
        } finally {
            policy.setMode(ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY);
        }
    }

    @Test
    void slotRenameChangesOnlyEntriesThePlayerMayMutate() {
        ProjectionBlueprintReference own = store("slot own", "renamer", 2);
        ProjectionBlueprintLibraryMenu menu = atLibrary("renamer", 20, blueprint(own));
        // The surrounding spaces are trimmed, and both the library entry and the slot's item take
        // the new name.
        send(owner(menu), new ProjectionBlueprintLibrarySlotRenameRequestPayload("  slot renamed  "));
        assertEquals("slot renamed", library().find(own.id()).orElseThrow().name());
        assertEquals("slot renamed", ProjectionBlueprintReference.read(menu.blueprintStack()).orElseThrow().name());

        ProjectionBlueprintReference foreign = store("slot foreign", "keeper", 2);
        menu.getSlot(0).set(blueprint(foreign));
        // The same request for an entry owned by keeper leaves the name unchanged.
        send(owner(menu), new ProjectionBlueprintLibrarySlotRenameRequestPayload("hijacked"));
        assertEquals("slot foreign", library().find(foreign.id()).orElseThrow().name());
    }

    @Test
    void actionServiceChecksOperatorOwnerAndFilePolicy() {
        var server = ModTestHost.server();
        ProjectionBlueprintReference entry = store("action", "actor", 2);
        // Every direct call below uses the OPERATORS_ONLY file mode.
        var mode = ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY;

        // execute takes the actor's name, an operator flag and the file mode. A non-operator
        // cannot change the file policy.
        assertFalse(ProjectionBlueprintLibraryActionService.execute(server, library(), "actor", false, mode,
                Action.SET_FILE_POLICY, "", "disabled").success());
        // A player who is not the owner cannot delete the entry.
        assertFalse(ProjectionBlueprintLibraryActionService.execute(server, library(), "stranger", false, mode,
                Action.DELETE, entry.id(), "").success());
        // The owner's rename succeeds and is stored in the library.
        assertTrue(ProjectionBlueprintLibraryActionService.execute(server, library(), "actor", false, mode,
                Action.RENAME, entry.id(), "action renamed").success());
        assertEquals("action renamed", library().find(entry.id()).orElseThrow().name());
        // Without operator rights, the owner's export is refused under OPERATORS_ONLY, and no file
        // appears.
        assertFalse(ProjectionBlueprintLibraryActionService.execute(server, library(), "actor", false, mode,
                Action.EXPORT_FILE, entry.id(), "action_denied").success());
        assertFalse(ProjectionBlueprintFileStore.exists(server, "action_denied"));
        // The operator actor Server can preview an export without writing a file, and can then
        // really export.
        assertTrue(ProjectionBlueprintLibraryActionService.execute(server, library(), "Server", true, mode,
                Action.PREVIEW_EXPORT_FILE, entry.id(), "action_file").success());
        assertFalse(ProjectionBlueprintFileStore.exists(server, "action_file"));
        assertTrue(ProjectionBlueprintLibraryActionService.execute(server, library(), "Server", true, mode,
                Action.EXPORT_FILE, entry.id(), "action_file").success());
        assertTrue(ProjectionBlueprintFileStore.exists(server, "action_file"));
        // Even for an operator, SET_FILE_LIMITS with values 1 2 fails.
        assertFalse(ProjectionBlueprintLibraryActionService.execute(server, library(), "Server", true, mode,
                Action.SET_FILE_LIMITS, "", "1 2").success());

        ServerPlayer actor = ModTestHost.join("actor");
        // A delete sent as a payload by the owner moves the entry into the deleted set rather than
        // erasing it.
        send(actor, new ProjectionBlueprintLibraryActionRequestPayload(Action.DELETE, entry.id(), "",
                ProjectionBlueprintLibraryPage.View.ACTIVE, ProjectionBlueprintLibraryFilter.EMPTY, 1));
        assertTrue(library().find(entry.id()).isEmpty());
        assertTrue(library().findDeleted(entry.id()).isPresent());
    }

    @Test
    void externalFormatsImportAndCountWhatTheySkip() throws Exception {
        // Each external format is written to the blueprint root and imported, and each import's
        // block count is checked.
        BlueprintTestFiles.writeStructure("struct.nbt", 2);
        String inspected = run("inspect_structure struct.nbt");
        assertTrue(inspected.contains("structure_file_inspect[struct.nbt, 2, 3, 1, 1"), inspected);
        // Inspecting with an anchor of 9 0 0 is reported as malformed.
        assertTrue(run("inspect_structure struct.nbt anchor 9 0 0").contains("malformed"));

        String imported = run("import_structure struct.nbt structure");
        assertEquals(2, library().find(BlueprintTestFiles.createdId(imported)).orElseThrow().data().blockCount(), imported);
        assertTrue(run("inspect_external structure struct.nbt").contains("struct.nbt"));
        // An unknown format name creates no entry.
        assertFalse(run("import_external bogus struct.nbt").contains("created"));

        // A version-2 schematic 3 wide, 1 high and 1 long, with BlockData 0, 1, 0 read through the
        // palette stone=0, air=1, gives stone, air, stone. The import therefore holds 2 blocks.
        net.minecraft.nbt.CompoundTag schematic = new net.minecraft.nbt.CompoundTag();
        schematic.putInt("Version", 2);
        schematic.putShort("Width", (short) 3);
        schematic.putShort("Height", (short) 1);
        schematic.putShort("Length", (short) 1);
        net.minecraft.nbt.CompoundTag palette = new net.minecraft.nbt.CompoundTag();
        palette.putInt("minecraft:stone", 0);
        palette.putInt("minecraft:air", 1);
        schematic.put("Palette", palette);
        schematic.putByteArray("BlockData", new byte[] {0, 1, 0});
        net.minecraft.nbt.NbtIo.writeCompressed(schematic, BlueprintTestFiles.root().resolve("schem.schem"));
        String fromSchematic = run("import_schematic schem.schem schematic");
        assertEquals(2, library().find(BlueprintTestFiles.createdId(fromSchematic)).orElseThrow().data().blockCount(), fromSchematic);

        net.minecraft.nbt.CompoundTag region = new net.minecraft.nbt.CompoundTag();
        region.put("Position", xyz(0, 0, 0));
        // The size of -3 on x makes the region extend toward negative x. The import keeps the
        // stone cells at dx 0 and 1 with an anchor offset of 2 on x.
        region.put("Size", xyz(-3, 1, 1));
        net.minecraft.nbt.ListTag states = new net.minecraft.nbt.ListTag();
        for (String name : java.util.List.of("minecraft:air", "minecraft:stone")) {
            net.minecraft.nbt.CompoundTag state = new net.minecraft.nbt.CompoundTag();
            state.putString("Name", name);
            states.add(state);
        }
        region.put("BlockStatePalette", states);
        // Read as 2-bit palette indices from the low bits, 1 | 1 << 2 = 5 gives the indices 1, 1,
        // 0: two stone cells and one air.
        region.putLongArray("BlockStates", new long[] {1 | 1 << 2});
        net.minecraft.nbt.CompoundTag regions = new net.minecraft.nbt.CompoundTag();
        regions.put("region", region);
        net.minecraft.nbt.CompoundTag litematic = new net.minecraft.nbt.CompoundTag();
        litematic.putInt("Version", 6);
        litematic.put("Regions", regions);
        net.minecraft.nbt.NbtIo.writeCompressed(litematic, BlueprintTestFiles.root().resolve("lite.litematic"));
        String fromLitematic = run("import_litematic lite.litematic litematic");
        ProjectionBlueprintData lite = library().find(BlueprintTestFiles.createdId(fromLitematic)).orElseThrow().data();
        assertEquals(java.util.Set.of(0, 1), lite.blocks().stream().map(ProjectionBlueprintData.BlockEntry::dx)
                .collect(java.util.stream.Collectors.toSet()), fromLitematic);
        assertEquals(new BlockPos(2, 0, 0), lite.anchorOffset());

        try {
            // With the blueprint cell limit lowered to 2, importing the same structure creates
            // nothing.
            run("file_blueprint_limit 2");
            String refused = run("import_structure struct.nbt too big");
            assertFalse(refused.contains("created"), refused);
        } finally {
            run("file_blueprint_limit 262144");
        }
    }

    /**
     * Builds the x, y, z int compound used for the region's Position and Size tags.
     */
    private static net.minecraft.nbt.CompoundTag xyz(int x, int y, int z) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("x", x);
        tag.putInt("y", y);
        tag.putInt("z", z);
        return tag;
    }
}
