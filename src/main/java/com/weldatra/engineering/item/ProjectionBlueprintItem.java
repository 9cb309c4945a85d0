/*
 * Runs the blueprint item's server-side interactions: it records a selected region or a machine
 * group into the stack, then previews and queues placement of that structure through a nearby area
 * projector. Use without a block target rotates or mirrors the stored transform. Block use is
 * dispatched in a fixed order among rerecord hints, marker removal, placement-mode cycling,
 * nudging, marker quick edits, area selection and placement. Session state (anchors, pending
 * placement, pending fill, transform, mode and pattern) is kept on the stack through
 * ProjectionInteractionSession. Preview plans report through callbacks that first re-check that
 * state, so a plan made for an outdated click is dropped.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.ProjectionMarkerBlockEntity;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.projection.ProjectionAnchorPreview;
import com.weldatra.engineering.projection.ProjectionAnchorResolver;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBlueprintCodec;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionCapacity;
import com.weldatra.engineering.projection.ProjectionCaptureService;
import com.weldatra.engineering.projection.ProjectionMachineGroupCapture;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionPlacementConfirmation;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlanSummary;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionRotation;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;
import com.weldatra.engineering.registry.ModBlocks;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Holds no instance fields, so all behaviour reads and writes the ItemStack passed in, and each
 * stack keeps its own independent session.
 */
public class ProjectionBlueprintItem extends Item implements ProjectionInteractionPreview.BlueprintItemMarker {
    /**
     * Limits how many anchor candidates are printed to chat; the rest are folded into one count
     * line. For example, 11 candidates print 8 rows and then "3 more".
     */
    private static final int MAX_ANCHOR_CANDIDATE_ROWS = 8;

    public ProjectionBlueprintItem(Properties properties) {
        super(properties);
    }

    /**
     * Reacts only when the stack carries a blueprint, either as a library reference or as an
     * embedded plan; other stacks return PASS so normal handling continues. Sneaking toggles one
     * mirror axis chosen from the player's facing. Otherwise the rotation advances one step
     * clockwise. Either way, the pending preview is refreshed and the new value is shown in the
     * overlay.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack blueprint = player.getItemInHand(hand);
        if (!hasBlueprintPayload(blueprint)) {
            return InteractionResult.PASS;
        }
        // The client claims the interaction with CONSUME without changing anything; only the
        // server edits the stack's custom data.
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }

        // Transform edits in this class are written through storeTransformPreservingPending. The
        // plain storeTransform is used only when a fresh capture is stored.
        ProjectionTransform current = ProjectionInteractionSession.storedTransform(blueprint);
        if (player.isSecondaryUseActive()) {
            ProjectionTransform updated = toggleMirror(current, player.getDirection());
            ProjectionInteractionSession.storeTransformPreservingPending(blueprint, updated);
            // Re-plans any pending preview so that its projected outline follows the transform
            // that was just stored.
            refreshPendingBlueprintPreviewAfterTransformChange(level, player, blueprint);
            send(player, "message.etg_engineering.projection_blueprint.mirror", mirrorName(updated));
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionTransform updated = rotateClockwise(current);
        ProjectionInteractionSession.storeTransformPreservingPending(blueprint, updated);
        refreshPendingBlueprintPreviewAfterTransformChange(level, player, blueprint);
        send(player, "message.etg_engineering.projection_blueprint.rotation", rotationName(updated.rotation()));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The order of the branches below decides which action a click triggers. An armed rerecord
     * blocks block clicks, and sneaking on a marker or a projector wins over nudging. Marker quick
     * edits apply only to blank stacks, and sneak clicks with no payload drive area selection. Any
     * remaining click tries to place the loaded blueprint.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clickedPos);
        // The clicked state is read on both sides, but the client returns before any session state
        // is touched.
        if (level.isClientSide()) {
            return InteractionResult.CONSUME;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        // While a rerecord is armed, block clicks only tell the player to record with the pen, and
        // nothing else in this method runs.
        if (player != null && rerecordTarget(context.getItemInHand()).isPresent()) {
            send(player, "message.etg_engineering.projection_blueprint.record_with_pen");
            return InteractionResult.SUCCESS_SERVER;
        }

        // Sneaking on a marker removes it. This is checked before the nudge branch, so a loaded
        // blueprint does not nudge when a marker is clicked.
        if (clickedState.is(ModBlocks.PROJECTION_MARKER.get()) && player != null && player.isSecondaryUseActive()) {
            ProjectionMarkerPlacement.removeMarker(serverLevel, clickedPos, player);
            return InteractionResult.SUCCESS_SERVER;
        }

        // Sneaking on an area projector cycles the stack's placement mode instead of nudging the
        // projection.
        if (clickedState.is(ModBlocks.AREA_PROJECTOR.get()) && player != null && player.isSecondaryUseActive()) {
            return cyclePlacementMode(context.getItemInHand(), player);
        }

        // With a payload, a sneak click on any other block moves the projection offset one block
        // toward the clicked face.
        if (player != null && player.isSecondaryUseActive() && hasBlueprintPayload(context.getItemInHand())) {
            return nudgeBlueprintPlacement(context, player);
        }

        // Quick edits apply only to a fully blank session. They run for marker clicks, when the
        // offhand supplies a projection, or when the clicked block cannot be an anchor. An
        // anchor-candidate click with an empty offhand skips this step. A PASS from quickEdit
        // falls through to the branches below.
        if (player != null && !player.isSecondaryUseActive() && canQuickEditProjectionMarkers(context.getItemInHand())) {
            boolean clickedMarker = clickedState.is(ModBlocks.PROJECTION_MARKER.get());
            // When a marker is clicked, it is passed as the block state it projects, so the
            // offhand check sees the intended block rather than the marker block.
            boolean explicitOffhandProjection = ProjectionMarkerPlacement.fromOffhand(
                    player,
                    hitResultFor(context),
                    projectedClickedState(level, clickedPos, clickedState)) != null;
            if (clickedMarker || explicitOffhandProjection || !ProjectionAnchorResolver.isAnchorCandidate(clickedState)) {
                InteractionResult quickEdit = ProjectionMarkerPlacement.quickEdit(
                        serverLevel,
                        player,
                        clickedPos,
                        clickedState,
                        context.getClickedFace(),
                        hitResultFor(context));
                if (quickEdit != InteractionResult.PASS) {
                    return quickEdit;
                }
            }
        }

        // Sneak clicks here come only from stacks without a payload, because a payload was handled
        // by the nudge branch. An offhand projection is required to select an area; without one,
        // any half-made area selection is dropped and the pen hint is shown.
        if (player != null && player.isSecondaryUseActive()) {
            if (ProjectionMarkerPlacement.fromOffhand(
                    player,
                    hitResultFor(context),
                    projectedClickedState(level, clickedPos, clickedState)) == null) {
                ProjectionInteractionSession.clearAreaAnchor(context.getItemInHand());
                send(player, "message.etg_engineering.projection_blueprint.record_with_pen");
                return InteractionResult.SUCCESS_SERVER;
            }
            return useAreaSelection(context, serverLevel, player, clickedPos, clickedState);
        }

        // Ordinary use with a payload, or a blank click that nothing above consumed.
        // blueprintForUse resolves the library reference or the embedded plan. A loaded blueprint
        // is queued for placement; a load failure clears the pending preview and reports why;
        // otherwise PASS.
        ItemStack blueprint = context.getItemInHand();
        Optional<ProjectionBlueprintReference> reference = ProjectionBlueprintReference.read(blueprint);
        ProjectionInteractionPreview.BlueprintLoadResult loaded = ProjectionInteractionPreview.blueprintForUse(
                serverLevel,
                blueprint,
                reference);
        if (loaded.blueprint().isPresent()) {
            return queueCapturedProjection(
                    context,
                    serverLevel,
                    player,
                    loaded.blueprint().get());
        }
        if (loaded.failureMessage() != null) {
            // Dropping the pending preview on a failed load stops a later confirm from acting on a
            // blueprint that can no longer be read.
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            if (player != null) {
                send(player, loaded.failureMessage());
            }
            return InteractionResult.SUCCESS_SERVER;
        }

        return InteractionResult.PASS;
    }

    /**
     * True only when the stack has no payload, no armed rerecord, no area anchor, and no pending
     * anchor choice, fill or placement. A selection or confirmation already in progress is
     * therefore never interrupted by marker quick edits.
     */
    private static boolean canQuickEditProjectionMarkers(ItemStack blueprint) {
        return !hasBlueprintPayload(blueprint)
                && rerecordTarget(blueprint).isEmpty()
                && ProjectionInteractionSession.storedAreaAnchor(blueprint) == null
                && ProjectionInteractionSession.pendingAnchorChoice(blueprint).isEmpty()
                && ProjectionInteractionSession.pendingAreaFill(blueprint).isEmpty()
                && ProjectionInteractionSession.pendingPlacement(blueprint).isEmpty();
    }

