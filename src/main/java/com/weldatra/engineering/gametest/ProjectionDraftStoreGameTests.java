/*
 * Registers eight GameTests that check the projection draft store in memory: saving and reloading,
 * expiry pruning, capacity limits and recovery from damaged saved data. Each test builds a one- or
 * two-block blueprint base and its own fresh store, creates drafts under owner descriptors, and
 * drives the store through its codec with NbtOps, its prune calls, the maintenance event helper or
 * the area projector adapter. Every test ORs all its expectations into one condition, calls fail
 * and returns if any is broken, and otherwise calls succeed. The tests share only the single
 * registered environment and the common TestData built by testData.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.event.ProjectionDraftMaintenanceEvents;
import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Holds only static test bodies plus the registration entry point; the private constructor keeps
 * it from being instantiated.
 */
public final class ProjectionDraftStoreGameTests {
    private ProjectionDraftStoreGameTests() {
    }

    /**
     * Registers one shared environment and then each test under the id "projection_draft_store/"
     * plus its name. DirectGameTestInstance builds its function key from that same prefix and
     * name, so when adding a test the string in id(...) and the name argument must agree.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf given no sub-definitions, so the environment combines nothing and adds no setup
        // of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("projection_draft_store/default"),
                new TestEnvironmentDefinition.AllOf());
        // Every registration passes a new TestData from testData(environment), so all eight tests
        // share the same structure, rotation and run settings.
        event.registerTest(
                id("projection_draft_store/saved_data_round_trip_preserves_owned_draft"),
                new DirectGameTestInstance(
                        "saved_data_round_trip_preserves_owned_draft",
                        testData(environment),
                        ProjectionDraftStoreGameTests::savedDataRoundTripPreservesOwnedDraft));
        event.registerTest(
                id("projection_draft_store/pruning_is_bounded_and_protects_active_handles"),
                new DirectGameTestInstance(
                        "pruning_is_bounded_and_protects_active_handles",
                        testData(environment),
                        ProjectionDraftStoreGameTests::pruningIsBoundedAndProtectsActiveHandles));
        event.registerTest(
                id("projection_draft_store/bounded_pruning_eventually_reaches_expired_tail"),
                new DirectGameTestInstance(
                        "bounded_pruning_eventually_reaches_expired_tail",
                        testData(environment),
                        ProjectionDraftStoreGameTests::boundedPruningEventuallyReachesExpiredTail));
        event.registerTest(
                id("projection_draft_store/full_store_rejects_area_open_atomically"),
                new DirectGameTestInstance(
                        "full_store_rejects_area_open_atomically",
                        testData(environment),
                        ProjectionDraftStoreGameTests::fullStoreRejectsAreaOpenAtomically));
        event.registerTest(
                id("projection_draft_store/malformed_row_isolated_from_valid_draft"),
                new DirectGameTestInstance(
                        "malformed_row_isolated_from_valid_draft",
                        testData(environment),
                        ProjectionDraftStoreGameTests::malformedRowIsolatedFromValidDraft));
        event.registerTest(
                id("projection_draft_store/future_schema_loads_mutation_disabled"),
                new DirectGameTestInstance(
                        "future_schema_loads_mutation_disabled",
                        testData(environment),
                        ProjectionDraftStoreGameTests::futureSchemaLoadsMutationDisabled));
        event.registerTest(
                id("projection_draft_store/duplicate_ids_invalidate_all_conflicting_rows"),
                new DirectGameTestInstance(
                        "duplicate_ids_invalidate_all_conflicting_rows",
                        testData(environment),
                        ProjectionDraftStoreGameTests::duplicateIdsInvalidateAllConflictingRows));
        event.registerTest(
                id("projection_draft_store/scheduled_pruning_has_work_and_time_budgets"),
                new DirectGameTestInstance(
                        "scheduled_pruning_has_work_and_time_budgets",
                        testData(environment),
                        ProjectionDraftStoreGameTests::scheduledPruningHasWorkAndTimeBudgets));
    }

    /**
     * Checks that maintenance skips an off-schedule time, that a prune call with a zero final
     * budget does no work, and that an on-schedule maintenance pass scans and prunes the single
     * expired row.
     */
    private static void scheduledPruningHasWorkAndTimeBudgets(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The third argument 0 sets this draft's creation time, so at 51840000 the row counts as
        // expired and the scheduled pass is expected to remove it.
        store.createDraft(
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        new UUID(0L, 50L),
                        "scheduled-prune:expired"),
                ProjectionDraft.forBlueprint(base),
                0L);

