/*
 * Drives the projection_blueprint commands against the server-wide blueprint library, file access
 * policy and file store, then checks both the reply text and the library state. run issues a
 * command with no player behind it, as the no_player answer to inspect_held shows, and runAs
 * issues it for a given player. Entries come from store(name, owner, blockCount), and most checks
 * look for a message key with its bracketed arguments in the reply. Tests that change the shared
 * file policy, size limits or retention write the usual values back in a finally block, so later
 * tests start from them.
 */
package com.weldatra.engineering.projection;

import static com.weldatra.engineering.projection.BlueprintTestFiles.run;
import static com.weldatra.engineering.projection.BlueprintTestFiles.runAs;
import static com.weldatra.engineering.projection.BlueprintTestFiles.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.registry.ModBlocks;
import com.weldatra.engineering.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The /etg projection_blueprint commands. */
class BlueprintCommandJobsTest {
    /**
     * Looks the library up on the running test server on every call.
     */
    private static ProjectionBlueprintLibrary library() {
        return ProjectionBlueprintLibrary.get(ModTestHost.server());
    }

    /**
     * Joins a player and puts a blueprint item carrying reference in the main hand, where the
     * _held commands read it.
     */
    private static ServerPlayer holding(String name, ProjectionBlueprintReference reference) {
        ServerPlayer player = ModTestHost.join(name);
        ItemStack stack = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        ProjectionBlueprintReference.store(stack, reference);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    /**
     * ann owns a 2-block entry and bob a 3-block one. Search by name finds both, while the owner
     * filter and bob's list_mine keep only bob's entry. After removal, ann's entry shows up in the
     * deleted list and drops out of search.
     */
    @Test
    void browseSearchAndFilterShowOnlyMatchingEntries() {
        ProjectionBlueprintReference one = store("browse one", "ann", 2);
        ProjectionBlueprintReference two = store("browse two", "bob", 3);

        String search = run("search browse");
        assertTrue(search.contains(one.id()) && search.contains(two.id()), search);
        String byOwner = run("filter owner bob");
        assertTrue(byOwner.contains(two.id()) && !byOwner.contains(one.id()), byOwner);
        // A min_blocks of 3 leaves out the 2-block entry.
        String bySize = run("filter min_blocks 3");
        assertFalse(bySize.contains(one.id() + ","), bySize);
        String mine = runAs(ModTestHost.join("bob"), "list_mine");
        assertTrue(mine.contains(two.id()) && !mine.contains(one.id() + ","), mine);

        assertTrue(library().remove(one.id(), "ann"));
        // The page is computed as index / 10 + 1, assuming ten deleted entries per page; for index
        // 13 that gives page 2.
        int index = library().deletedEntries().stream().map(ProjectionBlueprintLibrary.DeletedEntry::id).toList().indexOf(one.id());
        assertTrue(run("list_deleted " + (index / 10 + 1)).contains(one.id()));
        assertFalse(run("search browse one").contains(one.id()));
    }

    @Test
    void inspectAuditAndHistoryDescribeOneEntry() {
        ProjectionBlueprintReference entry = store("inspect", "ann", 2);
        assertTrue(library().rename(entry.id(), "inspected", "ann"));

        // inspect already shows the new name, followed by the id and the owner.
        assertTrue(run("inspect " + entry.id()).contains("inspect_entry[inspected, " + entry.id() + ", ann"));
        String history = run("history " + entry.id());
        assertTrue(history.contains("history_row[1, created, ann"), history);
        // split gives one more piece than there are matches, so subtracting 1 counts the
        // history_row occurrences. Two means the creation and the rename.
        assertEquals(2, history.split("history_row").length - 1, history);
        assertTrue(run("audit " + entry.id()).contains("audit_header[inspected, " + entry.id()));
        assertTrue(run("inspect no_such_id").contains("inspect_id_missing[no_such_id]"));
    }

    @Test
    void filePolicyAdminChecksOperatorAndValues() {
        ProjectionBlueprintFileAccessPolicy policy = ProjectionBlueprintFileAccessPolicy.get(ModTestHost.server());
        // Starting from operators_only gives the refused cases below a known mode to compare
        // against.
        run("file_policy operators_only");
        try {
            // An unknown mode is echoed back in file_policy_unknown and leaves the mode unchanged.
            assertTrue(run("file_policy weird").contains("file_policy_unknown[weird"));
            assertEquals(ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY, policy.mode());
            // A joined player without operator rights is denied, and the mode stays
            // OPERATORS_ONLY.
            assertTrue(runAs(ModTestHost.join("admin_wannabe"), "file_policy disabled").contains("file_policy_permission_denied"));
            assertEquals(ProjectionBlueprintFileAccessPolicy.AccessMode.OPERATORS_ONLY, policy.mode());

            assertTrue(run("file_policy disabled").contains("file_policy_updated[disabled]"));
            // Once access is disabled, even the files listing answers with a permission reason.
            assertTrue(run("files").contains("file_permission_denied_reason"));

            // The first value becomes the compressed maximum and the second the decompressed
            // maximum. Limits of 1 1 are refused with a must-not-be-less-than message.
            assertTrue(run("file_limits 65536 262144").contains("file_limits_updated"));
            assertEquals(65536L, policy.maxCompressedBytes());
            assertEquals(262144L, policy.maxDecompressedBytes());
            assertTrue(run("file_limits 1 1").contains("must not be less than"));
            assertTrue(run("file_blueprint_limit 8").contains("file_blueprint_limit_updated[8]"));
            assertEquals(8, policy.maxBlueprintCells());

            // kept gains a second, 3-block revision through replace. retention_preview reports 1,
            // 64, 128 yet keeps both revisions. The real retention_limits with a first value of 1
            // then prunes to the newest one, revision 2 with 3 blocks.
            ProjectionBlueprintReference kept = store("retained", "retainer", 2);
            library().replace(kept.id(), BlueprintTestFiles.row(3), "retainer");
            assertTrue(run("retention_preview 1 64 128").contains("retention_limits_preview[1, 64, 128"));
            assertEquals(2, library().find(kept.id()).orElseThrow().revisions().size());
            run("retention_limits 1 64 128");
            ProjectionBlueprintLibrary.Entry pruned = library().find(kept.id()).orElseThrow();
            assertEquals(1, pruned.revisions().size());
            assertEquals(2, pruned.revision());
            assertEquals(3, pruned.data().blockCount());
        } finally {
            // These are the values the other tests rely on: operators_only, limits of 8388608 and
            // 33554432 bytes, a 262144-cell blueprint limit, and retention 16 64 128.
            run("file_policy operators_only");
            run("file_limits 8388608 33554432");
            run("file_blueprint_limit 262144");
            run("retention_limits 16 64 128");
        }
    }

    @Test
    void exportWritesPackagePreviewWritesNothingAndPolicyIsOwnerGuarded() {
        // export_preview writes no file, while export creates one and refuses a second write to
        // the same name with export_overwrite_required.
        ProjectionBlueprintReference entry = store("export", "exporter", 2);
        assertTrue(run("export_preview " + entry.id() + " preview").contains("export_preview"));
        assertFalse(ProjectionBlueprintFileStore.exists(ModTestHost.server(), "preview"));

        String written = run("export " + entry.id() + " export");
        assertTrue(ProjectionBlueprintFileStore.exists(ModTestHost.server(), "export"), written);
        assertTrue(run("export " + entry.id() + " export").contains("export_overwrite_required"));
        // The quoted ../escape would point outside the blueprint root. It is refused as invalid,
        // and no escape.etgblueprint appears next to the root.
        assertTrue(run("export " + entry.id() + " \"../escape\"").contains("export_path_invalid"));
        assertFalse(java.nio.file.Files.exists(BlueprintTestFiles.root().resolveSibling("escape.etgblueprint")));

        // Another player gets mutation_forbidden when changing the export policy. An unknown
        // policy is named as unknown, and the command without a player sets LOCKED.
        assertTrue(runAs(ModTestHost.join("intruder"), "export_policy " + entry.id() + " public").contains("mutation_forbidden"));
        assertTrue(run("export_policy " + entry.id() + " weird").contains("export_policy_unknown"));
        assertTrue(run("export_policy " + entry.id() + " locked").contains("export_policy_updated"));
        assertEquals(ProjectionBlueprintLibrary.ExportPolicy.LOCKED, library().find(entry.id()).orElseThrow().exportPolicy());
    }

    @Test
    void importOfNativePackageKeepsBlocksAndChecksum() {
        // Exporting a 3-block entry and importing the file back yields a copy with the same
        // checksum and the same block list.
        ProjectionBlueprintReference entry = store("native", "importer", 3);
        run("export " + entry.id() + " native");
        assertTrue(run("inspect_file native").contains(entry.checksum()));

        String imported = run("import native native copy");
        assertTrue(imported.contains("native copy") && imported.contains(entry.checksum()), imported);
        ProjectionBlueprintLibrary.Entry copy = library().find(BlueprintTestFiles.createdId(imported)).orElseThrow();
        assertEquals(library().find(entry.id()).orElseThrow().data().blocks(), copy.data().blocks());

        // A missing file is reported as missing, and a name without the blueprint extension is
        // reported for its extension, not imported.
        assertTrue(run("import not_there").contains("missing"));
        assertTrue(run("inspect_file \"plan.txt\"").contains("extension"));
    }

    @Test
    void heldBlueprintCommandsWorkOnTheReferencedEntry() {
        // The _held commands act on the entry referenced by the main-hand blueprint and also
        // update that item, as the rename shows in both places.
        ProjectionBlueprintReference own = store("held", "holder", 2);
        ServerPlayer holder = holding("holder", own);

        assertTrue(runAs(holder, "inspect_held").contains("inspect_current[held, " + own.id()));
        assertTrue(runAs(holder, "rename_held held renamed").contains("rename_updated"));
        assertEquals("held renamed", library().find(own.id()).orElseThrow().name());
        assertEquals("held renamed", ProjectionBlueprintReference.read(holder.getMainHandItem()).orElseThrow().name());

        // duplicate_held creates a new entry and points the held item at the copy's id.
        String copy = BlueprintTestFiles.createdId(runAs(holder, "duplicate_held"));
        assertEquals(copy, ProjectionBlueprintReference.read(holder.getMainHandItem()).orElseThrow().id());
        assertTrue(runAs(holder, "placement_mode_held bogus").contains("placement_mode_unknown"));

        // clear_held strips the reference from the item only. delete_held then finds no_reference,
        // and the copy is still in the library.
        runAs(holder, "clear_held");
        assertTrue(ProjectionBlueprintReference.read(holder.getMainHandItem()).isEmpty());
        assertTrue(runAs(holder, "delete_held").contains("no_reference"));
        assertTrue(library().find(copy).isPresent());

        // A holder who does not own the referenced entry gets mutation_forbidden, and the entry
        // stays in the library.
        ProjectionBlueprintReference foreign = store("foreign", "someone", 2);
        assertTrue(runAs(holding("thief", foreign), "delete_held").contains("mutation_forbidden"));
        assertTrue(library().find(foreign.id()).isPresent());
        assertTrue(run("inspect_held").contains("no_player"));
    }

    @Test
    void rerecordOverwritesOnlyEntriesThePlayerMayChange() {
        // The source has 2 blocks and the target 3, both owned by rerecorder.
        ProjectionBlueprintReference source = store("rerecord source", "rerecorder", 2);
        ProjectionBlueprintReference target = store("rerecord target", "rerecorder", 3);
        ServerPlayer player = holding("rerecorder", source);

        // rerecord_held_into writes the held source's 2 blocks into the target as its revision 2.
        assertTrue(runAs(player, "rerecord_held_into " + target.id()).contains("rerecord_updated"));
        ProjectionBlueprintLibrary.Entry overwritten = library().find(target.id()).orElseThrow();
        assertEquals(2, overwritten.revision());
        assertEquals(2, overwritten.data().blockCount());

        // Arming and then cancelling the next rerecord each answer with their own key.
        assertTrue(runAs(player, "rerecord_next_held").contains("rerecord_next_armed"));
        assertTrue(runAs(player, "cancel_rerecord_held").contains("rerecord_next_cancelled"));

        ProjectionBlueprintReference foreign = store("rerecord foreign", "other", 3);
        // The same command aimed at another owner's entry does not report an update and leaves it
        // at revision 1.
        assertFalse(runAs(player, "rerecord_held_into " + foreign.id()).contains("rerecord_updated"));
        assertEquals(1, library().find(foreign.id()).orElseThrow().revision());
    }

    @Test
    void anchorNamesAreSetShownListedAndCleared() {
        BlockPos pos = new BlockPos(4001, 61, 1);
        // The anchor stands at 4001 61 1 with stone east of it, so 4002 61 1 holds no anchor and
        // reports anchor_name_missing.
        ModTestHost.level().setBlock(pos, ModBlocks.PROJECTION_ANCHOR.get().defaultBlockState(), Block.UPDATE_ALL);
        ModTestHost.level().setBlock(pos.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        String at = " 4001 61 1";

        assertTrue(run("anchor_name" + at).contains("anchor_name_show_unnamed"));
        assertTrue(run("anchor_name" + at + " set gate").contains("anchor_name_set[gate"));
        assertTrue(run("anchor_name" + at).contains("anchor_name_show_named[gate"));
        // The candidate scan between 4000 60 0 and 4005 62 5 contains the anchor and lists it with
        // its name.
        assertTrue(run("anchor_candidates 4000 60 0 4005 62 5").contains("anchor_candidate_named[gate"));
        assertTrue(run("anchor_name" + at + " clear").contains("anchor_name_cleared"));
        assertTrue(run("anchor_name" + at).contains("anchor_name_show_unnamed"));

        assertTrue(run("anchor_name 4002 61 1").contains("anchor_name_missing"));
        // These corners are 999, 60 and 999 blocks apart, and the scan is refused as too large.
        assertTrue(run("anchor_candidates 4000 60 0 4999 120 999").contains("anchor_candidates_too_large"));
    }
}