    /**
     * Rerecord flow. A plain click goes through capture-anchor selection and, if that passes,
     * reports that capture is ready. A sneak click with an offhand projection is refused, because
     * rerecording only captures and never fills. A sneak click without one continues two-click
     * area selection.
     */
    private static InteractionResult useRerecordCapture(
            UseOnContext context,
            ServerLevel level,
            Player player,
            BlockPos clickedPos,
            BlockState clickedState) {
        if (!player.isSecondaryUseActive()) {
            InteractionResult anchorResult = useCaptureAnchorSelection(
                    context,
                    level,
                    player,
                    clickedPos,
                    clickedState);
            if (anchorResult != InteractionResult.PASS) {
                return anchorResult;
            }
            send(player, "message.etg_engineering.projection_blueprint.rerecord_capture_ready");
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionMarkerPlacement.ProjectionData offhandMassProjection = ProjectionMarkerPlacement.fromOffhand(
                player,
                hitResultFor(context),
                projectedClickedState(level, clickedPos, clickedState));
        if (offhandMassProjection != null) {
            send(player, "message.etg_engineering.projection_blueprint.rerecord_capture_no_fill");
            return InteractionResult.SUCCESS_SERVER;
        }

        return useAreaSelection(context, level, player, clickedPos, clickedState);
    }

    /**
     * Shifts the offset by the clicked face's unit step. For example, clicking a top face moves
     * offset (0,0,0) to (0,1,0). The limit is checked before anything is stored, so a rejected
     * nudge leaves the stored transform unchanged. Rotation and mirror flags are carried over as
     * they are.
     */
    private static InteractionResult nudgeBlueprintPlacement(UseOnContext context, Player player) {
        ItemStack blueprint = context.getItemInHand();
        ProjectionTransform current = ProjectionInteractionSession.storedTransform(blueprint);
        Direction face = context.getClickedFace();
        BlockPos nextOffset = current.offset().offset(face.getStepX(), face.getStepY(), face.getStepZ());
        if (!offsetWithinNudgeLimit(nextOffset)) {
            send(player,
                    "message.etg_engineering.projection_blueprint.offset_limit",
                    64);
            return InteractionResult.SUCCESS_SERVER;
        }
        ProjectionTransform updated = new ProjectionTransform(
                current.rotation(),
                current.mirrorX(),
                current.mirrorZ(),
                nextOffset);
        ProjectionInteractionSession.storeTransformPreservingPending(blueprint, updated);
        refreshPendingBlueprintPreviewAfterTransformChange(context.getLevel(), player, blueprint);
        send(player,
                "message.etg_engineering.projection_blueprint.offset",
                nextOffset.getX(), nextOffset.getY(), nextOffset.getZ());
        return InteractionResult.SUCCESS_SERVER;
    }

    // Each axis of the placement offset may move at most 64 blocks.
    private static boolean offsetWithinNudgeLimit(BlockPos offset) {
        // The bounds are inclusive: an offset of (64,0,-64) passes, while (0,65,0) fails.
        return Math.abs(offset.getX()) <= 64
                && Math.abs(offset.getY()) <= 64
                && Math.abs(offset.getZ()) <= 64;
    }

    /**
     * With no area anchor, clicking an anchor candidate with an empty offhand on a blank or
     * rerecording stack stores a capture anchor and shows a scan preview. A second click on the
     * same block in the same dimension then captures the machine group. With an area anchor
     * present, the click instead picks the capture anchor for that area selection.
     */
    private static InteractionResult useCaptureAnchorSelection(
            UseOnContext context,
            ServerLevel level,
            Player player,
            BlockPos clickedPos,
            BlockState clickedState) {
        ItemStack blueprint = context.getItemInHand();
        ProjectionInteractionSession.StoredAreaAnchor areaAnchor =
                ProjectionInteractionSession.storedAreaAnchor(blueprint);
        ProjectionMarkerPlacement.ProjectionData offhandMassProjection = ProjectionMarkerPlacement.fromOffhand(
                player,
                hitResultFor(context),
                projectedClickedState(level, clickedPos, clickedState));
        boolean rerecording = rerecordTarget(blueprint).isPresent();
        if (areaAnchor == null) {
            if ((rerecording || !hasBlueprintPayload(blueprint))
                    && offhandMassProjection == null
                    && ProjectionAnchorResolver.isAnchorCandidate(clickedState)) {
                BlockPos anchor = clickedPos.immutable();
                ProjectionInteractionSession.StoredCaptureAnchor current =
                        ProjectionInteractionSession.storedCaptureAnchor(blueprint);
                String dimensionId = level.dimension().identifier().toString();
                // The second click confirms. The first click only stored the anchor and showed the
                // scanned group, so the player can inspect it before committing.
                if (current != null
                        && dimensionId.equals(current.dimension())
                        && current.pos().equals(anchor)) {
                    return captureMachineGroup(level, player, blueprint, anchor);
                }
                // Any other candidate replaces the stored anchor, which restarts the two-click
                // confirmation at the new block.
                ProjectionInteractionSession.storeCaptureAnchor(
                        blueprint,
                        anchor,
                        level.dimension().identifier().toString());
                send(player,
                        "message.etg_engineering.projection_blueprint.capture_anchor",
                        anchor.getX(), anchor.getY(), anchor.getZ());
                sendMachineGroupScanPreview(level, player, anchor);
                return InteractionResult.SUCCESS_SERVER;
            }
            // PASS lets useOn fall through to its later branches, for example when the clicked
            // block cannot be an anchor.
            return InteractionResult.PASS;
        }
        // A loaded blueprint that is not being rerecorded has no use for a capture anchor.
        if (!rerecording && hasBlueprintPayload(blueprint)) {
            return InteractionResult.PASS;
        }

        String dimensionId = level.dimension().identifier().toString();
        // An area anchor recorded in another dimension cannot bound a selection here, so it is
        // discarded together with the preview.
        if (!dimensionId.equals(areaAnchor.dimension())) {
            ProjectionInteractionSession.clearAreaAnchor(blueprint);
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.area_selection_dimension_cleared");
            return InteractionResult.SUCCESS_SERVER;
        }

        // An offhand projection means this selection will become a fill, so a capture anchor is
        // not accepted.
        if (offhandMassProjection != null) {
            send(player, "message.etg_engineering.projection_blueprint.area_pending_fill");
            return InteractionResult.SUCCESS_SERVER;
        }

        BlockPos anchor = clickedPos.immutable();
        ProjectionInteractionSession.storeCaptureAnchor(blueprint, anchor, dimensionId);
        send(player,
                "message.etg_engineering.projection_blueprint.capture_anchor",
                anchor.getX(), anchor.getY(), anchor.getZ());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Two-click selection. The first click stores the area anchor. A click in a different
     * dimension restarts the selection with itself as the new anchor. A second click in the same
     * dimension forms the volume between the two positions. Too-large volumes are refused. With an
     * empty offhand the volume is captured; with an offhand projection it is queued as a fill.
     */
    private static InteractionResult useAreaSelection(
            UseOnContext context,
            ServerLevel level,
            Player player,
            BlockPos clickedPos,
            BlockState clickedState) {
        ItemStack blueprint = context.getItemInHand();
        BlockPos selectedPos = clickedPos.immutable();
        String dimensionId = level.dimension().identifier().toString();
        ProjectionInteractionSession.StoredAreaAnchor current =
                ProjectionInteractionSession.storedAreaAnchor(blueprint);
        if (current == null) {
            ProjectionInteractionSession.storeAreaAnchor(blueprint, selectedPos, dimensionId);
            // Clearing the preview keeps a stale ghost from an earlier action from showing while
            // the second corner is chosen.
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.area_anchor",
                    selectedPos.getX(), selectedPos.getY(), selectedPos.getZ());
            return InteractionResult.SUCCESS_SERVER;
        }

        if (!dimensionId.equals(current.dimension())) {
            ProjectionInteractionSession.storeAreaAnchor(blueprint, selectedPos, dimensionId);
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.area_dimension_reset",
                    selectedPos.getX(), selectedPos.getY(), selectedPos.getZ());
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionMarkerPlacement.ProjectionData offhandMassProjection = ProjectionMarkerPlacement.fromOffhand(
                player,
                hitResultFor(context),
                projectedClickedState(level, clickedPos, clickedState));
        ProjectionVolume volume = ProjectionVolume.between(current.pos(), selectedPos);
        // The count is a long, so a very large selection such as 3000 by 3000 by 300 (2.7 billion
        // cells) is still counted correctly before the capacity check.
        long cellCount = volume.blockCount();
        // A refused size leaves the area anchor in place, so the player can retry with a nearer
        // second corner. The message quotes 262144 as the cap.
        if (!ProjectionCapacity.acceptsCellCount(cellCount)) {
            send(player,
                    "message.etg_engineering.projection_blueprint.area_too_large",
                    cellCount, 262144);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (offhandMassProjection == null) {
            return captureProjectionArea(level, player, blueprint, volume);
        }
        return queueFillArea(level, player, blueprint, volume, offhandMassProjection);
    }

    /**
     * Clears the scan preview first, then captures the connected group around the anchor under the
     * 262144 block cap. The refusal messages distinguish a group over the limit, one made only of
     * forbidden blocks, and an empty one. On success, the blueprint is stored, results are
     * reported and the main-hand preview is rebuilt so the new pending placement shows.
     */
    private static InteractionResult captureMachineGroup(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            BlockPos anchor) {
        ProjectionPreviewSync.clearFor(player);
        ProjectionMachineGroupCapture.Result result = ProjectionMachineGroupCapture.capture(
                level,
                anchor,
                captureSettingsFor(player),
                262144);
        if (result.limitExceeded()) {
            send(player, "message.etg_engineering.projection_blueprint.machine_group_too_large",
                    262144);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (!result.hasBlueprint()) {
            if (result.capture().forbiddenBlocks() > 0) {
                send(player, "message.etg_engineering.projection_blueprint.machine_group_forbidden",
                        result.capture().forbiddenBlocks());
            } else {
                send(player, "message.etg_engineering.projection_blueprint.machine_group_empty");
            }
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionCaptureService.Result capture = result.capture();
        // This assumes that a true hasBlueprint() means a blueprint is present; otherwise it
        // throws.
        ProjectionBlueprintData capturedProjection = capture.blueprint().orElseThrow();
        Optional<CaptureStorageResult> storageResult = storeCapturedBlueprint(
                level,
                player,
                blueprint,
                capturedProjection,
                "machine group capture",
                anchor);
        // Empty means a rerecord check failed, and storeCapturedBlueprint has already told the
        // player why, so no capture messages follow.
        if (storageResult.isEmpty()) {
            return InteractionResult.SUCCESS_SERVER;
        }
        sendMachineGroupCaptureResult(player, capture, capturedProjection);
        sendRerecordCaptureResult(player, storageResult.get());
        refreshMainHandBlueprintPreview(player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * A dry-run scan from the anchor that only previews. On the limit or on an empty result, the
     * preview is cleared so no outline from an earlier anchor lingers. Otherwise the snapshot is
     * sent and the discovered count and bounding size are reported.
     */
    private static void sendMachineGroupScanPreview(ServerLevel level, Player player, BlockPos anchor) {
        ProjectionMachineGroupCapture.Preview result = ProjectionMachineGroupCapture.preview(
                level,
                anchor,
                captureSettingsFor(player),
                262144);
        if (result.limitExceeded()) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.machine_group_too_large",
                    262144);
            return;
        }

        ProjectionPreviewSnapshot snapshot = result.snapshot().orElse(null);
        if (snapshot == null) {
            ProjectionPreviewSync.clearFor(player);
            return;
        }
        ProjectionPreviewSync.sendTo(player, snapshot);
        ProjectionVolume volume = snapshot.volume();
        send(player,
                "message.etg_engineering.projection_blueprint.machine_group_preview",
                result.discoveredBlocks(),
                volume.xSize(),
                volume.ySize(),
                volume.zSize());
    }

    /**
     * Chooses the capture anchor, then either asks for an explicit choice or captures. With an
     * ambiguous automatic resolution, the volume is saved as a pending anchor choice and
     * candidates are listed instead of capturing. After the player picks one through
     * selectPreviewAnchorCandidate, the next capture of the same area uses that stored anchor.
     */
    private static InteractionResult captureProjectionArea(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionVolume volume) {
        CaptureAnchorSelection anchorSelection = captureAnchorFor(level, blueprint, volume);
        // Invalid only when a manually stored capture anchor lies outside this volume.
        if (!anchorSelection.valid()) {
            send(player, "message.etg_engineering.projection_blueprint.capture_anchor_outside");
            return InteractionResult.SUCCESS_SERVER;
        }
        ProjectionAnchorResolver.Resolution automaticResolution = anchorSelection.defaultResolution();
        // Only an automatic resolution can demand a choice. A manually stored anchor has a null
        // resolution and goes straight to capture.
        if (requiresExplicitAnchorChoice(automaticResolution)) {
            ProjectionInteractionSession.storePendingAnchorChoice(
                    blueprint,
                    volume,
                    level.dimension().identifier().toString());
            sendCaptureAnchorChoiceRequired(level, player, volume, automaticResolution);
            return InteractionResult.SUCCESS_SERVER;
        }
        ProjectionCaptureService.Result capture = ProjectionCaptureService.capture(
                level,
                volume,
                captureSettingsFor(player),
                anchorSelection.anchorWorldPos());
        if (!capture.hasBlueprint()) {
            if (capture.forbiddenBlocks() > 0) {
                send(player, "message.etg_engineering.projection_blueprint.area_forbidden",
                        capture.forbiddenBlocks());
            } else {
                send(player, "message.etg_engineering.projection_blueprint.area_empty");
            }
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionBlueprintData capturedProjection = capture.blueprint().orElseThrow();
        Optional<CaptureStorageResult> storageResult = storeCapturedBlueprint(
                level,
                player,
                blueprint,
                capturedProjection,
                "area capture",
                anchorSelection.anchorWorldPos());
        if (storageResult.isEmpty()) {
            return InteractionResult.SUCCESS_SERVER;
        }
        sendCaptureResult(player, capture, volume);
        // The resolution is null when the anchor was chosen manually, so nothing is printed about
        // inference in that case.
        sendCaptureAnchorResolution(level, player, volume, automaticResolution);
        sendRerecordCaptureResult(player, storageResult.get());
        refreshMainHandBlueprintPreview(player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Without a rerecord, the stack's recording tags are replaced by the new embedded plan. The
     * transform is reset, and a pending placement is set at the capture anchor in this dimension
     * with no reference. With a rerecord, the library entry must still exist, match what was armed
     * and be editable by the player; any failure disarms the rerecord, messages the player and
     * returns empty. Success replaces the entry and leaves only the reference on the stack.
     */
    private static Optional<CaptureStorageResult> storeCapturedBlueprint(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionBlueprintData capturedProjection,
            String operationName,
            BlockPos placementAnchor) {
        Optional<RerecordTarget> rerecordTarget = rerecordTarget(blueprint);
        if (rerecordTarget.isEmpty()) {
            // Clearing and writing happen inside one update, and the order matters: clearing after
            // the write would erase the new plan.
            CustomData.update(
                    DataComponents.CUSTOM_DATA,
                    blueprint,
                    root -> {
                        clearBlueprintRecordingTags(root);
                        ProjectionBlueprintCodec.write(root, capturedProjection);
                    });
            // Identity, because the captured data is in the orientation it had in the world.
            ProjectionInteractionSession.storeTransform(blueprint, ProjectionTransform.IDENTITY);
            // The pending placement sits exactly where the structure was captured, so the first
            // preview overlays the original blocks.
            ProjectionInteractionSession.storePendingPlacement(blueprint, ProjectionPlacementConfirmation.of(
                    level.dimension().identifier().toString(),
                    placementAnchor,
                    ProjectionTransform.IDENTITY,
                    Optional.empty()));
            return Optional.of(new CaptureStorageResult(Optional.empty(), false));
        }

        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(level.getServer());
        RerecordTarget target = rerecordTarget.orElseThrow();
        // A null entry means the target id is no longer in the library.
        ProjectionBlueprintLibrary.Entry current = library.find(target.id()).orElse(null);
        if (current == null) {
            clearRerecord(blueprint);
            send(player,
                    "message.etg_engineering.projection_blueprint.rerecord_target_missing",
                    target.name(), target.id());
            return Optional.empty();
        }
        // Detects an entry that was edited since the rerecord was armed. Both the armed and the
        // current revision and checksum are reported, so the player can see the difference.
        if (!target.matches(current)) {
            clearRerecord(blueprint);
            send(player,
                    "message.etg_engineering.projection_blueprint.rerecord_target_changed",
                    target.name(),
                    target.id(),
                    target.revision(),
                    displayChecksum(target.checksum()),
                    current.revision(),
                    displayChecksum(current.checksum()));
            return Optional.empty();
        }
        if (!canMutateEntry(player, current)) {
            clearRerecord(blueprint);
            send(player,
                    "message.etg_engineering.projection_blueprint.rerecord_target_forbidden",
                    current.name(), current.id(), displayActor(current.author()));
            return Optional.empty();
        }

        // orElseThrow assumes replace succeeds for an id that find just returned; a failed replace
        // throws instead of leaving half-written stack state.
        ProjectionBlueprintReference reference = library.replace(
                target.id(),
                capturedProjection,
                player.getScoreboardName(),
                operationName).orElseThrow();
        ProjectionBlueprintReference.store(blueprint, reference);
        // The embedded plan is cleared so the stack carries only the library reference;
        // hasBlueprintPayload stays true through the reference.
        ProjectionBlueprintCodec.clear(blueprint);
        ProjectionInteractionSession.storeTransform(blueprint, ProjectionTransform.IDENTITY);
        ProjectionInteractionSession.clearAreaAnchor(blueprint);
        ProjectionInteractionSession.clearCaptureAnchor(blueprint);
        clearRerecord(blueprint);
        ProjectionInteractionSession.storePendingPlacement(blueprint, ProjectionPlacementConfirmation.of(
                level.dimension().identifier().toString(),
                placementAnchor,
                ProjectionTransform.IDENTITY,
                Optional.of(reference)));
        return Optional.of(new CaptureStorageResult(Optional.of(reference), true));
    }

    /**
     * Entry point for the pen's capture. It returns whether storage succeeded, and reports only
     * the rerecord update; capture counts are left to the caller.
     */
    static boolean storeCapturedBlueprintFromPen(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionBlueprintData capturedProjection,
            BlockPos placementAnchor) {
        Optional<CaptureStorageResult> storageResult = storeCapturedBlueprint(
                level,
                player,
                blueprint,
                capturedProjection,
                "blueprint pen capture",
                placementAnchor);
        storageResult.ifPresent(result -> sendRerecordCaptureResult(player, result));
        return storageResult.isPresent();
    }

    /**
     * Plain captures produce nothing here. A successful rerecord goes to chat rather than the
     * overlay that send uses, so the new revision and checksum stay readable.
     */
    private static void sendRerecordCaptureResult(Player player, CaptureStorageResult result) {
        if (!result.rerecorded()) {
            return;
        }
        ProjectionBlueprintReference reference = result.reference().orElseThrow();
        player.sendSystemMessage(Component.translatable(
                "message.etg_engineering.projection_blueprint.rerecord_updated",
                reference.name(),
                reference.id(),
                reference.revision(),
                displayChecksum(reference.checksum())));
    }

    /**
     * The library makes the decision, from the player's scoreboard name and operator status.
     */
    private static boolean canMutateEntry(Player player, ProjectionBlueprintLibrary.Entry entry) {
        return ProjectionBlueprintLibrary.canMutateEntry(
                player.getScoreboardName(),
                isOperator(player),
                entry);
    }

    /**
     * Without a server, for example in a level with none attached, the player is treated as a
     * non-operator.
     */
    private static boolean isOperator(Player player) {
        MinecraftServer server = player.level().getServer();
        return server != null && server.getPlayerList().isOp(player.nameAndId());
    }

    /**
     * Two-step fill confirmation. It finds the nearest reachable projector and requires that it
     * can start a build session. The first click, or a click with changed dimension, volume,
     * offhand projection, mode or pattern, stores a new pending fill and submits a preview plan. A
     * repeated identical click while planning only repeats the planning notice. Once planning has
     * finished, a repeated identical click confirms the fill.
     */
    private static InteractionResult queueFillArea(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionVolume volume,
            ProjectionMarkerPlacement.ProjectionData offhandMassProjection) {
        Optional<AreaProjectorBlockEntity> projector = ProjectionInteractionPreview.nearestReachableProjector(
                level,
                volume);
        if (projector.isEmpty()) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.area_no_projector");
            return InteractionResult.SUCCESS_SERVER;
        }
        AreaProjectorBlockEntity selectedProjector = projector.get();
        if (!selectedProjector.canStartBuildSession()) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.area_projector_busy");
            return InteractionResult.SUCCESS_SERVER;
        }

        ProjectionPlacementMode placementMode = storedPlacementMode(blueprint);
        ProjectionAreaPattern areaPattern = storedAreaPattern(blueprint);
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionInteractionSession.AreaFillConfirmation confirmation = ProjectionInteractionSession.AreaFillConfirmation.of(
                level.dimension().identifier().toString(),
                volume,
                offhandMassProjection,
                placementMode,
                areaPattern);
        Optional<ProjectionInteractionSession.AreaFillConfirmation> pending =
                ProjectionInteractionSession.pendingAreaFill(blueprint);
        // For example, if the pattern changes between clicks, the confirmations differ, so a fresh
        // plan is made instead of confirming the old preview.
        if (pending.isEmpty() || !pending.get().matches(confirmation)) {
            ProjectionInteractionSession.storePendingAreaFill(blueprint, confirmation);
            ProjectionInteractionPreview.submitAreaFillPreviewPlan(
                    player,
                    ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    placementMode,
                    areaPattern,
                    level,
                    volume,
                    offhandMassProjection,
                    selectedProjector,
                    plan -> {
                        Optional<ProjectionInteractionSession.AreaFillConfirmation> stillPending =
                                ProjectionInteractionSession.pendingAreaFill(blueprint);
                        // The plan finishes later. If the pending fill was replaced or cleared in
                        // the meantime, this result belongs to an outdated click and is discarded.
                        if (stillPending.isEmpty() || !stillPending.orElseThrow().matches(confirmation)) {
                            return;
                        }
                        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, plan);
                        ProjectionInteractionPreview.sendActionableAreaFillPreviewSnapshot(
                                player,
                                placementMode,
                                areaPattern,
                                level,
                                volume,
                                plan,
                                selectedProjector,
                                List.of());
                        // When nothing can be queued, the area anchor is cleared so the next click
                        // starts a new selection. For example, 12 satisfied of 12 tasks reports
                        // already satisfied, while fewer reports the blocking problems.
                        if (!plan.hasQueueableTasks()) {
                            ProjectionInteractionSession.clearAreaAnchor(blueprint);
                            if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                                send(player, "message.etg_engineering.projection_blueprint.area_already_satisfied");
                            } else {
                                send(player,
                                        "message.etg_engineering.projection_blueprint.area_blocked",
                                        preview.blockingProblems());
                            }
                            return;
                        }
                        ProjectionInteractionPreview.sendAreaFillPreview(player, preview, offhandMassProjection, placementSettings);
                    });
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return InteractionResult.SUCCESS_SERVER;
        }
        if (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return InteractionResult.SUCCESS_SERVER;
        }
        // The result of confirm is ignored, and the click counts as handled either way.
        ProjectionInteractionPreview.confirm(player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * No stored anchor gives the automatic resolution, with both fields set. A stored anchor from
     * another dimension is cleared and the automatic resolution is used. A stored anchor inside
     * the volume is used with a null resolution. A stored anchor outside the volume yields an
     * invalid selection.
     */
    private static CaptureAnchorSelection captureAnchorFor(
            ServerLevel level,
            ItemStack blueprint,
            ProjectionVolume volume) {
        ProjectionInteractionSession.StoredCaptureAnchor current =
                ProjectionInteractionSession.storedCaptureAnchor(blueprint);
        if (current == null) {
            ProjectionAnchorResolver.Resolution automaticResolution =
                    ProjectionAnchorResolver.resolveDefaultAnchor(level, volume);
            return new CaptureAnchorSelection(
                    automaticResolution.anchor(),
                    automaticResolution);
        }

        String dimensionId = level.dimension().identifier().toString();
        if (!dimensionId.equals(current.dimension())) {
            ProjectionInteractionSession.clearCaptureAnchor(blueprint);
            ProjectionAnchorResolver.Resolution automaticResolution =
                    ProjectionAnchorResolver.resolveDefaultAnchor(level, volume);
            return new CaptureAnchorSelection(
                    automaticResolution.anchor(),
                    automaticResolution);
        }

        if (!volume.contains(current.pos())) {
            return new CaptureAnchorSelection(null, null);
        }
        return new CaptureAnchorSelection(current.pos(), null);
    }

    /**
     * Default capture settings, tagged with the capturing player's UUID as the actor.
     */
    private static ProjectionCaptureService.Settings captureSettingsFor(Player player) {
        return ProjectionCaptureService.DEFAULT_SETTINGS.withActor(player.getUUID());
    }

    /**
     * Placement of a loaded blueprint. Without a player, it reports success and changes nothing.
     * The target anchor comes from the clicked block and face, and the volume from the stored
     * transform. The pending placement is stored before planning so the callback can check it.
     * Without a projector, the plan is visual only; with one, it is checked against that
     * projector. Either way, the result is reported when the plan completes.
     */
    private static InteractionResult queueCapturedProjection(
            UseOnContext context,
            ServerLevel level,
            @Nullable Player player,
            ProjectionInteractionPreview.LoadedBlueprint loadedBlueprint) {
        if (player == null) {
            return InteractionResult.SUCCESS_SERVER;
        }
        ProjectionBlueprintData capturedProjection = loadedBlueprint.data();
        ItemStack blueprint = context.getItemInHand();
        ProjectionTransform transform = ProjectionInteractionSession.storedTransform(blueprint);
        ProjectionPlacementSettings placementSettings = storedPlacementSettings(blueprint);
        BlockPos targetAnchor = capturedProjection.placementAnchorWorldPos(
                context.getClickedPos(),
                context.getClickedFace());
        ProjectionVolume volume = capturedProjection.volumeAtAnchor(targetAnchor, transform);
        ProjectionPlacementConfirmation pendingPlacement = ProjectionPlacementConfirmation.of(
                level.dimension().identifier().toString(),
                targetAnchor,
                transform,
                loadedBlueprint.reference());
        // This pending placement is what a later confirm acts on, and what the callbacks compare
        // against.
        ProjectionInteractionSession.storePendingPlacement(blueprint, pendingPlacement);

        Optional<AreaProjectorBlockEntity> projector =
                ProjectionInteractionPreview.nearestProjectorForBlueprint(level, targetAnchor, volume);
        ProjectionPlacementMode placementMode = storedPlacementMode(blueprint);
        if (projector.isEmpty()) {
            ProjectionInteractionPreview.submitVisualOnlyBlueprintPreviewPlan(
                    player,
                    ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    placementMode,
                    level,
                    capturedProjection,
                    targetAnchor,
                    transform,
                    volume,
                    plan -> {
                        // Stale-result guard. A newer click stores a different placement, and a
                        // mode cycle changes the stored mode; either case drops this plan.
                        if (ProjectionInteractionSession.pendingPlacement(blueprint)
                                .filter(pendingPlacement::equals)
                                .isEmpty()
                                || storedPlacementMode(blueprint) != placementMode) {
                            return;
                        }
                        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, plan);
                        ProjectionInteractionPreview.sendVisualOnlyBlueprintPreviewSnapshot(
                                player,
                                placementMode,
                                level,
                                volume,
                                plan);
                        if (!plan.hasQueueableTasks()) {
                            if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                                send(player, "message.etg_engineering.projection_blueprint.projection_already_satisfied");
                            } else {
                                send(player,
                                        "message.etg_engineering.projection_blueprint.projection_blocked",
                                        preview.blockingProblems());
                            }
                            return;
                        }
                        ProjectionInteractionPreview.sendProjectionPreview(player, preview, placementSettings);
                    });
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return InteractionResult.SUCCESS_SERVER;
        }

        // The same flow as above, but planned against the selected projector so the snapshot can
        // reflect it.
        AreaProjectorBlockEntity selectedProjector = projector.get();
        ProjectionInteractionPreview.submitBlueprintPreviewPlan(
                player,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                placementMode,
                level,
                capturedProjection,
                targetAnchor,
                transform,
                volume,
                selectedProjector,
                plan -> {
                    if (ProjectionInteractionSession.pendingPlacement(blueprint)
                            .filter(pendingPlacement::equals)
                            .isEmpty()
                            || storedPlacementMode(blueprint) != placementMode) {
                        return;
                    }
                    ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, plan);
                    ProjectionInteractionPreview.sendPreviewSnapshot(
                            player,
                            ProjectionPreviewSnapshot.Source.BLUEPRINT,
                            placementMode,
                            level,
                            volume,
                            plan,
                            selectedProjector,
                            List.of());
                    if (!plan.hasQueueableTasks()) {
                        if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                            send(player, "message.etg_engineering.projection_blueprint.projection_already_satisfied");
                        } else {
                            send(player,
                                    "message.etg_engineering.projection_blueprint.projection_blocked",
                                    preview.blockingProblems());
                        }
                        return;
                    }
                    ProjectionInteractionPreview.sendProjectionPreview(player, preview, placementSettings);
                });
        send(player, "message.etg_engineering.projection_blueprint.preview_planning");
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * For a marker backed by a marker block entity, returns the state it projects; for any other
     * block it returns null.
     */
    private static @Nullable BlockState projectedClickedState(Level level, BlockPos clickedPos, BlockState clickedState) {
        return clickedState.is(ModBlocks.PROJECTION_MARKER.get()) && level.getBlockEntity(clickedPos)
                instanceof ProjectionMarkerBlockEntity marker
                ? marker.projectedState()
                : null;
    }

    /**
     * Rebuilds the hit result from the context for the marker APIs, which take a BlockHitResult.
     */
    private static BlockHitResult hitResultFor(UseOnContext context) {
        return new BlockHitResult(
                context.getClickLocation(),
                context.getClickedFace(),
                context.getClickedPos(),
                context.isInside());
    }

    public static void armRerecord(ItemStack stack, ProjectionBlueprintReference reference) {
        ProjectionInteractionSession.armRerecord(stack, reference);
    }

    public static boolean clearRerecord(ItemStack stack) {
        return ProjectionInteractionSession.clearRerecord(stack);
    }

    /**
     * Copies the session's rerecord target into the public record, whose constructor normalises
     * null and blank fields.
     */
    public static Optional<RerecordTarget> rerecordTarget(ItemStack stack) {
        return ProjectionInteractionSession.rerecordTarget(stack)
                .map(target -> new RerecordTarget(
                        target.id(),
                        target.name(),
                        target.revision(),
                        target.checksum()));
    }

    /**
     * Either source counts as a payload: a library reference or a plan embedded in the stack.
     */
    public static boolean hasBlueprintPayload(ItemStack stack) {
        return ProjectionBlueprintReference.read(stack).isPresent()
                || ProjectionBlueprintCodec.hasEmbeddedPlan(stack);
    }

    /**
     * Blank means no recording state of any kind, including a changed mode, pattern or transform.
     * A stack whose only change is its placement mode is therefore not blank.
     */
    public static boolean isBlankBlueprint(ItemStack stack) {
        return stack.getItem() instanceof ProjectionBlueprintItem && !hasBlueprintRecordingState(stack);
    }

    /**
     * The null check runs before the stack is touched. All recording tags, including any embedded
     * plan, are wiped and then the reference is written, in one update.
     */
    public static void storeDownloadedReference(ItemStack stack, ProjectionBlueprintReference reference) {
        Objects.requireNonNull(reference, "reference");
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                root -> {
                    clearBlueprintRecordingTags(root);
                    ProjectionBlueprintReference.write(root, reference);
                });
    }

    public static boolean hasPendingPlacement(ItemStack stack) {
        return ProjectionInteractionSession.pendingPlacement(stack).isPresent();
    }

    /**
     * A read-only snapshot of every session field, used for inspection; the stack is not modified.
     */
    public static ProjectionBlueprintDebugState debugState(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        ProjectionInteractionSession.StoredAreaAnchor areaAnchor =
                ProjectionInteractionSession.storedAreaAnchor(stack);
        ProjectionInteractionSession.StoredCaptureAnchor captureAnchor =
                ProjectionInteractionSession.storedCaptureAnchor(stack);
        return new ProjectionBlueprintDebugState(
                stack.getItem() instanceof ProjectionBlueprintItem,
                ProjectionBlueprintReference.read(stack).isPresent(),
                ProjectionBlueprintCodec.hasEmbeddedPlan(stack),
                capturedProjectionSummary(stack).isPresent(),
                ProjectionInteractionSession.pendingPlacement(stack),
                areaAnchor == null ? Optional.empty() : Optional.of(new ProjectionAnchorDebug(
                        areaAnchor.pos(),
                        areaAnchor.dimension())),
                captureAnchor == null ? Optional.empty() : Optional.of(new ProjectionAnchorDebug(
                        captureAnchor.pos(),
                        captureAnchor.dimension())),
                ProjectionInteractionSession.pendingAreaFill(stack).isPresent(),
                ProjectionInteractionSession.pendingAnchorChoice(stack).isPresent(),
                rerecordTarget(stack).isPresent(),
                storedPlacementMode(stack),
                ProjectionInteractionSession.storedTransform(stack));
    }

    /**
     * Server-only. It resolves the held blueprint, refuses with a message when there is none or
     * nothing is recorded, and otherwise wipes every recording tag and clears the preview. The
     * return value tells the caller whether anything was cleared.
     */
    public static boolean clearHeldRecording(Player player) {
        Objects.requireNonNull(player, "player");
        if (player.level().isClientSide()) {
            return false;
        }

        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.clear_no_blueprint");
            return false;
        }
        if (!hasBlueprintRecordingState(blueprint)) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.clear_no_recording");
            return false;
        }