        // One tick before 51840000 the test expects maintain to return an empty Optional, meaning
        // no prune ran at all rather than a run that found nothing.
        Optional<ProjectionDraftStore.PruneReport> offSchedule =
                ProjectionDraftMaintenanceEvents.maintain(
                        store,
                        51839999L);
        // Runs before the scheduled pass on purpose: while the expired row is still present, the
        // last argument of 0 must stop the scan even though 32 rows would be allowed. If the order
        // were swapped, the row would already be gone and scanned 0 would prove nothing.
        ProjectionDraftStore.PruneReport noTime = store.pruneExpiredWithReport(
                51840000L,
                51840000L,
                32,
                0L);
        // At exactly 51840000 a report is expected, with one row scanned and one pruned, leaving
        // size 0.
        Optional<ProjectionDraftStore.PruneReport> scheduled =
                ProjectionDraftMaintenanceEvents.maintain(
                        store,
                        51840000L);
        // A single OR of all expectations; with an empty Optional, scheduled.isEmpty() is true and
        // short-circuits the check before the orElseThrow calls can throw.
        if (offSchedule.isPresent()
                || noTime.scanned() != 0
                || noTime.pruned() != 0
                || scheduled.isEmpty()
                || scheduled.orElseThrow().scanned() != 1
                || scheduled.orElseThrow().pruned() != 1
                || store.size() != 0) {
            helper.fail("Scheduled Projection Draft pruning ignored its interval, work, or time budget");
            return;
        }
        helper.succeed();
    }

    /**
     * Encodes a store holding one owned, edited draft, decodes it, and checks that owner, base
     * identity, revision and sparse edits survive while the blueprint blocks themselves are not
     * written.
     */
    private static void savedDataRoundTripPreservesOwnedDraft(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                2, 1, 1, BlockPos.ZERO, List.of(
                        new ProjectionBlueprintData.BlockEntry(
                                0, 0, 0, Blocks.STONE.defaultBlockState()),
                        new ProjectionBlueprintData.BlockEntry(
                                1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())));
        // The identity records the library key, the number 12 and the base. The resolver below
        // hands the base back only for an equal identity, so a decoded identity that differs in
        // any part makes resolveDraft fail.
        ProjectionDraft.BaseIdentity identity =
                ProjectionDraft.BaseIdentity.blueprint("library:persistence", 12L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // One replace over an existing base block and one add at x 2, a position the two-block
        // base has no entry for, so both kinds of sparse edit are exercised.
        draft.replace(BlockPos.ZERO, Blocks.GOLD_BLOCK.defaultBlockState());
        draft.add(new BlockPos(2, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());

        ProjectionDraftStore.OwnerDescriptor owner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000012"),
                        "blueprint-item:test");
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The two-argument createDraft is used here; the returned handle is later used against the
        // restored store, so the draft id must survive encoding.
        ProjectionDraftStore.DraftHandle handle = store.createDraft(owner, draft);

        // Encoding fails the test through assertionException instead of returning a partial
        // result; the resulting Tag is kept for the string checks below.
        Tag encoded = ProjectionDraftStore.CODEC.encodeStart(NbtOps.INSTANCE, store)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Projection draft SavedData did not encode"));
        ProjectionDraftStore restoredStore = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encoded)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Projection draft SavedData did not decode"));
        // The restored store has to rebuild the draft from its stored identity plus the base that
        // the resolver supplies, because the encoded data is expected to carry no blueprint
        // blocks.
        Optional<ProjectionDraft> restored = restoredStore.resolveDraft(
                handle,
                owner,
                candidate -> candidate.equals(identity)
                        ? Optional.of(base)
                        : Optional.empty());

        // Revision and normalizedEdits are compared with the in-memory draft, so replace and add
        // must both survive the round trip; the "drafts" check confirms the rows are written under
        // that key.
        if (restored.isEmpty()
                || !restoredStore.ownerOf(handle.draftId()).orElseThrow().equals(owner)
                || !restored.orElseThrow().baseIdentity().equals(identity)
                || restored.orElseThrow().revision() != draft.revision()
                || !restored.orElseThrow().normalizedEdits().equals(draft.normalizedEdits())
                || !encoded.toString().contains("drafts")) {
            helper.fail("SavedData round-trip lost owned draft identity, revision, or sparse edits");
            return;
        }
        // A separate failure message so that storing the whole blueprint is reported apart from
        // losing data; the check looks for the text "blocks" anywhere in the encoded tag's string
        // form.
        if (encoded.toString().contains("blocks")) {
            helper.fail("Projection draft SavedData embedded the complete immutable blueprint");
            return;
        }
        helper.succeed();
    }

    /**
     * Creates four drafts at time 0, retains three of them, and checks that prune calls with the
     * same time arguments respect the scan budget, skip retained handles and drop rows once their
     * handles are released.
     */
    private static void pruningIsBoundedAndProtectsActiveHandles(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        ProjectionDraftStore.OwnerDescriptor unreferencedOwner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000020"),
                        "handheld:unreferenced");
        // Created first and never retained, so with a budget of one the first prune is expected to
        // reach this row and remove it.
        ProjectionDraftStore.DraftHandle unreferenced =
                store.createDraft(unreferencedOwner, draft, 0L);
        ProjectionDraftStore.DraftHandle handheld = store.createDraft(
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000021"),
                        "handheld:active"),
                draft,
                0L);
        ProjectionDraftStore.DraftHandle projector = store.createDraft(
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.AREA_PROJECTOR,
                        UUID.fromString("00000000-0000-0000-0000-000000000022"),
                        "area:active"),
                draft,
                0L);
        ProjectionDraftStore.DraftHandle linkedPrimary = store.createDraft(
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.LINKED_PRIMARY,
                        UUID.fromString("00000000-0000-0000-0000-000000000023"),
                        "linked:active"),
                draft,
                0L);
        // Retaining one handle of each owner kind (handheld, area projector, linked primary) lets
        // the protected pass show that protection depends on retention for all three kinds.
        store.retainHandle(handheld);
        store.retainHandle(projector);
        store.retainHandle(linkedPrimary);

        // Budget 1 gives scanned 1 and pruned 1: only the unreferenced row is touched and three
        // rows remain. This also expects scanning to begin with the oldest-created row.
        ProjectionDraftStore.PruneReport firstPrune =
                store.pruneExpiredWithReport(100L, 10L, 1);
        if (firstPrune.scanned() != 1
                || firstPrune.pruned() != 1
                || firstPrune.activeProtected() != 0
                || store.size() != 3
                || store.ownerOf(unreferenced.draftId()).isPresent()) {
            helper.fail("Projection draft pruning ignored its scan budget or retained an unreferenced expired row");
            return;
        }

        // With budget 32 the three remaining rows are all scanned, and each is counted in
        // activeProtected instead of pruned, so size stays 3.
        ProjectionDraftStore.PruneReport protectedPrune =
                store.pruneExpiredWithReport(100L, 10L, 32);
        if (protectedPrune.scanned() != 3
                || protectedPrune.pruned() != 0
                || protectedPrune.activeProtected() != 3
                || store.size() != 3) {
            helper.fail("Active handheld, projector, or linked-primary handles were pruned");
            return;
        }

        // Releasing all three handles before the last pass turns them into ordinary expired rows;
        // the same prune call must then remove all of them and leave the store empty.
        store.releaseHandle(handheld);
        store.releaseHandle(projector);
        store.releaseHandle(linkedPrimary);
        ProjectionDraftStore.PruneReport releasedPrune =
                store.pruneExpiredWithReport(100L, 10L, 32);
        if (releasedPrune.scanned() != 3
                || releasedPrune.pruned() != 3
                || releasedPrune.activeProtected() != 0
                || store.size() != 0) {
            helper.fail("Released expired projection draft handles did not become pruneable");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that bounded prune passes move forward through the store instead of rescanning the
     * same rows, so an expired row created after four retained rows is still reached.
     */
    private static void boundedPruningEventuallyReachesExpiredTail(
            GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        ProjectionDraftStore store = new ProjectionDraftStore();
        // Four retained rows with owner UUID low bits 30 to 33 and distinct context ids fill the
        // front of the store before the expired row.
        for (int index = 0; index < 4; index++) {
            ProjectionDraftStore.DraftHandle active = store.createDraft(
                    new ProjectionDraftStore.OwnerDescriptor(
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            new UUID(0L, 30L + index),
                            "fair-prune:active:" + index),
                    draft,
                    0L);
            store.retainHandle(active);
        }
        // The fifth and last row, never retained. Worked case: with budget 2, pass one scans rows
        // 1 to 2, pass two rows 3 to 4 and pass three reaches row 5. A scan that always restarted
        // at the front would only ever see the four retained rows.
        ProjectionDraftStore.DraftHandle expiredTail = store.createDraft(
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        new UUID(0L, 40L),
                        "fair-prune:expired-tail"),
                draft,
                0L);

        int totalScanned = 0;
        int totalPruned = 0;
        // Three passes of budget 2 allow at most 6 scans, which covers five rows only if each pass
        // continues where the last one stopped.
        for (int pass = 0; pass < 3; pass++) {
            ProjectionDraftStore.PruneReport report =
                    store.pruneExpiredWithReport(100L, 10L, 2);
            totalScanned += report.scanned();
            totalPruned += report.pruned();
        }
        // Expects exactly one prune, the tail row gone, and the four retained rows still present,
        // with no more scans than the budgets allow.
        if (totalScanned > 6
                || totalPruned != 1
                || store.ownerOf(expiredTail.draftId()).isPresent()
                || store.size() != 4) {
            helper.fail("Bounded Projection Draft pruning starved an expired tail behind active rows");
            return;
        }
        helper.succeed();
    }

    /**
     * Fills the store to 4096 drafts and checks that opening a new area draft fails without adding
     * a row, disturbing an existing draft, or leaving a session bound to the blueprint item.
     */
    private static void fullStoreRejectsAreaOpenAtomically(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:store-limit", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        ProjectionDraftStore.OwnerDescriptor retainedOwner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000024"),
                        "store-limit:retained");
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The kept handle is the first of the 4096 rows; after the rejected open it must still
        // resolve, showing the failed open did not evict anything to make room.
        ProjectionDraftStore.DraftHandle retained =
                store.createDraft(retainedOwner, draft);
        // Fill the store up to its capacity of 4096 drafts
        for (int index = 1; index < 4096; index++) {
            store.createDraft(
                    new ProjectionDraftStore.OwnerDescriptor(
                            ProjectionDraftStore.OwnerKind.HANDHELD,
                            new UUID(0L, 100L + index),
                            "store-limit:" + index),
                    draft);
        }
        // A fresh blueprint stack is passed both to openOrCreate and to resumeSession, so the
        // later resume shows whether the failed open wrote any binding onto the item.
        ItemStack blueprintSlot = new ItemStack(ModItems.PROJECTION_BLUEPRINT.get());
        // The arguments are the slot, a dimension key string, the world position of relative
        // (1,1,1), the identity, the base, the full store, and time 0. An empty result is the
        // expected outcome.
        Optional<ProjectionDraftAreaProjectorAdapter.DraftSession> opened =
                ProjectionDraftAreaProjectorAdapter.openOrCreate(
                        blueprintSlot,
                        "minecraft:overworld",
                        helper.absolutePos(new BlockPos(1, 1, 1)),
                        identity,
                        base,
                        store,
                        0L);
        // All four conditions must hold: no session, size still 4096, the retained draft still
        // resolvable, and resumeSession finding nothing at the same dimension and position.
        if (!opened.isEmpty()
                || store.size() != 4096
                || store.resolveDraft(
                        retained,
                        retainedOwner,
                        candidate -> candidate.equals(identity)
                                ? Optional.of(base)
                                : Optional.empty()).isEmpty()
                || ProjectionDraftAreaProjectorAdapter.resumeSession(
                        blueprintSlot,
                        "minecraft:overworld",
                        helper.absolutePos(new BlockPos(1, 1, 1)),
                        identity,
                        store,
                        candidate -> candidate.equals(identity)
                                ? Optional.of(base)
                                : Optional.empty()).isPresent()) {
            helper.fail("Full Projection Draft Store opened or partially bound a new Area Draft");
            return;
        }
        helper.succeed();
    }

    /**
     * Damages two encoded rows in different places and checks that parsing keeps the valid row,
     * drops both damaged rows, records their ids as invalidated, and still lists them after a
     * second encode and parse.
     */
    private static void malformedRowIsolatedFromValidDraft(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint(
                "library:malformed-store-row", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        ProjectionDraftStore.OwnerDescriptor validOwner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000025"),
                        "malformed-store:valid");
        ProjectionDraftStore.OwnerDescriptor invalidOwner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000026"),
                        "malformed-store:invalid");
        ProjectionDraftStore.OwnerDescriptor innerInvalidOwner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000029"),
                        "malformed-store:inner-invalid");
        ProjectionDraftStore original = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle validHandle =
                original.createDraft(validOwner, draft);
        ProjectionDraftStore.DraftHandle invalidHandle =
                original.createDraft(invalidOwner, draft);
        ProjectionDraftStore.DraftHandle innerInvalidHandle =
                original.createDraft(innerInvalidOwner, draft);

        // The encoded root is cast to CompoundTag so the "drafts" list can be searched and edited
        // in place before parsing.
        CompoundTag encoded = (CompoundTag) ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, original)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Projection Draft Store did not encode"));
        // Finds a row by comparing its "draft_id" string with the handle's UUID text; a row
        // without that key gets the default value and cannot match a real id.
        CompoundTag invalidRow = encoded.getListOrEmpty("drafts").compoundStream()
                .filter(row -> row.getStringOr(
                        "draft_id", "").equals(invalidHandle.draftId().toString()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Encoded invalid Draft row was missing"));
        // The first fault sits in the owner part of the row: an owner kind name the codec cannot
        // map. The row is found inside encoded, and the test depends on this edit being visible
        // when encoded is parsed.
        invalidRow.getCompound("owner").orElseThrow()
                .putString("kind", "unknown_owner_kind");
        CompoundTag innerInvalidRow = encoded.getListOrEmpty("drafts").compoundStream()
                .filter(row -> row.getStringOr(
                        "draft_id", "").equals(innerInvalidHandle.draftId().toString()))
                .findFirst()
                .orElseThrow(() -> helper.assertionException(
                        "Encoded inner-invalid Draft row was missing"));
        // The second fault sits inside the nested draft data instead of the row envelope: its
        // format_version is set to 99, so both outer-level and inner-level failures have to be
        // isolated.
        innerInvalidRow.getCompound("draft").orElseThrow()
                .putInt("format_version", 99);

        // Parsing must succeed despite the two damaged rows; a failed parse here means one bad row
        // rejected the whole store.
        ProjectionDraftStore restored = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encoded)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "One malformed Draft row rejected the complete Store"));
        // Re-encoding the recovered store and parsing again stands in for a server restart,
        // showing the invalidated ids are written out and not only kept in memory.
        Tag recoveredEncoding = ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, restored)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Recovered Projection Draft Store did not encode"));
        ProjectionDraftStore restarted = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, recoveredEncoding)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Recovered Projection Draft Store did not restart"));
        // Expects one live row, the valid draft resolvable through its identity, neither bad id
        // owned, and both bad ids in invalidatedDraftIds before and after the restart.
        if (restored.size() != 1
                || restored.resolveDraft(
                        validHandle,
                        validOwner,
                        candidate -> candidate.equals(identity)
                                ? Optional.of(base)
                                : Optional.empty()).isEmpty()
                || restored.ownerOf(invalidHandle.draftId()).isPresent()
                || restored.ownerOf(innerInvalidHandle.draftId()).isPresent()
                || !restored.invalidatedDraftIds().contains(invalidHandle.draftId())
                || !restored.invalidatedDraftIds().contains(innerInvalidHandle.draftId())
                || !restarted.invalidatedDraftIds().contains(invalidHandle.draftId())
                || !restarted.invalidatedDraftIds().contains(innerInvalidHandle.draftId())) {
            helper.fail("Malformed Draft row was not isolated with explicit owner invalidation");
            return;
        }
        helper.succeed();
    }

    /**
     * Marks saved data with a higher schema version, adds an unknown root key, and pads the rows
     * past capacity; it then expects the store to load empty with mutation disabled, to refuse new
     * drafts, and to write the original root back unchanged.
     */
    private static void futureSchemaLoadsMutationDisabled(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        ProjectionDraftStore.OwnerDescriptor owner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000027"),
                        "future-schema:test");
        ProjectionDraftStore original = new ProjectionDraftStore();
        original.createDraft(owner, draft);
        CompoundTag encoded = (CompoundTag) ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, original)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Projection Draft Store did not encode"));
        // Setting schema_version to 2 plus an unknown root key; the final equals check requires
        // both to be kept on re-encode.
        encoded.putInt("schema_version", 2);
        encoded.putString("future_metadata", "preserve-complete-root");
        // All padding rows are copies of this one row, so they share one draft id; even so, the
        // test expects no ids to be invalidated, because a future-schema root is not judged row by
        // row.
        CompoundTag futureRow = encoded.getListOrEmpty("drafts").compoundStream()
                .findFirst().orElseThrow().copy();
        // Push the row count past the store capacity of 4096 drafts
        while (encoded.getListOrEmpty("drafts").size()
                <= 4096) {
            encoded.getListOrEmpty("drafts").add(futureRow.copy());
        }

        // Parsing must still succeed; the future version is expected to lead to a disabled store
        // rather than a decode error.
        ProjectionDraftStore restored = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encoded)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Future Draft schema prevented Store load"));
        // Stays null if createDraft returns normally, which the final check treats as failure;
        // only a LimitExceededException carrying STORE_DISABLED passes.
        ProjectionDraft.Limit rejectedLimit = null;
        try {
            restored.createDraft(owner, draft);
        } catch (ProjectionDraft.LimitExceededException exception) {
            rejectedLimit = exception.limit();
        }
        // The disabled store is encoded again so its output can be compared with the modified
        // input root.
        CompoundTag preserved = (CompoundTag) ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, restored)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Disabled future Draft Store did not re-encode"));
        // Requires mutation disabled, no live rows, no invalidated ids, the STORE_DISABLED
        // rejection, and byte-for-byte tag equality with encoded, including the extra key and
        // every padding row.
        if (restored.mutationEnabled()
                || restored.size() != 0
                || !restored.invalidatedDraftIds().isEmpty()
                || rejectedLimit != ProjectionDraft.Limit.STORE_DISABLED
                || !preserved.equals(encoded)) {
            helper.fail("Future Draft schema did not enter an explicit mutation-disabled recovery state");
            return;
        }
        helper.succeed();
    }

    /**
     * Appends a second row with the same draft id but a different owner context and checks that
     * both rows are dropped and the id recorded as invalidated, instead of one row being picked.
     */
    private static void duplicateIdsInvalidateAllConflictingRows(
            GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
                1, 1, 1, BlockPos.ZERO, List.of(new ProjectionBlueprintData.BlockEntry(
                        0, 0, 0, Blocks.STONE.defaultBlockState())));
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base);
        ProjectionDraftStore.OwnerDescriptor owner =
                new ProjectionDraftStore.OwnerDescriptor(
                        ProjectionDraftStore.OwnerKind.HANDHELD,
                        UUID.fromString("00000000-0000-0000-0000-000000000028"),
                        "duplicate-id:test");
        ProjectionDraftStore original = new ProjectionDraftStore();
        ProjectionDraftStore.DraftHandle handle = original.createDraft(owner, draft);
        CompoundTag encoded = (CompoundTag) ProjectionDraftStore.CODEC
                .encodeStart(NbtOps.INSTANCE, original)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Projection Draft Store did not encode"));
        // The copy keeps the original draft_id, so after the edit below two rows share one id but
        // disagree on their owner.
        CompoundTag duplicate = encoded.getListOrEmpty("drafts").compoundStream()
                .findFirst().orElseThrow().copy();
        // Changing only context_id makes the two rows conflict without being identical.
        duplicate.getCompound("owner").orElseThrow()
                .putString("context_id", "duplicate-id:conflict");
        encoded.getListOrEmpty("drafts").add(duplicate);

        ProjectionDraftStore restored = ProjectionDraftStore.CODEC
                .parse(NbtOps.INSTANCE, encoded)
                .result()
                .orElseThrow(() -> helper.assertionException(
                        "Duplicate Draft rows prevented Store recovery"));
        // Size 0 proves neither conflicting row was kept, and the id must appear in
        // invalidatedDraftIds.
        if (restored.size() != 0
                || restored.ownerOf(handle.draftId()).isPresent()
                || !restored.invalidatedDraftIds().contains(handle.draftId())) {
            helper.fail("Duplicate Draft ids selected one conflicting row instead of failing closed");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds the shared test settings: the given environment, the structure "empty" in the default
     * namespace, rotation NONE, and fixed values for the other positional fields. The test bodies
     * run to completion inside run, and only absolutePos touches the test area.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment) {
        return new TestData<>(
                environment,
                Identifier.withDefaultNamespace("empty"),
                20,
                1,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                1);
    }

    /**
     * Uses the namespace "etg_engineering" both for registered test ids and for the function keys
     * made in DirectGameTestInstance, which keeps the two in step.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Wraps a plain Consumer as a function-based test instance, so each static method can be
     * registered directly without a separate function registry entry; the key is derived from the
     * same name passed at registration.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
                String name,
                TestData<Holder<TestEnvironmentDefinition<?>>> data,
                Consumer<GameTestHelper> test) {
            super(
                    ResourceKey.create(
                            Registries.TEST_FUNCTION,
                            id("projection_draft_store/" + name)),
                    data);
            this.test = test;
        }

        /**
         * Passes the helper straight to the stored test body; each body ends by calling fail or
         * succeed on that helper.
         */
        @Override
        public void run(GameTestHelper helper) {
            this.test.accept(helper);
        }

        /**
         * Label used for all instances of this wrapper type, regardless of which test it wraps.
         */
        @Override
        protected MutableComponent typeDescription() {
            return Component.literal("ETG Projection draft store GameTest");
        }
    }
}
