/*
 * Registers and runs in-game tests for the server-side draft edit service. Each test builds a tiny
 * blueprint base and wraps it in a draft stored under a handheld owner. It then sends REMOVE, ADD,
 * REPLACE, RESTORE, UNDO or REDO requests through ProjectionDraftEditService.apply and resolves
 * the stored draft again to check the outcome. An accepted request is expected to advance the
 * revision by exactly one and return a new handle, which the next request carries together with
 * that revision; a rejected one must leave the revision unchanged. The tests also check that the
 * world and held items stay untouched, so edits remain draft intent only.
 */
package com.weldatra.engineering.gametest;

import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraft.EditKind;
import com.weldatra.engineering.projection.ProjectionDraftCodec.BlueprintResolver;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftEditService.Operation;
import com.weldatra.engineering.projection.ProjectionDraftEditService.PlacementContext;
import com.weldatra.engineering.projection.ProjectionDraftEditService.Rejection;
import com.weldatra.engineering.projection.ProjectionDraftEditService.Request;
import com.weldatra.engineering.projection.ProjectionDraftEditService.Result;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionDraftStore.DraftHandle;
import com.weldatra.engineering.projection.ProjectionDraftStore.OwnerDescriptor;
import com.weldatra.engineering.projection.ProjectionDraftStore.OwnerKind;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionProtection;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class ProjectionDraftEditGameTests {
    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private ProjectionDraftEditGameTests() {
    }

    /**
     * Registers one shared environment and six tests against it. Each registered id and the
     * DirectGameTestInstance name are built from the same projection_draft_edit/ path, so keep the
     * id and the name argument in step when adding a test.
     */
    public static void register(RegisterGameTestsEvent event) {
        // An AllOf with no member definitions adds no environment settings of its own; every test
        // below shares this one holder.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
            id("projection_draft_edit/default"),
            new TestEnvironmentDefinition.AllOf()
        );
        event.registerTest(
            id("projection_draft_edit/remove_request_is_server_authoritative"),
            new DirectGameTestInstance(
                "remove_request_is_server_authoritative",
                testData(environment),
                ProjectionDraftEditGameTests::removeRequestIsServerAuthoritative
            )
        );
        event.registerTest(
            id("projection_draft_edit/add_replace_reuse_marker_placement"),
            new DirectGameTestInstance(
                "add_replace_reuse_marker_placement",
                testData(environment),
                ProjectionDraftEditGameTests::addReplaceReuseMarkerPlacement
            )
        );
        event.registerTest(
            id("projection_draft_edit/replace_removed_cell_fills_tombstone"),
            new DirectGameTestInstance(
                "replace_removed_cell_fills_tombstone",
                testData(environment),
                ProjectionDraftEditGameTests::replaceRemovedCellFillsTombstone
            )
        );
        event.registerTest(
            id("projection_draft_edit/stale_and_invalid_requests_reject_atomically"),
            new DirectGameTestInstance(
                "stale_and_invalid_requests_reject_atomically",
                testData(environment),
                ProjectionDraftEditGameTests::staleAndInvalidRequestsRejectAtomically
            )
        );
        event.registerTest(
            id("projection_draft_edit/restore_request_recovers_base_intent"),
            new DirectGameTestInstance(
                "restore_request_recovers_base_intent",
                testData(environment),
                ProjectionDraftEditGameTests::restoreRequestRecoversBaseIntent
            )
        );
        event.registerTest(
            id("projection_draft_edit/undo_redo_requests_keep_linear_history"),
            new DirectGameTestInstance(
                "undo_redo_requests_keep_linear_history",
                testData(environment),
                ProjectionDraftEditGameTests::undoRedoRequestsKeepLinearHistory
            )
        );
    }

    /**
     * Checks that a REMOVE sent as a request is accepted at the expected revision, drops exactly
     * the targeted base cell from the draft, and leaves the world block at the observed position
     * as it was.
     */
    private static void removeRequestIsServerAuthoritative(GameTestHelper helper) {
        // A 2x1x1 base with stone at local x 0 and cobblestone at x 1, so removing local zero
        // should leave only the cobblestone.
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            2, 1, 1,
            BlockPos.ZERO,
            List.of(
                new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()),
                new ProjectionBlueprintData.BlockEntry(1, 0, 0, Blocks.COBBLESTONE.defaultBlockState())
            )
        );
        // The identity ties the draft to this base; every resolver lambda below returns the base
        // only when handed an equal identity, and an empty Optional otherwise.
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:edit", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000030"),
            "handheld:edit"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        // The handle returned here is at revision 0, which is why the request below carries 0L and
        // the result is expected at 1.
        DraftHandle handle = store.createDraft(owner, draft);
        ItemStack heldMaterial = new ItemStack(Blocks.GOLD_BLOCK.asItem(), 3);
        // The world position is read before the edit so the test can prove afterwards that a draft
        // edit realized no block in the level.
        BlockPos observedWorldPos = helper.absolutePos(new BlockPos(3, 1, 1));
        BlockState worldStateBeforeEdit = helper.getLevel().getBlockState(observedWorldPos);

        // Fields in order: owner, handle, generation 41, expected revision 0, operation, local
        // target, clicked face, hand.
        Request request = new Request(
            owner,
            handle,
            41L,
            0L,
            Operation.REMOVE,
            BlockPos.ZERO,
            Direction.UP,
            InteractionHand.MAIN_HAND
        );
        // The overload without a PlacementContext is used here because a removal needs no held
        // material or placement; generation, handle and owner are passed again alongside the
        // request's own copies.
        Result result = ProjectionDraftEditService.apply(
            store,
            request,
            41L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        );
        // Acceptance must come with no rejection, a non-null handle at revision 1, and exactly one
        // changed local position, the removed cell at local zero.
        if (!result.accepted() || result.rejection() != null || result.handle() == null || result.handle().revision() != 1L
            || !result.changedLocalPositions().equals(List.of(BlockPos.ZERO))) {
            helper.fail("Valid server-authoritative REMOVE request was not accepted at revision 1");
            return;
        }
        // Resolution uses the handle from the result, not the original one created at revision 0.
        ProjectionDraft resolved = store.resolveDraft(
                result.handle(),
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow(() -> helper.assertionException("Accepted REMOVE draft could not be resolved"));
        // After removing local zero only the cobblestone entry at x 1 may remain in the effective
        // blocks.
        if (resolved.effectiveBlocks().size() != 1
            || !resolved.effectiveBlocks().getFirst().state().is(Blocks.COBBLESTONE)
            || heldMaterial.getCount() != 3
            || !helper.getLevel().getBlockState(observedWorldPos).equals(worldStateBeforeEdit)) {
            helper.fail("REMOVE mutated the wrong intent, consumed material, or realized a world block");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that REPLACE and ADD compute their block state with the same rules as Marker
     * placement, store it in local space under a rotated transform, never consume the offhand
     * stack, and that a non-block offhand item is rejected without advancing the revision.
     */
    private static void addReplaceReuseMarkerPlacement(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity = ProjectionDraft.BaseIdentity.blueprint("library:placement", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000031"),
            "handheld:placement"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        DraftHandle handle = store.createDraft(owner, draft);
        // A survival-mode mock player is used, and the offhand count is checked after each edit to
        // confirm no material was spent.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack offhand = new ItemStack(Blocks.OAK_STAIRS.asItem(), 5);
        player.setItemInHand(InteractionHand.OFF_HAND, offhand);

        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        // Clockwise 90 rotation with the first flag set, so world-space states and directions
        // differ from their local forms and the inverse mapping is actually exercised.
        ProjectionTransform transform = new ProjectionTransform(
            ProjectionRotation.CLOCKWISE_90,
            true,
            false,
            BlockPos.ZERO
        );
        // The expected hit is the centre of the anchor block on its EAST face, the same face the
        // REPLACE and ADD requests send.
        BlockHitResult expectedHit = new BlockHitResult(
            Vec3.atCenterOf(anchor),
            Direction.EAST,
            anchor,
            false
        );
        // Asks the Marker placement rules what state the offhand stairs would take against this
        // hit with stone as the clicked state; the draft result is compared against this
        // world-space state.
        ProjectionMarkerPlacement.ProjectionData expectedPlacement =
            ProjectionMarkerPlacement.fromOffhand(player, expectedHit, Blocks.STONE.defaultBlockState());
        // A null result means the placement rules produced nothing for this setup, so the rest of
        // the test could not compare states.
        if (expectedPlacement == null) {
            helper.fail("Marker placement rules did not resolve the test offhand block");
            return;
        }

        // A reach predicate of ignored -> true treats every position as within range; the
        // stale-request test swaps in one returning false to get OUT_OF_RANGE.
        PlacementContext placementContext = new PlacementContext(
            helper.getLevel(),
            player,
            anchor,
            transform,
            ignored -> true,
            null
        );
        // REPLACE at local zero through the EAST face with the offhand, at generation 52 and
        // revision 0.
        Result replacement = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                handle,
                52L,
                0L,
                Operation.REPLACE,
                BlockPos.ZERO,
                Direction.EAST,
                InteractionHand.OFF_HAND
            ),
            52L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            placementContext
        );
        // The stack still holding 5 shows the edit took the stairs as a template only.
        if (!replacement.accepted() || player.getOffhandItem().getCount() != 5) {
            helper.fail("Draft REPLACE rejected valid offhand material or consumed it");
            return;
        }
        ProjectionDraft afterReplace = store.resolveDraft(
                replacement.handle(),
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow();
        // The draft stores local intent, so the expected stored state is the placement state
        // mapped back through inverseState.
        BlockState expectedLocalState = transform.inverseState(expectedPlacement.state());
        // The second condition checks that applyState undoes inverseState, so the stored local
        // state projects back to the exact placement state.
        if (!afterReplace.effectiveBlocks().getFirst().state().equals(expectedLocalState)
            || !transform.applyState(expectedLocalState).equals(expectedPlacement.state())) {
            helper.fail("Draft REPLACE did not reuse Marker placement BlockState semantics");
            return;
        }

        // The ADD chains from the REPLACE result: it carries replacement.handle() and revision 1.
        Result addition = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                replacement.handle(),
                52L,
                1L,
                Operation.ADD,
                BlockPos.ZERO,
                Direction.EAST,
                InteractionHand.OFF_HAND
            ),
            52L,
            replacement.handle(),
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            placementContext
        );
        if (!addition.accepted() || player.getOffhandItem().getCount() != 5) {
            helper.fail("Draft ADD rejected valid offhand material or consumed it");
            return;
        }
        ProjectionDraft afterAdd = store.resolveDraft(
                addition.handle(),
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow();
        // ADD targets the neighbour across the clicked face. EAST is a world-space face, so it is
        // mapped back through inverseDirection before stepping one block from local zero.
        BlockPos expectedAddedLocalPos = BlockPos.ZERO.relative(
            transform.inverseDirection(Direction.EAST)
        );
        // Searches the normalized edits for an ADD at that neighbouring cell whose state equals
        // the same local state the REPLACE stored.
        boolean hasExpectedAddition = afterAdd.normalizedEdits()
            .stream()
            .anyMatch(edit -> edit.localPos().equals(expectedAddedLocalPos)
                && edit.kind() == EditKind.ADD
                && edit.state().orElseThrow().equals(expectedLocalState));
        if (!hasExpectedAddition) {
            helper.fail("Draft ADD did not write face-adjacent local intent with Marker placement state");
            return;
        }

        // A stick is not a block item, so no placement state can be derived from it and the next
        // request must fail with INVALID_MATERIAL.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STICK));
        Result invalidMaterial = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                addition.handle(),
                52L,
                2L,
                Operation.REPLACE,
                BlockPos.ZERO,
                Direction.UP,
                InteractionHand.OFF_HAND
            ),
            52L,
            addition.handle(),
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            placementContext
        );
        // After the rejection the stored draft must still be at revision 2, the value left by the
        // ADD.
        if (invalidMaterial.accepted()
            || invalidMaterial.rejection() != Rejection.INVALID_MATERIAL
            || store.resolveDraft(
                    addition.handle(),
                    owner,
                    candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
                )
                .orElseThrow()
                .revision() != 2L) {
            helper.fail("Invalid draft edit material changed revision instead of rejecting atomically");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that REPLACE can fill a base cell that was removed before the draft was stored,
     * taking the state from the main-hand block without spending it or touching the world.
     */
    private static void replaceRemovedCellFillsTombstone(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity =
            ProjectionDraft.BaseIdentity.blueprint("library:fill-removed", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // The removal is applied directly to the draft before it is stored, so the request below
        // takes its revision from handle.revision() instead of assuming 0.
        draft.remove(BlockPos.ZERO);
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000035"),
            "handheld:fill-removed"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        DraftHandle handle = store.createDraft(owner, draft);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Five gold blocks in the main hand; the request names MAIN_HAND, so the filled cell is
        // expected to read as gold.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.GOLD_BLOCK.asItem(), 5));
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        BlockState worldStateBeforeEdit = helper.getLevel().getBlockState(anchor);

        // With the identity transform no state or direction mapping happens, so only the filling
        // behaviour is under test.
        Result replacement = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                handle,
                53L,
                handle.revision(),
                Operation.REPLACE,
                BlockPos.ZERO,
                Direction.NORTH,
                InteractionHand.MAIN_HAND
            ),
            53L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            new PlacementContext(
                helper.getLevel(),
                player,
                anchor,
                ProjectionTransform.IDENTITY,
                ignored -> true,
                null
            )
        );
        if (!replacement.accepted()) {
            helper.fail("REPLACE could not fill a removed immutable-base Draft cell");
            return;
        }
        ProjectionDraft resolved = store
            .resolveDraft(
                replacement.handle(),
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow();
        // effectiveState at local zero must now be present and gold, the stack must still hold 5,
        // and the anchor block must be unchanged.
        if (!resolved.effectiveState(BlockPos.ZERO).orElseThrow().is(Blocks.GOLD_BLOCK)
            || player.getMainHandItem().getCount() != 5
            || !helper.getLevel().getBlockState(anchor).equals(worldStateBeforeEdit)) {
            helper.fail("Filling a removed Draft cell lost held state, consumed material, or mutated the world");
            return;
        }
        helper.succeed();
    }

    /**
     * Sends one REPLACE for each rejection cause and expects the matching Rejection code while the
     * stored revision stays 0. It uses separate stores and bases for the unloaded and volume-limit
     * cases.
     */
    private static void staleAndInvalidRequestsRejectAtomically(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity =
            ProjectionDraft.BaseIdentity.blueprint("library:invalid-requests", 1L, base);
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000032"),
            "handheld:invalid-requests"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        DraftHandle handle = store.createDraft(owner, ProjectionDraft.forBlueprint(base, identity));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A single oak stairs item in the offhand serves as valid material, so each request fails
        // only for the cause under test.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Blocks.OAK_STAIRS));
        BlockPos anchor = helper.absolutePos(new BlockPos(3, 1, 1));
        PlacementContext allowedContext = new PlacementContext(
            helper.getLevel(),
            player,
            anchor,
            ProjectionTransform.IDENTITY,
            ignored -> true,
            null
        );

        // The draft is at revision 0 but the request claims 1, so the service must answer
        // STALE_REVISION.
        Result staleRevision = ProjectionDraftEditService.apply(
            store,
            request(owner, handle, 73L, 1L, BlockPos.ZERO),
            73L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            allowedContext
        );
        // Each rejection check also re-reads the revision through currentRevision, so a partially
        // applied edit would show up as a revision other than 0.
        if (staleRevision.accepted()
            || staleRevision.rejection() != Rejection.STALE_REVISION
            || currentRevision(store, handle, owner, identity, base) != 0L) {
            helper.fail("Stale revision changed the projection draft");
            return;
        }

        // Identical to allowedContext except that the reach predicate rejects every position.
        PlacementContext unreachableContext = new PlacementContext(
            helper.getLevel(),
            player,
            anchor,
            ProjectionTransform.IDENTITY,
            ignored -> false,
            null
        );
        Result outOfRange = ProjectionDraftEditService.apply(
            store,
            request(owner, handle, 73L, 0L, BlockPos.ZERO),
            73L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            unreachableContext
        );
        if (outOfRange.accepted()
            || outOfRange.rejection() != Rejection.OUT_OF_RANGE
            || currentRevision(store, handle, owner, identity, base) != 0L) {
            helper.fail("Out-of-range projection edit was not rejected atomically");
            return;
        }

        // Local x of Integer.MAX_VALUE lies far outside the 1x1x1 base, and INVALID_TARGET is
        // expected rather than an overflow further on.
        Result malformed = ProjectionDraftEditService.apply(
            store,
            request(owner, handle, 73L, 0L, new BlockPos(Integer.MAX_VALUE, 0, 0)),
            73L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            allowedContext
        );
        if (malformed.accepted()
            || malformed.rejection() != Rejection.INVALID_TARGET
            || currentRevision(store, handle, owner, identity, base) != 0L) {
            helper.fail("Malformed local projection edit was not rejected atomically");
            return;
        }

        // The local target is valid but the anchor is moved to x Integer.MAX_VALUE, so the world
        // position lies outside the level and OUT_OF_WORLD is expected.
        Result outOfWorld = ProjectionDraftEditService.apply(
            store,
            request(owner, handle, 73L, 0L, BlockPos.ZERO),
            73L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
            new PlacementContext(
                helper.getLevel(),
                player,
                new BlockPos(Integer.MAX_VALUE, 0, 0),
                ProjectionTransform.IDENTITY,
                ignored -> true,
                null
            )
        );
        if (outOfWorld.accepted()
            || outOfWorld.rejection() != Rejection.OUT_OF_WORLD
            || currentRevision(store, handle, owner, identity, base) != 0L) {
            helper.fail("Out-of-world projection edit was not rejected atomically");
            return;
        }

        // The registered check returns false only for the anchor, which under the identity
        // transform is where local zero lands, so this request must be refused as PROTECTED.
        BlockPos protectedTarget = anchor;
        // try-with-resources closes the registration when the block ends, so the protection rule
        // does not leak into the cases after it.
        try (ProjectionProtection.Registration ignored =
                ProjectionProtection.register((level, pos, task) -> !pos.equals(protectedTarget))) {
            Result protectedResult = ProjectionDraftEditService.apply(
                store,
                request(owner, handle, 73L, 0L, BlockPos.ZERO),
                73L,
                handle,
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty(),
                allowedContext
            );
            if (protectedResult.accepted()
                || protectedResult.rejection() != Rejection.PROTECTED
                || currentRevision(store, handle, owner, identity, base) != 0L) {
                helper.fail("Protected projection edit was not rejected atomically");
                return;
            }
        }

        // A base 10001 blocks wide with stone at local x 10000. Under the identity transform that
        // cell sits 10000 blocks east of the anchor, and UNLOADED is expected.
        ProjectionBlueprintData distantBase = new ProjectionBlueprintData(
            10001,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(10000, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity distantIdentity =
            ProjectionDraft.BaseIdentity.blueprint("library:unloaded-requests", 1L, distantBase);
        // A separate store keeps this draft apart from the one checked above, whose revision stays
        // 0.
        ProjectionDraftStore distantStore = new ProjectionDraftStore();
        DraftHandle distantHandle = distantStore.createDraft(
            owner,
            ProjectionDraft.forBlueprint(distantBase, distantIdentity)
        );
        Result unloaded = ProjectionDraftEditService.apply(
            distantStore,
            request(owner, distantHandle, 73L, 0L, new BlockPos(10000, 0, 0)),
            73L,
            distantHandle,
            owner,
            candidate -> candidate.equals(distantIdentity) ? Optional.of(distantBase) : Optional.empty(),
            allowedContext
        );
        if (unloaded.accepted()
            || unloaded.rejection() != Rejection.UNLOADED
            || currentRevision(distantStore, distantHandle, owner, distantIdentity, distantBase) != 0L) {
            helper.fail("Unloaded projection edit was not rejected atomically");
            return;
        }

        // A base 262144 blocks wide whose only block is in the last column, local x 262143.
        ProjectionBlueprintData boundedBase = new ProjectionBlueprintData(
            262144,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(262143, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity boundedIdentity =
            ProjectionDraft.BaseIdentity.blueprint("library:bounded-requests", 1L, boundedBase);
        ProjectionDraftStore boundedStore = new ProjectionDraftStore();
        DraftHandle boundedHandle = boundedStore.createDraft(
            owner,
            ProjectionDraft.forBlueprint(boundedBase, boundedIdentity)
        );
        // ADD at local x 262143 through the EAST face targets local x 262144, one column past the
        // current width. The draft would become 262145 columns wide, and LIMIT_EXCEEDED is
        // expected.
        Result exceededLimit = ProjectionDraftEditService.apply(
            boundedStore,
            new Request(
                owner,
                boundedHandle,
                73L,
                0L,
                Operation.ADD,
                new BlockPos(262143, 0, 0),
                Direction.EAST,
                InteractionHand.OFF_HAND
            ),
            73L,
            boundedHandle,
            owner,
            candidate -> candidate.equals(boundedIdentity) ? Optional.of(boundedBase) : Optional.empty(),
            new PlacementContext(
                helper.getLevel(),
                player,
                anchor,
                new ProjectionTransform(ProjectionRotation.NONE, false, false, new BlockPos(-262143, 0, 0)),
                ignored -> true,
                null
            )
        );
        if (exceededLimit.accepted()
            || exceededLimit.rejection() != Rejection.LIMIT_EXCEEDED
            || currentRevision(boundedStore, boundedHandle, owner, boundedIdentity, boundedBase) != 0L) {
            helper.fail("Projection edit exceeded its effective-volume limit non-atomically");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that RESTORE drops a stored replacement so the base block shows again, advancing the
     * revision once; a second RESTORE on the now unedited cell returns NO_CHANGE and keeps the
     * revision.
     */
    private static void restoreRequestRecoversBaseIntent(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity =
            ProjectionDraft.BaseIdentity.blueprint("library:restore-request", 1L, base);
        ProjectionDraft draft = ProjectionDraft.forBlueprint(base, identity);
        // The replacement is applied before storing, giving the draft one edit at revision 1,
        // which is why the request sends 1L and expects 2L.
        draft.replace(BlockPos.ZERO, Blocks.COBBLESTONE.defaultBlockState());
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000033"),
            "handheld:restore-request"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        DraftHandle handle = store.createDraft(owner, draft);
        ItemStack heldMaterial = new ItemStack(Blocks.GOLD_BLOCK, 3);
        BlockPos observedWorldPos = helper.absolutePos(new BlockPos(3, 1, 1));
        // The observed position is set to a diamond block so the later comparison checks a non-air
        // world state.
        helper.setBlock(observedWorldPos, Blocks.DIAMOND_BLOCK);
        BlockState worldStateBefore = helper.getLevel().getBlockState(observedWorldPos);

        Result restored = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                handle,
                74L,
                1L,
                Operation.RESTORE,
                BlockPos.ZERO,
                Direction.UP,
                InteractionHand.MAIN_HAND
            ),
            74L,
            handle,
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        );
        if (!restored.accepted()
            || restored.handle() == null
            || restored.handle().revision() != 2L
            || !restored.changedLocalPositions().equals(List.of(BlockPos.ZERO))) {
            helper.fail("Public RESTORE request did not advance the draft exactly once");
            return;
        }
        ProjectionDraft resolved = store.resolveDraft(
                restored.handle(),
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow();
        // hasEdits must be false because restoring local zero removes the only edit, and the
        // effective block must be the base stone again.
        if (resolved.hasEdits()
            || resolved.effectiveBlocks().size() != 1
            || !resolved.effectiveBlocks().getFirst().state().is(Blocks.STONE)
            || heldMaterial.getCount() != 3
            || !helper.getLevel().getBlockState(observedWorldPos).equals(worldStateBefore)) {
            helper.fail("RESTORE changed the wrong intent, consumed material, or realized a world block");
            return;
        }

        // The same RESTORE sent again at revision 2 finds nothing to undo, so it must be rejected
        // with NO_CHANGE and leave the revision at 2.
        Result noOp = ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                restored.handle(),
                74L,
                2L,
                Operation.RESTORE,
                BlockPos.ZERO,
                Direction.UP,
                InteractionHand.MAIN_HAND
            ),
            74L,
            restored.handle(),
            owner,
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
        );
        if (noOp.accepted()
            || noOp.rejection() != Rejection.NO_CHANGE
            || store.resolveDraft(
                    restored.handle(),
                    owner,
                    candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
                )
                .orElseThrow()
                .revision() != 2L) {
            helper.fail("RESTORE of an unedited cell advanced revision");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks the revision trace for undo and redo. REMOVE takes the draft to 1, UNDO to 2 with
     * stone back, REDO to 3 with stone gone, UNDO to 4, and a new REMOVE to 5. A REDO after that
     * must return NO_CHANGE.
     */
    private static void undoRedoRequestsKeepLinearHistory(GameTestHelper helper) {
        ProjectionBlueprintData base = new ProjectionBlueprintData(
            1,
            1,
            1,
            BlockPos.ZERO,
            List.of(new ProjectionBlueprintData.BlockEntry(0, 0, 0, Blocks.STONE.defaultBlockState()))
        );
        ProjectionDraft.BaseIdentity identity =
            ProjectionDraft.BaseIdentity.blueprint("library:undo-redo-request", 1L, base);
        OwnerDescriptor owner = new OwnerDescriptor(
            OwnerKind.HANDHELD,
            UUID.fromString("00000000-0000-0000-0000-000000000034"),
            "handheld:undo-redo-request"
        );
        ProjectionDraftStore store = new ProjectionDraftStore();
        DraftHandle handle = store.createDraft(owner, ProjectionDraft.forBlueprint(base, identity));
        // One resolver instance is shared by every history request and by the resolve calls in
        // this test.
        BlueprintResolver resolver =
            candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty();

        Result removed = applyHistoryOperation(store, owner, handle, 75L, 0L, Operation.REMOVE, resolver);
        if (!removed.accepted() || removed.handle() == null || removed.handle().revision() != 1L) {
            helper.fail("UNDO/REDO setup REMOVE was rejected");
            return;
        }
        Result undone =
            applyHistoryOperation(store, owner, removed.handle(), 75L, 1L, Operation.UNDO, resolver);
        if (!undone.accepted()
            || undone.handle() == null
            || undone.handle().revision() != 2L
            || !resolvedHasStone(store, undone.handle(), owner, resolver)) {
            helper.fail("Public UNDO did not restore exactly one removed cell");
            return;
        }
        Result redone = applyHistoryOperation(store, owner, undone.handle(), 75L, 2L, Operation.REDO, resolver);
        if (!redone.accepted()
            || redone.handle() == null
            || redone.handle().revision() != 3L
            || resolvedHasStone(store, redone.handle(), owner, resolver)) {
            helper.fail("Public REDO did not reapply exactly one removed cell");
            return;
        }
        Result secondUndo =
            applyHistoryOperation(store, owner, redone.handle(), 75L, 3L, Operation.UNDO, resolver);
        if (!secondUndo.accepted() || secondUndo.handle() == null || secondUndo.handle().revision() != 4L) {
            helper.fail("Second public UNDO was rejected");
            return;
        }
        Result divergentRemove =
            applyHistoryOperation(store, owner, secondUndo.handle(), 75L, 4L, Operation.REMOVE, resolver);
        if (!divergentRemove.accepted()
            || divergentRemove.handle() == null
            || divergentRemove.handle().revision() != 5L) {
            helper.fail("Divergent edit after UNDO was rejected");
            return;
        }
        Result discardedRedo =
            applyHistoryOperation(store, owner, divergentRemove.handle(), 75L, 5L, Operation.REDO, resolver);
        if (discardedRedo.accepted()
            || discardedRedo.rejection() != Rejection.NO_CHANGE
            || store.resolveDraft(divergentRemove.handle(), owner, resolver).orElseThrow().revision() != 5L) {
            helper.fail("A divergent accepted edit did not discard the REDO branch atomically");
            return;
        }
        helper.succeed();
    }

    /**
     * Builds and applies a request with no placement context, always targeting local zero with
     * face UP and the main hand. The generation is used both inside the request and as the
     * separate server-side argument.
     */
    private static Result applyHistoryOperation(
        ProjectionDraftStore store,
        OwnerDescriptor owner,
        DraftHandle handle,
        long generation,
        long revision,
        Operation operation,
        BlueprintResolver resolver
    ) {
        return ProjectionDraftEditService.apply(
            store,
            new Request(
                owner,
                handle,
                generation,
                revision,
                operation,
                BlockPos.ZERO,
                Direction.UP,
                InteractionHand.MAIN_HAND
            ),
            generation,
            handle,
            owner,
            resolver
        );
    }

    /**
     * True only when the resolved draft has exactly one effective block and it is stone.
     * orElseThrow fails the test with an exception if the handle no longer resolves.
     */
    private static boolean resolvedHasStone(
        ProjectionDraftStore store,
        DraftHandle handle,
        OwnerDescriptor owner,
        BlueprintResolver resolver
    ) {
        ProjectionDraft resolved = store.resolveDraft(handle, owner, resolver).orElseThrow();
        return resolved.effectiveBlocks().size() == 1
            && resolved.effectiveBlocks().getFirst().state().is(Blocks.STONE);
    }

    /**
     * Builds an offhand REPLACE through the EAST face; the rejection cases vary only the handle,
     * revision and local target.
     */
    private static Request request(
        OwnerDescriptor owner,
        DraftHandle handle,
        long generation,
        long revision,
        BlockPos localPos
    ) {
        return new Request(
            owner,
            handle,
            generation,
            revision,
            Operation.REPLACE,
            localPos,
            Direction.EAST,
            InteractionHand.OFF_HAND
        );
    }

    /**
     * Reads the stored revision through a fresh resolve. orElseThrow turns a draft that can no
     * longer be resolved into an exception instead of a revision value.
     */
    private static long currentRevision(
        ProjectionDraftStore store,
        DraftHandle handle,
        OwnerDescriptor owner,
        ProjectionDraft.BaseIdentity identity,
        ProjectionBlueprintData base
    ) {
        return store.resolveDraft(
                handle,
                owner,
                candidate -> candidate.equals(identity) ? Optional.of(base) : Optional.empty()
            )
            .orElseThrow()
            .revision();
    }

    /**
     * Every test uses the same settings: the empty structure, no rotation, and a single required
     * run.
     */
    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
        Holder<TestEnvironmentDefinition<?>> environment
    ) {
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
            1
        );
    }

    /**
     * Every test and environment id lives in the etg_engineering namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("etg_engineering", path);
    }

    /**
     * Adapts a static test method to the test-instance type: run hands the helper straight to the
     * stored consumer.
     */
    private static final class DirectGameTestInstance extends FunctionGameTestInstance {
        private final Consumer<GameTestHelper> test;

        private DirectGameTestInstance(
            String name,
            TestData<Holder<TestEnvironmentDefinition<?>>> data,
            Consumer<GameTestHelper> test
        ) {
            // The test-function key is built from the same projection_draft_edit/ path as the id
            // used in register.
            super(ResourceKey.create(Registries.TEST_FUNCTION, id("projection_draft_edit/" + name)), data);
            this.test = test;
        }

        @Override
        public void run(GameTestHelper helper) {
            this.test.accept(helper);
        }

        @Override
        protected MutableComponent typeDescription() {
            // Fixed label shared by every instance; it does not include the test name.
            return Component.literal("ETG Projection draft edit GameTest");
        }
    }
}