        CustomData.update(
                DataComponents.CUSTOM_DATA,
                blueprint,
                ProjectionBlueprintItem::clearBlueprintRecordingTags);
        ProjectionPreviewSync.clearFor(player);
        send(player, "message.etg_engineering.projection_blueprint.clear_recording");
        return true;
    }

    /**
     * Without sneaking, the key only prints a hint and leaves the stack unchanged.
     */
    public static boolean clearHeldRecordingFromKey(Player player) {
        Objects.requireNonNull(player, "player");
        if (!player.isSecondaryUseActive()) {
            send(player, "message.etg_engineering.projection_blueprint.clear_requires_sneak");
            return false;
        }
        return clearHeldRecording(player);
    }

    /**
     * Any departure from defaults counts as state: placement mode other than EMPTY_ONLY, pattern
     * other than SOLID, a transform other than identity, or raw session data. Such stacks can
     * therefore be cleared and are not treated as blank.
     */
    private static boolean hasBlueprintRecordingState(ItemStack stack) {
        return hasBlueprintPayload(stack)
                || ProjectionInteractionSession.pendingPlacement(stack).isPresent()
                || ProjectionInteractionSession.pendingAreaFill(stack).isPresent()
                || ProjectionInteractionSession.storedAreaAnchor(stack) != null
                || ProjectionInteractionSession.storedCaptureAnchor(stack) != null
                || ProjectionInteractionSession.pendingAnchorChoice(stack).isPresent()
                || rerecordTarget(stack).isPresent()
                || ProjectionInteractionSession.hasRawSessionState(stack)
                || storedPlacementMode(stack) != ProjectionPlacementMode.EMPTY_ONLY
                || storedAreaPattern(stack) != ProjectionAreaPattern.SOLID
                || !ProjectionInteractionSession.storedTransform(stack).equals(ProjectionTransform.IDENTITY);
    }

    /**
     * Works on a raw root tag, so it can be used inside CustomData.update and combined with a
     * write in the same update.
     */
    private static void clearBlueprintRecordingTags(CompoundTag root) {
        ProjectionBlueprintReference.clear(root);
        ProjectionBlueprintCodec.clear(root);
        ProjectionInteractionSession.clearAllTags(root);
    }

    private static void refreshPendingBlueprintPreviewAfterTransformChange(
            Level level,
            Player player,
            ItemStack blueprint) {
        ProjectionInteractionPreview.refreshAfterTransformChange(level, player, blueprint);
    }

    public static ProjectionPlacementSettings storedPlacementSettings(ItemStack stack) {
        return storedPlacementMode(stack).settings();
    }

    public static Component placementModeName(ItemStack stack) {
        return placementModeName(storedPlacementMode(stack));
    }

    public static Component placementModeName(ProjectionPlacementSettings settings) {
        return placementModeName(ProjectionPlacementMode.fromSettings(settings));
    }

    public static Component placementModeName(ProjectionPlacementMode mode) {
        return Component.translatable(mode.translationKey());
    }

    public static Component areaPatternName(ItemStack stack) {
        return Component.translatable(storedAreaPattern(stack).translationKey());
    }

    /**
     * The preview is cleared because it was planned under the old mode. Pending callbacks also
     * compare the mode, so their results are dropped.
     */
    private static InteractionResult cyclePlacementMode(ItemStack stack, Player player) {
        ProjectionPlacementMode next = storedPlacementMode(stack).next();
        storePlacementMode(stack, next);
        ProjectionPreviewSync.clearFor(player);
        send(player, "message.etg_engineering.projection_blueprint.placement_mode", placementModeName(next));
        return InteractionResult.SUCCESS_SERVER;
    }

    public static boolean applyPreviewPlacementMode(Player player, ProjectionPlacementMode placementMode) {
        return ProjectionInteractionPreview.applyPlacementMode(player, placementMode);
    }

    public static boolean applyPreviewAreaPattern(Player player, ProjectionAreaPattern areaPattern) {
        return ProjectionInteractionPreview.applyAreaPattern(player, areaPattern);
    }

    public static boolean confirmPreview(Player player) {
        return ProjectionInteractionPreview.confirm(player);
    }

    public static boolean confirmPreview(Player player, ProjectionPlacementMode expectedPlacementMode) {
        return ProjectionInteractionPreview.confirm(player, expectedPlacementMode);
    }

    public static boolean confirmPreview(Player player, ProjectionPreviewReview expectedReview) {
        return ProjectionInteractionPreview.confirm(player, expectedReview);
    }

    public static boolean queuePendingPlacementAtProjector(
            ServerLevel level,
            Player player,
            AreaProjectorBlockEntity selectedProjector,
            ItemStack blueprint) {
        return ProjectionInteractionPreview.queuePendingPlacementAtProjector(
                level,
                player,
                selectedProjector,
                blueprint);
    }

    public static boolean sendPendingPlacementPreviewAtProjector(
            ServerLevel level,
            Player player,
            AreaProjectorBlockEntity selectedProjector,
            ItemStack blueprint) {
        return ProjectionInteractionPreview.sendPendingPlacementPreviewAtProjector(
                level,
                player,
                selectedProjector,
                blueprint);
    }

    public static boolean resetDraftAtProjector(Player player, AreaProjectorBlockEntity selectedProjector) {
        return ProjectionInteractionPreview.resetDraftAtProjector(player, selectedProjector);
    }

    public static boolean cancelProjectionAtProjector(Player player, AreaProjectorBlockEntity selectedProjector) {
        return ProjectionInteractionPreview.cancelProjectionAtProjector(player, selectedProjector);
    }

    public static boolean saveDraftAtProjector(
            Player player,
            AreaProjectorBlockEntity selectedProjector,
            boolean confirmOverwrite) {
        return ProjectionInteractionPreview.saveDraftAtProjector(player, selectedProjector, confirmOverwrite);
    }

    public static boolean refreshMainHandBlueprintPreview(Player player) {
        return ProjectionInteractionPreview.refreshMainHand(player);
    }

    public static boolean refreshPreview(Player player) {
        return ProjectionInteractionPreview.refresh(player);
    }

    public static boolean refreshPreview(Player player, ProjectionPlacementMode expectedPlacementMode) {
        return ProjectionInteractionPreview.refresh(player, expectedPlacementMode);
    }

    public static boolean refreshPreview(
            Player player,
            ProjectionPlacementMode expectedPlacementMode,
            ProjectionAreaPattern expectedAreaPattern) {
        return ProjectionInteractionPreview.refresh(player, expectedPlacementMode, expectedAreaPattern);
    }

    public static boolean pullPreviewMaterials(Player player) {
        return ProjectionInteractionPreview.pullMaterials(player);
    }

    public static boolean pullPreviewMaterials(Player player, ProjectionPlacementMode expectedPlacementMode) {
        return ProjectionInteractionPreview.pullMaterials(player, expectedPlacementMode);
    }

    public static boolean pullPreviewMaterials(
            Player player,
            ProjectionPlacementMode expectedPlacementMode,
            ProjectionAreaPattern expectedAreaPattern) {
        return ProjectionInteractionPreview.pullMaterials(player, expectedPlacementMode, expectedAreaPattern);
    }

    public static boolean cancelPreview(Player player) {
        return ProjectionInteractionPreview.cancel(player);
    }

    /**
     * Server-only, and only while capturing, which means a blank stack or an armed rerecord. The
     * chosen block must be loaded and still an anchor candidate. If an area selection exists, it
     * must also match the pending anchor choice. The block is then stored as the capture anchor
     * and the matching preview is redrawn.
     */
    public static boolean selectPreviewAnchorCandidate(Player player, BlockPos pos) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(pos, "pos");
        if (player.level().isClientSide()) {
            return false;
        }

        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_no_blueprint");
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }

        boolean rerecording = rerecordTarget(blueprint).isPresent();
        if (!rerecording && hasBlueprintPayload(blueprint)) {
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_not_capturing");
            return false;
        }

        String dimensionId = level.dimension().identifier().toString();
        ProjectionInteractionSession.StoredAreaAnchor areaAnchor =
                ProjectionInteractionSession.storedAreaAnchor(blueprint);
        // An area anchor from another dimension invalidates the whole selection, so both anchors
        // are dropped.
        if (areaAnchor != null && !dimensionId.equals(areaAnchor.dimension())) {
            ProjectionInteractionSession.clearAreaAnchor(blueprint);
            ProjectionInteractionSession.clearCaptureAnchor(blueprint);
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_stale");
            return false;
        }

        // isLoaded is checked first, so an unloaded position is rejected before its block state is
        // read.
        if (!level.isLoaded(pos) || !ProjectionAnchorResolver.isAnchorCandidate(level.getBlockState(pos))) {
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_stale");
            return false;
        }

        ProjectionInteractionSession.PendingAnchorChoice selectedAnchorChoiceForPreview = null;
        if (areaAnchor != null) {
            if (!matchesPendingAnchorChoice(level, player, blueprint, areaAnchor, pos, dimensionId)) {
                return false;
            }
            selectedAnchorChoiceForPreview = ProjectionInteractionSession.pendingAnchorChoice(blueprint).orElse(null);
        }

        ProjectionInteractionSession.storeCaptureAnchor(blueprint, pos, dimensionId);
        send(player,
                "message.etg_engineering.projection_blueprint.preview_anchor_selected",
                pos.getX(), pos.getY(), pos.getZ());
        // With a pending choice, the candidate preview is redrawn with this selection marked.
        // Without an area selection, the machine-group scan preview is shown, as after a
        // capture-anchor click.
        if (selectedAnchorChoiceForPreview != null) {
            sendSelectedAnchorCandidatePreview(level, player, selectedAnchorChoiceForPreview, pos);
        } else if (areaAnchor == null) {
            sendMachineGroupScanPreview(level, player, pos);
        }
        return true;
    }

    /**
     * Re-resolves the pending volume against the current world and sends the candidate preview
     * with the selected block passed in. With no candidates, nothing is sent.
     */
    private static void sendSelectedAnchorCandidatePreview(
            ServerLevel level,
            Player player,
            ProjectionInteractionSession.PendingAnchorChoice pendingChoice,
            BlockPos selectedPos) {
        ProjectionAnchorResolver.Resolution resolution =
                ProjectionAnchorResolver.resolveDefaultAnchor(level, pendingChoice.volume());
        if (resolution.candidates().isEmpty()) {
            return;
        }
        ProjectionPreviewSync.sendTo(
                player,
                ProjectionAnchorPreview.fromResolution(
                        level,
                        pendingChoice.volume(),
                        resolution,
                        262144,
                        selectedPos));
    }

    /**
     * Stale when there is no pending choice, it was made in another dimension, its volume no
     * longer holds both the area anchor and the selection, or the selection is not among the
     * current candidates. Only the first case also discards the pending choice and the preview.
     */
    private static boolean matchesPendingAnchorChoice(
            ServerLevel level,
            Player player,
            ItemStack blueprint,
            ProjectionInteractionSession.StoredAreaAnchor areaAnchor,
            BlockPos selectedPos,
            String dimensionId) {
        Optional<ProjectionInteractionSession.PendingAnchorChoice> pendingChoice =
                ProjectionInteractionSession.pendingAnchorChoice(blueprint);
        if (pendingChoice.isEmpty() || !dimensionId.equals(pendingChoice.get().dimension())) {
            ProjectionInteractionSession.clearPendingAnchorChoice(blueprint);
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_stale");
            return false;
        }

        ProjectionInteractionSession.PendingAnchorChoice choice = pendingChoice.get();
        if (!choice.volume().contains(areaAnchor.pos()) || !choice.volume().contains(selectedPos)) {
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_stale");
            return false;
        }

        // Candidates are recomputed from the live world, so a block that changed since the list
        // was shown is rejected.
        boolean matchesCandidate = ProjectionAnchorResolver.candidates(level, choice.volume()).stream()
                .anyMatch(candidate -> candidate.pos().equals(selectedPos));
        if (!matchesCandidate) {
            send(player, "message.etg_engineering.projection_blueprint.preview_anchor_stale");
        }
        return matchesCandidate;
    }

    public static ItemStack heldProjectionBlueprint(Player player) {
        return ProjectionInteractionPreview.heldProjectionBlueprint(player);
    }

    /**
     * Any delta is allowed, but the resulting offset must stay within the nudge limit. For
     * example, an x offset of 60 plus dx 10 gives 70 and is refused.
     */
    public static boolean nudgeHeldProjection(Player player, int dx, int dy, int dz) {
        Objects.requireNonNull(player, "player");
        return adjustHeldBlueprintTransform(
                player,
                transform -> new ProjectionTransform(
                        transform.rotation(),
                        transform.mirrorX(),
                        transform.mirrorZ(),
                        transform.offset().offset(dx, dy, dz)),
                "message.etg_engineering.projection_blueprint.offset");
    }

    /**
     * Rotation steps one position in either direction; the mirrors and the offset stay as they
     * were.
     */
    public static boolean rotateHeldProjection(Player player, boolean counterClockwise) {
        Objects.requireNonNull(player, "player");
        return adjustHeldBlueprintTransform(
                player,
                transform -> new ProjectionTransform(
                        counterClockwise ? transform.rotation().previousClockwise() : transform.rotation().nextClockwise(),
                        transform.mirrorX(),
                        transform.mirrorZ(),
                        transform.offset()),
                "message.etg_engineering.projection_blueprint.rotation");
    }

    /**
     * Flips only the named axis. An axis other than X or Z leaves the transform unchanged, but it
     * is still stored and reported.
     */
    public static boolean mirrorHeldProjection(Player player, Direction.Axis axis) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(axis, "axis");
        return adjustHeldBlueprintTransform(
                player,
                transform -> new ProjectionTransform(
                        transform.rotation(),
                        axis == Direction.Axis.X ? !transform.mirrorX() : transform.mirrorX(),
                        axis == Direction.Axis.Z ? !transform.mirrorZ() : transform.mirrorZ(),
                        transform.offset()),
                "message.etg_engineering.projection_blueprint.mirror");
    }

    /**
     * Sets the offset to zero while keeping the rotation and mirror flags.
     */
    public static boolean resetHeldProjectionOffset(Player player) {
        Objects.requireNonNull(player, "player");
        return adjustHeldBlueprintTransform(
                player,
                transform -> new ProjectionTransform(
                        transform.rotation(),
                        transform.mirrorX(),
                        transform.mirrorZ(),
                        BlockPos.ZERO),
                "message.etg_engineering.projection_blueprint.offset");
    }

    /**
     * Shared path for key-driven transform edits. The base is the pending placement's transform
     * when one exists, otherwise the stored one, so each edit builds on what is being previewed.
     * Every edit passes the offset limit, not only nudges. Then it stores, refreshes and reports.
     */
    private static boolean adjustHeldBlueprintTransform(
            Player player,
            UnaryOperator<ProjectionTransform> update,
            String messageKey) {
        if (player.level().isClientSide()) {
            return false;
        }

        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty() || !hasBlueprintPayload(blueprint)) {
            ProjectionPreviewSync.clearFor(player);
            send(player, "message.etg_engineering.projection_blueprint.preview_settings_no_blueprint");
            return false;
        }

        // Starting from the pending placement's transform means repeated key presses compound on
        // the previewed transform.
        ProjectionTransform current = ProjectionInteractionSession.pendingPlacement(blueprint)
                .map(ProjectionPlacementConfirmation::transform)
                .orElseGet(() -> ProjectionInteractionSession.storedTransform(blueprint));
        ProjectionTransform updated = update.apply(current);
        if (!offsetWithinNudgeLimit(updated.offset())) {
            send(player,
                    "message.etg_engineering.projection_blueprint.offset_limit",
                    64);
            return false;
        }

        ProjectionInteractionSession.storeTransformPreservingPending(blueprint, updated);
        refreshPendingBlueprintPreviewAfterTransformChange(player.level(), player, blueprint);
        sendTransformUpdate(player, messageKey, updated);
        return true;
    }

    /**
     * The message arguments depend on the key: the rotation name, the mirror name, or, for any
     * other key, the offset coordinates.
     */
    private static void sendTransformUpdate(Player player, String messageKey, ProjectionTransform transform) {
        if ("message.etg_engineering.projection_blueprint.rotation".equals(messageKey)) {
            send(player, messageKey, rotationName(transform.rotation()));
        } else if ("message.etg_engineering.projection_blueprint.mirror".equals(messageKey)) {
            send(player, messageKey, mirrorName(transform));
        } else {
            send(player, messageKey, transform.offset().getX(), transform.offset().getY(), transform.offset().getZ());
        }
    }

    public static ProjectionPlacementMode storedPlacementMode(ItemStack stack) {
        return ProjectionInteractionSession.storedPlacementMode(stack);
    }

    public static void storePlacementMode(ItemStack stack, ProjectionPlacementMode placementMode) {
        ProjectionInteractionSession.storePlacementMode(stack, placementMode);
    }

    public static ProjectionAreaPattern storedAreaPattern(ItemStack stack) {
        return ProjectionInteractionSession.storedAreaPattern(stack);
    }

    public static void storeAreaPattern(ItemStack stack, ProjectionAreaPattern areaPattern) {
        ProjectionInteractionSession.storeAreaPattern(stack, areaPattern);
    }

    private static ProjectionTransform rotateClockwise(ProjectionTransform transform) {
        return new ProjectionTransform(
                transform.rotation().nextClockwise(),
                transform.mirrorX(),
                transform.mirrorZ(),
                transform.offset());
    }

    /**
     * The player's facing picks the axis. Facing east or west flips mirrorX; any other facing
     * flips mirrorZ.
     */
    private static ProjectionTransform toggleMirror(ProjectionTransform transform, Direction facing) {
        boolean mirrorX = facing.getAxis() == Direction.Axis.X;
        return new ProjectionTransform(
                transform.rotation(),
                mirrorX ? !transform.mirrorX() : transform.mirrorX(),
                mirrorX ? transform.mirrorZ() : !transform.mirrorZ(),
                transform.offset());
    }

    /**
     * A reference is summarised from the metadata it carries, without loading the library. An
     * embedded plan is decoded and its material bill computed, with revision 0. Both use the
     * stored transform, not a pending placement's transform.
     */
    public static Optional<ProjectionSummary> capturedProjectionSummary(ItemStack stack) {
        ProjectionTransform transform = ProjectionInteractionSession.storedTransform(stack);
        Optional<ProjectionSummary> reference = ProjectionBlueprintReference.read(stack)
                .map(ref -> new ProjectionSummary(
                        ref.blockCount(),
                        ref.xSize(),
                        ref.ySize(),
                        ref.zSize(),
                        ref.materialCount(),
                        ref.materialTypes(),
                        ref.revision(),
                        ref.anchorOffset(),
                        transform.rotation(),
                        transform.mirrorX(),
                        transform.mirrorZ(),
                        transform.offset()));
        if (reference.isPresent()) {
            return reference;
        }
        return ProjectionBlueprintCodec.read(stack)
                .map(blueprint -> {
                    ProjectionMaterialBill bill = ProjectionMaterialBill.fromBlueprint(blueprint);
                    return new ProjectionSummary(
                            blueprint.blockCount(),
                            blueprint.xSize(),
                            blueprint.ySize(),
                            blueprint.zSize(),
                            bill.totalItemCount(),
                            bill.distinctMaterialCount(),
                            0,
                            blueprint.anchorOffset(),
                            transform.rotation(),
                            transform.mirrorX(),
                            transform.mirrorZ(),
                            transform.offset());
                });
    }

    /**
     * Messages appear in the action-bar overlay. Longer results, such as anchor lists and rerecord
     * updates, use chat instead.
     */
    private static void send(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /**
     * A null or blank author is shown as "unknown".
     */
    private static String displayActor(String actor) {
        return actor == null || actor.isBlank() ? "unknown" : actor;
    }

    /**
     * A null or blank checksum is shown as "none".
     */
    private static String displayChecksum(String checksum) {
        return checksum == null || checksum.isBlank() ? "none" : checksum;
    }

    public static Component rotationName(ProjectionRotation rotation) {
        return Component.translatable("tooltip.etg_engineering.projection_blueprint.rotation." + rotation.id());
    }

    public static Component mirrorName(ProjectionSummary summary) {
        return mirrorName(summary.mirrorX(), summary.mirrorZ());
    }

    /**
     * Locale.ROOT keeps the key stable when the default locale changes letter case, as the Turkish
     * dotted and dotless i do.
     */
    public static Component verificationStatusName(ProjectionVerificationStatus status) {
        return Component.translatable(
                "tooltip.etg_engineering.projection_blueprint.status." + status.name().toLowerCase(Locale.ROOT));
    }

    public static Component mirrorName(ProjectionTransform transform) {
        return mirrorName(transform.mirrorX(), transform.mirrorZ());
    }

    /**
     * Packs the two flags into a number, X as 1 and Z as 2. For example, mirrorZ alone gives 2
     * ("z"), both give 3 ("xz"), and neither gives 0 ("none").
     */
    private static Component mirrorName(boolean mirrorX, boolean mirrorZ) {
        String key = switch ((mirrorX ? 1 : 0) + (mirrorZ ? 2 : 0)) {
            case 1 -> "x";
            case 2 -> "z";
            case 3 -> "xz";
            default -> "none";
        };
        return Component.translatable("tooltip.etg_engineering.projection_blueprint.mirror." + key);
    }

    /**
     * Exactly one message is sent. The mixed case is tested first so that both warning counts
     * appear together.
     */
    private static void sendCaptureResult(Player player, ProjectionCaptureService.Result capture, ProjectionVolume volume) {
        if (capture.unsupportedBlockEntities() > 0 && capture.forbiddenBlocks() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.area_captured_with_mixed_warnings",
                    capture.capturedBlocks(), volume.xSize(), volume.ySize(), volume.zSize(),
                    capture.unsupportedBlockEntities(), capture.forbiddenBlocks());
            return;
        }
        if (capture.forbiddenBlocks() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.area_captured_with_forbidden",
                    capture.capturedBlocks(), volume.xSize(), volume.ySize(), volume.zSize(), capture.forbiddenBlocks());
            return;
        }
        if (capture.unsupportedBlockEntities() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.area_captured_with_warnings",
                    capture.capturedBlocks(), volume.xSize(), volume.ySize(), volume.zSize(),
                    capture.unsupportedBlockEntities());
            return;
        }
        send(player, "message.etg_engineering.projection_blueprint.area_captured",
                capture.capturedBlocks(), volume.xSize(), volume.ySize(), volume.zSize());
    }

    /**
     * The sizes come from the blueprint, because a machine group has no player-selected volume.
     */
    private static void sendMachineGroupCaptureResult(
            Player player,
            ProjectionCaptureService.Result capture,
            ProjectionBlueprintData blueprint) {
        if (capture.unsupportedBlockEntities() > 0 && capture.forbiddenBlocks() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.machine_group_captured_with_mixed_warnings",
                    capture.capturedBlocks(), blueprint.xSize(), blueprint.ySize(), blueprint.zSize(),
                    capture.unsupportedBlockEntities(), capture.forbiddenBlocks());
            return;
        }
        if (capture.forbiddenBlocks() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.machine_group_captured_with_forbidden",
                    capture.capturedBlocks(), blueprint.xSize(), blueprint.ySize(), blueprint.zSize(),
                    capture.forbiddenBlocks());
            return;
        }
        if (capture.unsupportedBlockEntities() > 0) {
            send(player, "message.etg_engineering.projection_blueprint.machine_group_captured_with_warnings",
                    capture.capturedBlocks(), blueprint.xSize(), blueprint.ySize(), blueprint.zSize(),
                    capture.unsupportedBlockEntities());
            return;
        }
        send(player, "message.etg_engineering.projection_blueprint.machine_group_captured",
                capture.capturedBlocks(), blueprint.xSize(), blueprint.ySize(), blueprint.zSize());
    }

    /**
     * Explains how an automatic anchor was picked; a manual anchor arrives as null and prints
     * nothing. Unique kinds report the inferred position. Ambiguous kinds report the count, show
     * the candidate preview and list the candidates.
     */
    private static void sendCaptureAnchorResolution(
            ServerLevel level,
            Player player,
            ProjectionVolume volume,
            ProjectionAnchorResolver.@Nullable Resolution resolution) {
        if (resolution == null) {
            return;
        }
        BlockPos anchor = resolution.anchor();
        if (resolution.kind() == ProjectionAnchorResolver.ResolutionKind.UNIQUE_ANCHOR_BLOCK) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_inferred_block",
                    anchor.getX(), anchor.getY(), anchor.getZ()));
            return;
        }
        if (resolution.kind() == ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_ANCHOR_BLOCKS) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_ambiguous_blocks",
                    resolution.anchorBlockCount()));
            sendCaptureAnchorCandidatePreview(level, player, volume, resolution);
            sendCaptureAnchorCandidates(player, resolution);
            return;
        }
        if (resolution.kind() == ProjectionAnchorResolver.ResolutionKind.UNIQUE_MACHINE_CONTROLLER) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_inferred",
                    anchor.getX(), anchor.getY(), anchor.getZ()));
            return;
        }
        if (resolution.kind() == ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_MACHINE_CONTROLLERS) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_ambiguous",
                    resolution.machineControllerCount()));
            sendCaptureAnchorCandidatePreview(level, player, volume, resolution);
            sendCaptureAnchorCandidates(player, resolution);
        }
    }

    /**
     * Null, meaning a manual anchor, never requires a choice.
     */
    private static boolean requiresExplicitAnchorChoice(ProjectionAnchorResolver.@Nullable Resolution resolution) {
        return resolution != null && (resolution.kind()
                == ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_ANCHOR_BLOCKS
                || resolution.kind() == ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_MACHINE_CONTROLLERS);
    }

    /**
     * Called only when a choice is required, so the else branch covers the ambiguous
     * machine-controller case.
     */
    private static void sendCaptureAnchorChoiceRequired(
            ServerLevel level,
            Player player,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution) {
        if (resolution.kind() == ProjectionAnchorResolver.ResolutionKind.AMBIGUOUS_ANCHOR_BLOCKS) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_choice_required_blocks",
                    resolution.anchorBlockCount()));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_choice_required_controllers",
                    resolution.machineControllerCount()));
        }
        sendCaptureAnchorCandidatePreview(level, player, volume, resolution);
        sendCaptureAnchorCandidates(player, resolution);
    }

    private static void sendCaptureAnchorCandidatePreview(
            ServerLevel level,
            Player player,
            ProjectionVolume volume,
            ProjectionAnchorResolver.Resolution resolution) {
        if (resolution.candidates().isEmpty()) {
            return;
        }
        ProjectionPreviewSync.sendTo(
                player,
                ProjectionAnchorPreview.fromResolution(level, volume, resolution));
    }

    /**
     * Rows are numbered from 1 against the full total. For example, 11 candidates print rows 1 to
     * 8 of 11, followed by "3 more".
     */
    private static void sendCaptureAnchorCandidates(
            Player player,
            ProjectionAnchorResolver.Resolution resolution) {
        List<ProjectionAnchorResolver.Candidate> candidates = resolution.candidates();
        int rows = Math.min(MAX_ANCHOR_CANDIDATE_ROWS, candidates.size());
        for (int i = 0; i < rows; i++) {
            ProjectionAnchorResolver.Candidate candidate = candidates.get(i);
            BlockPos pos = candidate.pos();
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_candidate_row",
                    i + 1,
                    candidates.size(),
                    candidate.displayName(),
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    candidate.kind().id(),
                    candidate.detailIdOrUnknown(),
                    candidate.priority()));
        }
        int remaining = candidates.size() - rows;
        if (remaining > 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.capture_anchor_candidate_more",
                    remaining));
        }
    }

    /**
     * Null anchor or offset positions become BlockPos.ZERO, and stored positions are made
     * immutable.
     */
    public record ProjectionSummary(
            int blockCount,
            int xSize,
            int ySize,
            int zSize,
            long materialCount,
            int materialTypes,
            int revision,
            BlockPos anchorOffset,
            ProjectionRotation rotation,
            boolean mirrorX,
            boolean mirrorZ,
            BlockPos offset) {
        public ProjectionSummary {
            anchorOffset = anchorOffset == null ? BlockPos.ZERO : anchorOffset.immutable();
            offset = offset == null ? BlockPos.ZERO : offset.immutable();
        }
    }

    /**
     * A null id becomes empty, and a missing or blank name falls back to the id. A null checksum
     * becomes empty, which later turns off the checksum check.
     */
    public record RerecordTarget(String id, String name, int revision, String checksum) {
        public RerecordTarget {
            id = id == null ? "" : id;
            name = name == null || name.isBlank() ? id : name;
            checksum = checksum == null ? "" : checksum;
        }

        /**
         * A revision of 0 or below, or a blank checksum, skips that check. For example, revision 3
         * armed against entry revision 4 fails, while revision 0 matches any revision.
         */
        private boolean matches(ProjectionBlueprintLibrary.Entry entry) {
            if (revision > 0 && entry.revision() != revision) {
                return false;
            }
            if (!checksum.isBlank() && !checksum.equals(entry.checksum())) {
                return false;
            }
            return true;
        }
    }

    /**
     * The reference is present only when rerecorded is true, which sendRerecordCaptureResult
     * relies on.
     */
    private record CaptureStorageResult(Optional<ProjectionBlueprintReference> reference, boolean rerecorded) {
    }

    /**
     * The position is required and made immutable; a null dimension becomes empty.
     */
    public record ProjectionAnchorDebug(BlockPos pos, String dimension) {
        public ProjectionAnchorDebug {
            Objects.requireNonNull(pos, "pos");
            dimension = dimension == null ? "" : dimension;
            pos = pos.immutable();
        }
    }

    /**
     * Null optionals are normalised to empty, while placement mode and transform must be present.
     */
    public record ProjectionBlueprintDebugState(
            boolean projectionBlueprintItem,
            boolean hasReference,
            boolean hasEmbeddedPlan,
            boolean hasRecordedProjection,
            Optional<ProjectionPlacementConfirmation> pendingPlacement,
            Optional<ProjectionAnchorDebug> areaAnchor,
            Optional<ProjectionAnchorDebug> captureAnchor,
            boolean pendingAreaFill,
            boolean pendingAnchorChoice,
            boolean rerecordArmed,
            ProjectionPlacementMode placementMode,
            ProjectionTransform transform) {
        public ProjectionBlueprintDebugState {
            pendingPlacement = pendingPlacement == null ? Optional.empty() : pendingPlacement;
            areaAnchor = areaAnchor == null ? Optional.empty() : areaAnchor;
            captureAnchor = captureAnchor == null ? Optional.empty() : captureAnchor;
            Objects.requireNonNull(placementMode, "placementMode");
            Objects.requireNonNull(transform, "transform");
        }

        public boolean hasPendingPlacement() {
            return pendingPlacement.isPresent();
        }
    }

    /**
     * A null anchor marks an invalid selection. A non-null resolution means the anchor was
     * inferred automatically rather than stored by the player.
     */
    private record CaptureAnchorSelection(
            @Nullable BlockPos anchorWorldPos,
            ProjectionAnchorResolver.@Nullable Resolution defaultResolution) {
        private boolean valid() {
            return anchorWorldPos != null;
        }
    }
}
