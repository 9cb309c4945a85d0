/*
 * Server-side handlers for what a player does with a projection blueprint, whether held in hand or
 * placed in an area projector's slot: confirming, refreshing, cancelling, pulling materials,
 * switching placement mode or area pattern, and resetting, saving or queuing drafts. Each handler
 * reads the pending preview stored on the blueprint stack through ProjectionInteractionSession and
 * checks it against the current dimension and loaded blueprint data. It then picks a projector and
 * submits a build-plan preparation to ProjectionPreviewPlanningScheduler, which streams partial
 * results through ProjectionPreviewSync. When planning finishes, a publisher callback checks the
 * stack's pending state again before it sends snapshots or messages or admits tasks. The
 * INTERACTION_SESSION and AREA_PROJECTOR owners keep hand-held previews apart from projector-slot
 * previews.
 */
package com.weldatra.engineering.item;

import com.weldatra.engineering.block.entity.AreaProjectorBlockEntity;
import com.weldatra.engineering.block.entity.AreaProjectorDraftEditing;
import com.weldatra.engineering.block.entity.AreaProjectorManualPlacement;
import com.weldatra.engineering.block.entity.ProjectionDraftAutomaticBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorGroupBuildAdmission;
import com.weldatra.engineering.block.entity.ProjectorGroupDraftReview;
import com.weldatra.engineering.block.entity.ProjectorLinkController;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.projection.ProjectionAreaPattern;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapterRegistry;
import com.weldatra.engineering.projection.ProjectionBlockEntityAdapters;
import com.weldatra.engineering.projection.ProjectionBlueprintCodec;
import com.weldatra.engineering.projection.ProjectionBlueprintData;
import com.weldatra.engineering.projection.ProjectionBlueprintLibrary;
import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildPlanPreparation;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftLifecycleService;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftReviewGate;
import com.weldatra.engineering.projection.ProjectionDraftSaveService;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionMarkerPlacement;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectionPlacementConfirmation;
import com.weldatra.engineering.projection.ProjectionPlacementMode;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlan;
import com.weldatra.engineering.projection.ProjectionPlanSummary;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionPreviewSnapshot;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionPreviewWarning;
import com.weldatra.engineering.projection.ProjectionProjectorIndex;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;
import com.weldatra.engineering.projection.ProjectionVolume;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static members, and the private constructor blocks instantiation. Messages sent
 * through send go to the overlay, while the detail lines of a preview summary go to chat as system
 * messages.
 */
final class ProjectionInteractionPreview {
    /**
     * Caps how many warnings get their own chat line. With 11 warnings,
     * sendProjectionPreviewWarningRows prints rows 1 to 8 and then one line saying 3 more remain.
     */
    private static final int MAX_PREVIEW_WARNING_ROWS = 8;
    private ProjectionInteractionPreview() {
    }

    /**
     * With no expectations, the stale check in actionContext can never fire, so whatever preview
     * is pending on the held blueprint is acted on.
     */
    static boolean confirm(Player player) {
        return confirm(player, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * The expected mode is compared by id with the pending preview. For an area fill that is the
     * fill's own recorded mode, and for a blueprint placement it is the mode stored on the stack,
     * so a caller working from an outdated screen gets the stale message instead of an action.
     */
    static boolean confirm(Player player, ProjectionPlacementMode expectedPlacementMode) {
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        return confirm(player, Optional.of(expectedPlacementMode), Optional.empty(), Optional.empty());
    }

    /**
     * The review supplies the mode and pattern used for the early stale check. It is also passed
     * through so that, once planning finishes, finishPendingAreaFillConfirmation can compare it
     * with a freshly built snapshot through ProjectionDraftReviewGate.
     */
    static boolean confirm(Player player, ProjectionPreviewReview expectedReview) {
        Objects.requireNonNull(expectedReview, "expectedReview");
        return confirm(player, Optional.of(expectedReview.placementMode()), Optional.of(expectedReview.areaPattern()),
                Optional.of(expectedReview));
    }

    /**
     * Re-plans whatever preview is pending on the held blueprint without checking it against any
     * mode or pattern the caller last saw.
     */
    static boolean refresh(Player player) {
        return refresh(player, Optional.empty(), Optional.empty());
    }

    static boolean refresh(Player player, ProjectionPlacementMode expectedPlacementMode) {
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        return refresh(player, Optional.of(expectedPlacementMode), Optional.empty());
    }

    /**
     * The pattern is compared with the area fill's pattern id. A pending blueprint placement
     * always counts as SOLID in actionContext, so expecting any other pattern against a blueprint
     * placement is reported as stale.
     */
    static boolean refresh(Player player, ProjectionPlacementMode expectedPlacementMode, ProjectionAreaPattern expectedAreaPattern) {
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        Objects.requireNonNull(expectedAreaPattern, "expectedAreaPattern");
        return refresh(player, Optional.of(expectedPlacementMode), Optional.of(expectedAreaPattern));
    }

    /**
     * Material pulls only work for a pending area fill. For a blueprint placement the player is
     * told to use the projector slot instead.
     */
    static boolean pullMaterials(Player player) {
        return pullMaterials(player, Optional.empty(), Optional.empty());
    }

    static boolean pullMaterials(Player player, ProjectionPlacementMode expectedPlacementMode) {
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        return pullMaterials(player, Optional.of(expectedPlacementMode), Optional.empty());
    }

    static boolean pullMaterials(Player player, ProjectionPlacementMode expectedPlacementMode, ProjectionAreaPattern expectedAreaPattern) {
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        Objects.requireNonNull(expectedAreaPattern, "expectedAreaPattern");
        return pullMaterials(player, Optional.of(expectedPlacementMode), Optional.of(expectedAreaPattern));
    }

    /**
     * Returns true only when the session actually removed a preview. Every path that reaches a
     * message also clears the interaction-session client preview, so the client never keeps
     * showing a preview after this call.
     */
    static boolean cancel(Player player) {
        Objects.requireNonNull(player, "player");
        if (player.level().isClientSide()) {
            return false;
        }
        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_blueprint");
            return false;
        }
        // NONE means nothing was pending on the stack, and any other value is treated as a
        // successful cancel.
        ProjectionInteractionSession.CancelledPreview cancelled = ProjectionInteractionSession.cancelPreview(blueprint);
        if (cancelled == ProjectionInteractionSession.CancelledPreview.NONE) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_preview");
            return false;
        }
        clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_cancelled");
        return true;
    }

    /**
     * Stores the new mode on the stack and then re-plans whatever preview is pending so the player
     * sees its effect at once. When nothing is pending, the client preview is cleared and the
     * chosen mode is just echoed back. Returns false only on the client, with no blueprint, or
     * after malformed pending data was cleared.
     */
    static boolean applyPlacementMode(Player player, ProjectionPlacementMode mode) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(mode, "mode");
        if (player.level().isClientSide()) {
            return false;
        }
        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_settings_no_blueprint");
            return false;
        }
        // Malformed pending data is removed and reported as stale before any setting changes, so
        // the re-preview below only ever reads well-formed confirmations.
        if (clearMalformedPendingPreview(player, blueprint)) {
            return false;
        }
        // The pending selection is read before the mode is stored, and the branches below use this
        // captured selection.
        SelectedPreview selected = SelectedPreview.from(blueprint);
        ProjectionInteractionSession.storePlacementMode(blueprint, mode);
        if (player.level() instanceof ServerLevel serverLevel) {
            if (selected.areaFill().isPresent()) {
                ProjectionInteractionSession.AreaFillConfirmation pending = selected.areaFill().orElseThrow();
                // The area fill keeps its own pattern, and only the mode changes. byIdOrDefault
                // falls back to a default pattern when the stored id is not recognised.
                repreviewPendingAreaFill(serverLevel, player, blueprint, pending, mode, ProjectionAreaPattern.byIdOrDefault(pending.patternId()));
                return true;
            }
            if (selected.blueprint().isPresent()) {
                repreviewPendingBlueprint(serverLevel, player, blueprint, selected.blueprint().orElseThrow(), mode);
                return true;
            }
        }
        // Reached when nothing is pending, so there is no plan to redo. The mode is already saved
        // on the stack for the next preview.
        ProjectionPreviewSync.clearFor(player);
        send(player, "message.etg_engineering.projection_blueprint.placement_mode", placementModeName(mode));
        return true;
    }

    /**
     * A pattern only means something for an area fill. With a blueprint placement or nothing
     * pending, the pattern is not stored and false is returned. For an area fill the pattern is
     * saved and the fill is re-planned with the mode recorded in the fill, not the mode stored on
     * the stack.
     */
    static boolean applyAreaPattern(Player player, ProjectionAreaPattern pattern) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(pattern, "pattern");
        if (player.level().isClientSide()) {
            return false;
        }
        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_settings_no_blueprint");
            return false;
        }
        if (clearMalformedPendingPreview(player, blueprint)) {
            return false;
        }
        Optional<ProjectionInteractionSession.AreaFillConfirmation> pendingFill = ProjectionInteractionSession.pendingAreaFill(blueprint);
        // The ServerLevel test also binds serverLevel, which repreviewPendingAreaFill needs below.
        if (pendingFill.isEmpty() || !(player.level() instanceof ServerLevel serverLevel)) {
            send(player, "message.etg_engineering.projection_blueprint.preview_pattern_no_area_fill");
            return false;
        }
        ProjectionInteractionSession.AreaFillConfirmation pending = pendingFill.orElseThrow();
        ProjectionInteractionSession.storeAreaPattern(blueprint, pattern);
        repreviewPendingAreaFill(serverLevel, player, blueprint, pending,
                ProjectionPlacementMode.byIdOrDefault(pending.placementModeId()), pattern);
        return true;
    }

    /**
     * Looks only at the main hand and handles only pending blueprint placements; a pending area
     * fill returns false here. Most failures return false without any message.
     */
    static boolean refreshMainHand(Player player) {
        Objects.requireNonNull(player, "player");
        if (player.level().isClientSide() || !(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        ItemStack blueprint = player.getMainHandItem();
        if (!isProjectionBlueprint(blueprint)) {
            return false;
        }
        if (clearMalformedPendingPreview(player, blueprint)) {
            return false;
        }
        Optional<ProjectionPlacementConfirmation> pendingBlueprint = ProjectionInteractionSession.pendingPlacement(blueprint);
        if (pendingBlueprint.isEmpty()) {
            return false;
        }
        // While a plan for this owner is still being computed or streamed, true is returned
        // without submitting anything, so repeated calls leave the running work alone.
        if (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)
                || ProjectionPreviewSync.isStreaming(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            return true;
        }
        return sendHeldBlueprintPreview(serverLevel, player, blueprint, pendingBlueprint.orElseThrow());
    }

    /**
     * Re-plans a pending blueprint placement after its transform changed, using the mode stored on
     * the stack. With nothing pending, the client preview is cleared. Does nothing on a client
     * level.
     */
    static void refreshAfterTransformChange(Level level, Player player, ItemStack blueprint) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        Optional<ProjectionPlacementConfirmation> pending = ProjectionInteractionSession.pendingPlacement(blueprint);
        if (pending.isPresent()) {
            repreviewPendingBlueprint(serverLevel, player, blueprint, pending.orElseThrow(),
                    ProjectionInteractionSession.storedPlacementMode(blueprint));
        } else {
            ProjectionPreviewSync.clearFor(player);
        }
    }

    /**
     * The main hand wins when both hands hold a blueprint. Returns ItemStack.EMPTY when neither
     * does, and callers test isEmpty instead of null.
     */
    static ItemStack heldProjectionBlueprint(Player player) {
        Objects.requireNonNull(player, "player");
        ItemStack mainHand = player.getMainHandItem();
        if (isProjectionBlueprint(mainHand)) {
            return mainHand;
        }
        ItemStack offhand = player.getOffhandItem();
        return isProjectionBlueprint(offhand) ? offhand : ItemStack.EMPTY;
    }

    /**
     * A stack counts as a blueprint when its item implements the BlueprintItemMarker interface
     * declared at the end of this class.
     */
    private static boolean isProjectionBlueprint(ItemStack stack) {
        return stack.getItem() instanceof BlueprintItemMarker;
    }

    /**
     * Confirmation is refused while an interaction-session plan is still running, because the
     * review and task counts are not known yet. Only a pending area fill can be confirmed from the
     * hand. A blueprint placement has to be queued through a projector slot.
     */
    private static boolean confirm(Player player, Optional<ProjectionPlacementMode> expectedPlacementMode,
                                   Optional<ProjectionAreaPattern> expectedAreaPattern, Optional<ProjectionPreviewReview> expectedReview) {
        Objects.requireNonNull(expectedReview, "expectedReview");
        if (ProjectionPreviewPlanningScheduler.isPlanning(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION)) {
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return false;
        }
        Optional<ActionContext> context = actionContext(player, expectedPlacementMode, expectedAreaPattern);
        if (context.isEmpty()) {
            return false;
        }
        ActionContext action = context.orElseThrow();
        if (action.selected().areaFill().isPresent()) {
            return confirmPendingAreaFill(action.level(), player, action.blueprint(), action.selected().areaFill().orElseThrow(),
                    expectedReview);
        }
        if (action.selected().blueprint().isPresent()) {
            send(player, "message.etg_engineering.projection_blueprint.projection_preview_slot_required");
            return false;
        }
        // Reached when actionContext found nothing pending; the client preview is cleared so it
        // cannot go on showing an outdated plan.
        clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_preview");
        return false;
    }

    /**
     * An area fill is re-planned with its own recorded mode and pattern, and a blueprint placement
     * with the mode stored on the stack. Returns true as soon as the plan is submitted, not when
     * it finishes.
     */
    private static boolean refresh(Player player, Optional<ProjectionPlacementMode> expectedPlacementMode,
                                   Optional<ProjectionAreaPattern> expectedAreaPattern) {
        Optional<ActionContext> context = actionContext(player, expectedPlacementMode, expectedAreaPattern);
        if (context.isEmpty()) {
            return false;
        }
        ActionContext action = context.orElseThrow();
        if (action.selected().areaFill().isPresent()) {
            ProjectionInteractionSession.AreaFillConfirmation pending = action.selected().areaFill().orElseThrow();
            ProjectionPlacementMode mode = ProjectionPlacementMode.byIdOrDefault(pending.placementModeId());
            repreviewPendingAreaFill(action.level(), player, action.blueprint(), pending, mode,
                    ProjectionAreaPattern.byIdOrDefault(pending.patternId()));
            return true;
        }
        if (action.selected().blueprint().isPresent()) {
            ProjectionPlacementMode mode = ProjectionInteractionSession.storedPlacementMode(action.blueprint());
            repreviewPendingBlueprint(action.level(), player, action.blueprint(), action.selected().blueprint().orElseThrow(), mode);
            return true;
        }
        clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_preview");
        return false;
    }

    /**
     * Only an area fill can pull materials here, because submitAreaFillMaterialPull needs the
     * fill's volume to find a projector.
     */
    private static boolean pullMaterials(Player player, Optional<ProjectionPlacementMode> expectedPlacementMode,
                                         Optional<ProjectionAreaPattern> expectedAreaPattern) {
        Optional<ActionContext> context = actionContext(player, expectedPlacementMode, expectedAreaPattern);
        if (context.isEmpty()) {
            return false;
        }
        ActionContext action = context.orElseThrow();
        if (action.selected().areaFill().isPresent()) {
            ProjectionInteractionSession.AreaFillConfirmation pending = action.selected().areaFill().orElseThrow();
            ProjectionPlacementMode mode = ProjectionPlacementMode.byIdOrDefault(pending.placementModeId());
            return submitAreaFillMaterialPull(action.level(), player, action.blueprint(), pending, mode);
        }
        if (action.selected().blueprint().isPresent()) {
            send(player, "message.etg_engineering.projection_blueprint.projection_preview_slot_required");
            return false;
        }
        clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_preview");
        return false;
    }

    /**
     * Runs the checks that confirm, refresh and pullMaterials all share, in order: server side,
     * blueprint held, server level, malformed data cleared, and expected settings still current.
     * An empty result means the caller should stop, and any message has already been sent. No
     * change is made to the stack except clearing malformed pending data.
     */
    private static Optional<ActionContext> actionContext(Player player, Optional<ProjectionPlacementMode> expectedPlacementMode,
                                                         Optional<ProjectionAreaPattern> expectedAreaPattern) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(expectedPlacementMode, "expectedPlacementMode");
        Objects.requireNonNull(expectedAreaPattern, "expectedAreaPattern");
        if (player.level().isClientSide()) {
            return Optional.empty();
        }
        ItemStack blueprint = heldProjectionBlueprint(player);
        if (blueprint.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_no_blueprint");
            return Optional.empty();
        }
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return Optional.empty();
        }
        if (clearMalformedPendingPreview(player, blueprint)) {
            return Optional.empty();
        }
        SelectedPreview selected = SelectedPreview.from(blueprint);
        // The mode to compare with comes from the pending area fill when there is one, and
        // otherwise from the mode stored on the stack.
        String actualModeId = selected.areaFill().map(ProjectionInteractionSession.AreaFillConfirmation::placementModeId)
                .orElseGet(() -> ProjectionInteractionSession.storedPlacementMode(blueprint).id());
        // Blueprint placements have no pattern of their own, so SOLID's id stands in for the
        // comparison.
        String actualPatternId = selected.areaFill().map(ProjectionInteractionSession.AreaFillConfirmation::patternId)
                .orElse(ProjectionAreaPattern.SOLID.id());
        // When nothing is pending, the stale check is skipped so the caller reaches its own "no
        // preview" branch and clears the client.
        if (!selected.empty()
                && (previewModeMismatch(expectedPlacementMode, actualModeId) || previewPatternMismatch(expectedAreaPattern, actualPatternId))) {
            send(player, "message.etg_engineering.projection_blueprint.preview_action_stale");
            return Optional.empty();
        }
        return Optional.of(new ActionContext(serverLevel, blueprint, selected));
    }

    /**
     * An absent expectation never counts as a mismatch. A present one mismatches when its id
     * differs from the actual id string.
     */
    private static boolean previewModeMismatch(Optional<ProjectionPlacementMode> expectedPlacementMode, String actualPlacementModeId) {
        return expectedPlacementMode.isPresent() && !expectedPlacementMode.orElseThrow().id().equals(actualPlacementModeId);
    }

    /**
     * Works the same way as previewModeMismatch, but for pattern ids.
     */
    private static boolean previewPatternMismatch(Optional<ProjectionAreaPattern> expectedAreaPattern, String actualPatternId) {
        return expectedAreaPattern.isPresent() && !expectedAreaPattern.orElseThrow().id().equals(actualPatternId);
    }

    private static boolean clearMalformedPendingPreview(Player player, ItemStack blueprint) {
        return clearMalformedPendingPreview(player, blueprint, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
    }

    /**
     * Returns true only when the session found and removed malformed pending data. In that case
     * the given owner's client preview is cleared and the player sees the stale message, and the
     * caller should abandon the action.
     */
    private static boolean clearMalformedPendingPreview(Player player, ItemStack blueprint, ProjectionPreviewUpdate.Owner owner) {
        if (!ProjectionInteractionSession.clearMalformedPendingPreview(blueprint)) {
            return false;
        }
        clearAndSend(player, owner, "message.etg_engineering.projection_blueprint.preview_action_stale");
        return true;
    }

    /**
     * Result of actionContext: the server level, the blueprint stack that was found, and the
     * pending preview read from it.
     */
    private record ActionContext(ServerLevel level, ItemStack blueprint, SelectedPreview selected) {
    }

    /**
     * At most one side is present. A pending area fill takes priority, and the blueprint placement
     * is only looked up when no fill is pending.
     */
    private record SelectedPreview(Optional<ProjectionInteractionSession.AreaFillConfirmation> areaFill,
                                   Optional<ProjectionPlacementConfirmation> blueprint) {
        private static SelectedPreview from(ItemStack stack) {
            Optional<ProjectionInteractionSession.AreaFillConfirmation> pendingFill =
                    ProjectionInteractionSession.pendingAreaFill(stack);
            if (pendingFill.isPresent()) {
                return new SelectedPreview(pendingFill, Optional.empty());
            }
            return new SelectedPreview(Optional.empty(), ProjectionInteractionSession.pendingPlacement(stack));
        }

        /**
         * True when neither an area fill nor a blueprint placement is pending.
         */
        private boolean empty() {
            return areaFill.isEmpty() && blueprint.isEmpty();
        }
    }

    /**
     * Checks the pending fill, picks the nearest covering projector, and plans the fill. When the
     * plan is ready, it pulls the missing projectable materials from the player's inventory into
     * that projector, then re-plans so the preview reflects the new stock. A dimension mismatch or
     * unusable fill only clears the client preview with a settings-stale message, leaving the
     * pending fill on the stack.
     */
    private static boolean submitAreaFillMaterialPull(ServerLevel level, Player player, ItemStack blueprint,
                                                      ProjectionInteractionSession.AreaFillConfirmation pending,
                                                      ProjectionPlacementMode mode) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return false;
        }
        Optional<ProjectionMarkerPlacement.ProjectionData> pendingProjection = projectionFromPendingAreaFill(pending);
        if (pendingProjection.isEmpty()) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return false;
        }
        Optional<AreaProjectorBlockEntity> projector = nearestReachableProjector(level, pending.volume());
        if (projector.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_no_projector");
            return false;
        }
        AreaProjectorBlockEntity selectedProjector = projector.orElseThrow();
        // A projector already running a build session cannot take materials for a new plan, so the
        // action stops with a busy message.
        if (!selectedProjector.canStartBuildSession()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_projector_busy");
            return false;
        }

        ProjectionMarkerPlacement.ProjectionData projection = pendingProjection.orElseThrow();
        ProjectionAreaPattern pattern = ProjectionAreaPattern.byIdOrDefault(pending.patternId());
        // A one-element array gives the lambda a mutable holder. It stays 0 when the callback has
        // not run yet or returned early.
        long[] moved = new long[]{0L};
        submitAreaFillPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, mode, pattern, level, pending.volume(),
                projection, selectedProjector, buildPlan -> {
                    // The callback may run on a later tick, so it checks again that the player and
                    // projector are still in this level and that the stack still holds this exact
                    // pending fill. If not, the result is dropped.
                    if (player.level() != level || selectedProjector.getLevel() != level
                            || ProjectionInteractionSession.pendingAreaFill(blueprint).filter(pending::equals).isEmpty()) {
                        return;
                    }
                    PreviewMaterialPullContext context = new PreviewMaterialPullContext(selectedProjector,
                            materialReportForPreview(level, selectedProjector, buildPlan));
                    moved[0] = pullMissingMaterialsFromPlayer(player, context);
                    reportPulledPreviewMaterials(player, moved[0]);
                    // Re-planning after the pull brings the preview's material counts up to date
                    // with the items just moved.
                    repreviewPendingAreaFill(level, player, blueprint, pending, mode, pattern);
                });
        // Small volumes are planned right away so the result is known before returning.
        if (pending.volume().blockCount() <= 2048L) {
            // Up to 2048 units of work are processed now. The return value is true only when the
            // callback ran inside this tick and moved at least one item, and it is false when
            // planning is still unfinished or nothing was pulled.
            ProjectionPreviewPlanningScheduler.tickPlayer(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    2048);
            return moved[0] > 0L;
        }
        // For larger volumes the pull happens later, when the scheduler finishes. True here means
        // the request was accepted, not that anything moved.
        send(player, "message.etg_engineering.projection_blueprint.preview_planning");
        return true;
    }

    /**
     * Pairs the projector that receives items with the material report that says how much of each
     * item is missing.
     */
    private record PreviewMaterialPullContext(AreaProjectorBlockEntity projector, ProjectionMaterialReport materialReport) {
    }

    /**
     * Adds up the items moved for each report entry. Entries with nothing missing, or whose stack
     * the projector cannot take as input, are skipped.
     */
    private static long pullMissingMaterialsFromPlayer(Player player, PreviewMaterialPullContext context) {
        long moved = 0L;
        for (ProjectionMaterialReport.Entry entry : context.materialReport().entries()) {
            if (entry.missing() <= 0L || !AreaProjectorBlockEntity.isProjectableInput(entry.stack())) {
                continue;
            }
            moved += pullMissingMaterialFromPlayer(player, context.projector(), entry.stack(), entry.missing());
        }
        return moved;
    }

    /**
     * Walks the inventory slots in order until the shortfall is covered. Each request is capped by
     * both the slot's count and what is still missing, and only what the projector accepts is
     * taken from the slot. Example: 100 missing, slots of 64 and 64; the first request is 64, and
     * if the projector accepts 40 then 40 are consumed and 60 remain; the second request is 60.
     * Returns the number actually moved.
     */
    private static long pullMissingMaterialFromPlayer(Player player, AreaProjectorBlockEntity projector,
                                                      ItemStack requiredStack, long missing) {
        long remaining = missing;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0L; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !ItemStack.isSameItem(stack, requiredStack)) {
                continue;
            }
            // The min never exceeds the slot's int count, so the cast to int cannot overflow.
            int requested = (int) Math.min(stack.getCount(), remaining);
            // A copy is offered so the projector never holds the inventory stack itself. The real
            // stack shrinks only by the accepted count, through consume.
            int inserted = projector.insertInputMaterials(stack.copyWithCount(requested), requested);
            if (inserted > 0) {
                stack.consume(inserted, player);
                remaining -= inserted;
            }
        }
        // Marks the inventory changed once, after all slots have been visited.
        inventory.setChanged();
        return missing - remaining;
    }

    /**
     * Reports the count moved, or a separate message when nothing could be pulled.
     */
    private static void reportPulledPreviewMaterials(Player player, long moved) {
        if (moved > 0L) {
            send(player, "message.etg_engineering.projection_blueprint.preview_pull_materials_success", moved);
        } else {
            send(player, "message.etg_engineering.projection_blueprint.preview_pull_materials_none");
        }
    }

    /**
     * Unlike the material pull, a dimension mismatch or unusable fill here also removes the
     * pending preview from the stack, because confirming an outdated fill must not stay possible.
     * Missing or busy projectors leave the pending fill in place.
     */
    private static boolean confirmPendingAreaFill(ServerLevel level, Player player, ItemStack blueprint,
                                                  ProjectionInteractionSession.AreaFillConfirmation pending,
                                                  Optional<ProjectionPreviewReview> expectedReview) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_stale");
            return false;
        }
        Optional<ProjectionMarkerPlacement.ProjectionData> projection = projectionFromPendingAreaFill(pending);
        if (projection.isEmpty()) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            clearAndSend(player, "message.etg_engineering.projection_blueprint.preview_action_stale");
            return false;
        }
        Optional<AreaProjectorBlockEntity> projector = nearestReachableProjector(level, pending.volume());
        if (projector.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_no_projector");
            return false;
        }
        AreaProjectorBlockEntity selectedProjector = projector.orElseThrow();
        if (!selectedProjector.canStartBuildSession()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_projector_busy");
            return false;
        }

        ProjectionPlacementMode placementMode = ProjectionPlacementMode.byIdOrDefault(pending.placementModeId());
        ProjectionPlacementSettings placementSettings = placementMode.settings();
        ProjectionMarkerPlacement.ProjectionData projectionData = projection.orElseThrow();
        ProjectionAreaPattern areaPattern = ProjectionAreaPattern.byIdOrDefault(pending.patternId());
        // Holds the callback's result. Null means planning has not finished yet.
        AtomicReference<Boolean> immediateResult = new AtomicReference<>();
        submitAreaFillPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, placementMode, areaPattern, level, pending.volume(),
                projectionData, selectedProjector,
                buildPlan -> immediateResult.set(finishPendingAreaFillConfirmation(level, player, blueprint, pending,
                        expectedReview, selectedProjector, placementMode, placementSettings,
                        areaPattern, projectionData, buildPlan)));
        // After ticking, a null result is treated as accepted, with the outcome reported later by
        // the callback. Otherwise the callback's own true or false is returned.
        if (pending.volume().blockCount() <= 2048L) {
            ProjectionPreviewPlanningScheduler.tickPlayer(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                    2048);
            Boolean completedResult = immediateResult.get();
            return completedResult == null || completedResult;
        }
        send(player, "message.etg_engineering.projection_blueprint.preview_planning");
        return true;
    }

    /**
     * Runs when planning completes. It checks the pending fill is unchanged and the projector
     * idle, compares the caller's expected review with the new snapshot, and then either reports
     * an already satisfied or blocked fill or admits the plan to the projector group. Returns
     * false silently when the pending fill changed, since a newer action owns the preview.
     */
    private static boolean finishPendingAreaFillConfirmation(ServerLevel level, Player player, ItemStack blueprint,
                                                             ProjectionInteractionSession.AreaFillConfirmation pending,
                                                             Optional<ProjectionPreviewReview> expectedReview,
                                                             AreaProjectorBlockEntity selectedProjector,
                                                             ProjectionPlacementMode placementMode,
                                                             ProjectionPlacementSettings placementSettings,
                                                             ProjectionAreaPattern areaPattern,
                                                             ProjectionMarkerPlacement.ProjectionData projectionData,
                                                             ProjectionBuildPlan buildPlan) {
        if (player.level() != level || selectedProjector.getLevel() != level
                || ProjectionInteractionSession.pendingAreaFill(blueprint).filter(pending::equals).isEmpty()) {
            return false;
        }
        if (!selectedProjector.canStartBuildSession()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_projector_busy");
            return false;
        }

        // The snapshot gets the same pattern and action capabilities as the one the client showed,
        // so the review comparison only finds real plan changes.
        ProjectionPreviewSnapshot currentSnapshot = previewSnapshot(player, ProjectionPreviewSnapshot.Source.AREA_FILL,
                placementMode, level, pending.volume(), buildPlan, selectedProjector, List.of())
                .withAreaPattern(areaPattern)
                .withCapabilities(ProjectionPreviewSnapshot.AREA_FILL_ACTION_CAPABILITIES);
        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(pending.volume(), buildPlan);
        // Empty when there was no expected review or the gate found no difference.
        Optional<ProjectionPreviewReview.Difference> reviewDifference = previewReviewDifference(expectedReview, currentSnapshot);
        if (reviewDifference.isPresent()) {
            sendStaleAreaFillPreview(player, blueprint, currentSnapshot, preview, buildPlan, projectionData,
                    placementSettings, expectedReview.orElseThrow(), reviewDifference.orElseThrow());
            return false;
        }
        // A plan with nothing to queue ends the fill: the area anchor and pending preview are
        // cleared so the player starts over.
        if (!buildPlan.hasQueueableTasks()) {
            ProjectionInteractionSession.clearAreaAnchor(blueprint);
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            ProjectionPreviewSync.clearFor(player);
            // Equal counts mean every task is already in place in the world. Otherwise, at least
            // one task is blocked and the number of blocking problems is reported.
            if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                send(player, "message.etg_engineering.projection_blueprint.area_already_satisfied");
            } else {
                send(player, "message.etg_engineering.projection_blueprint.area_blocked", preview.blockingProblems());
            }
            return false;
        }

        // Admission goes through the projector group and can queue fewer tasks than the plan
        // holds, so the count it reports is what the player sees.
        int queued = ProjectorGroupBuildAdmission.admitAreaFill(level, selectedProjector,
                buildPlan, placementSettings, player.getUUID()).queuedTasks();
        // Zero queued tasks is treated as blocked, and the pending fill is kept so the player can
        // retry after clearing the problem.
        if (queued <= 0) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_blocked", preview.blockingProblems());
            return false;
        }
        // Success clears the anchor, the pending preview and the client preview together, so no
        // half-finished fill state remains.
        ProjectionInteractionSession.clearAreaAnchor(blueprint);
        ProjectionInteractionSession.clearPendingPreview(blueprint);
        ProjectionPreviewSync.clearFor(player);
        send(player, "message.etg_engineering.projection_blueprint.area_queued",
                queued, preview.totalTasks(), projectionData.stack().getHoverName(),
                preview.materialBill().totalItemCount(), preview.materialBill().distinctMaterialCount());
        return true;
    }

    /**
     * Queues the pending blueprint placement of a stack sitting in the projector's slot. Every
     * message here goes through the AREA_PROJECTOR owner, so the player's hand-held preview is
     * left alone.
     */
    static boolean queuePendingPlacementAtProjector(ServerLevel level, Player player, AreaProjectorBlockEntity selectedProjector, ItemStack blueprint) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(selectedProjector, "selectedProjector");
        Objects.requireNonNull(blueprint, "blueprint");
        if (clearMalformedPendingPreview(player, blueprint, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            return false;
        }
        Optional<ProjectionPlacementConfirmation> pendingBlueprint = ProjectionInteractionSession.pendingPlacement(blueprint);
        if (pendingBlueprint.isEmpty()) {
            send(player, "message.etg_engineering.area_projector.blueprint_slot.no_pending");
            return false;
        }
        return queuePendingBlueprintAtProjector(level, player, blueprint, pendingBlueprint.orElseThrow(), selectedProjector);
    }

    /**
     * Sends or refreshes the projector-slot preview for the stack's pending placement. With
     * nothing pending, only the AREA_PROJECTOR client preview is cleared, silently.
     */
    static boolean sendPendingPlacementPreviewAtProjector(ServerLevel level, Player player, AreaProjectorBlockEntity selectedProjector, ItemStack blueprint) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(selectedProjector, "selectedProjector");
        Objects.requireNonNull(blueprint, "blueprint");
        if (clearMalformedPendingPreview(player, blueprint, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
            return false;
        }
        Optional<ProjectionPlacementConfirmation> pendingBlueprint = ProjectionInteractionSession.pendingPlacement(blueprint);
        if (pendingBlueprint.isEmpty()) {
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            return false;
        }
        return sendPendingBlueprintPreviewAtProjector(level, player, blueprint, pendingBlueprint.orElseThrow(), selectedProjector);
    }

    /**
     * Throws away the edits in the projector's current draft and rebinds the slot's blueprint to
     * the handle returned by the reset. With a pending placement, the slot's draft is also reset
     * at the same anchor and transform, and a new review plan is started. Returns false when there
     * is no usable draft context or the lifecycle service refuses the reset.
     */
    static boolean resetDraftAtProjector(Player player, AreaProjectorBlockEntity selectedProjector) {
        ProjectorDraftContext context = projectorDraftContext(player, selectedProjector).orElse(null);
        if (context == null) {
            return false;
        }
        // The generation currently shown on the client, or 0 when no projector preview is active.
        // The lifecycle service receives it along with the reset.
        long activeGeneration = ProjectionPreviewSync.activeGeneration(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)
                .orElse(0L);
        ProjectionDraftLifecycleService.ResetResult reset = ProjectionDraftLifecycleService.resetEdits(context.store(),
                context.session().owner(), context.session().handle(), context.resolver(),
                ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, activeGeneration);
        if (!reset.reset()) {
            return false;
        }
        // reset() being true is relied on to mean the handle and draft are present, so these
        // orElseThrow calls expect them.
        ProjectionDraftAreaProjectorAdapter.bind(context.blueprint(), reset.handle().orElseThrow());
        AreaProjectorDraftEditing.deactivate(player, selectedProjector);
        ProjectionDraftAreaProjectorAdapter.DraftSession resetSession = new ProjectionDraftAreaProjectorAdapter.DraftSession(
                context.session().owner(), reset.handle().orElseThrow(), reset.draft().orElseThrow());
        // Without a pending placement, only the store, binding and editing state change. The
        // slot's draft and preview are left alone.
        context.pending().ifPresent(pending -> {
            // The old handle's revision is passed along with the new session, so the projector
            // gets both the previous revision and the reset draft.
            selectedProjector.resetBlueprintSlotDraft(context.blueprint(), resetSession, context.session().handle().revision(),
                    pending.anchorWorldPos(), pending.transform());
            submitDraftReviewPlan(player, context.level(), context.blueprint(), pending,
                    ProjectionInteractionSession.storedPlacementMode(context.blueprint()), selectedProjector,
                    context.store(), context.resolver(), resetSession);
        });
        selectedProjector.setChanged();
        return true;
    }

    /**
     * The lifecycle service must agree to cancel first. Then the draft handle, editing state and
     * pending placement are all cleared from the slot's stack before the projector's slot
     * projection is cancelled.
     */
    static boolean cancelProjectionAtProjector(Player player, AreaProjectorBlockEntity selectedProjector) {
        ProjectorDraftContext context = projectorDraftContext(player, selectedProjector).orElse(null);
        if (context == null
                || !ProjectionDraftLifecycleService.cancelProjection(context.store(), context.session().owner(), context.session().handle())) {
            return false;
        }
        ProjectionDraftAreaProjectorAdapter.clearDraftHandle(context.blueprint());
        AreaProjectorDraftEditing.deactivate(player, selectedProjector);
        ProjectionInteractionSession.clearPendingPreview(context.blueprint());
        selectedProjector.cancelBlueprintSlotProjection();
        selectedProjector.setChanged();
        return true;
    }

    /**
     * Saves the draft's edits to the shared blueprint library, either overwriting the blueprint
     * the stack refers to or saving a copy under a new name. A draft without edits is refused. On
     * success, the stack points at the saved revision, the pending placement is rewritten with
     * that reference, and the slot projection restarts and re-syncs.
     */
    static boolean saveDraftAtProjector(Player player, AreaProjectorBlockEntity selectedProjector,
                                        boolean overwrite) {
        ProjectorDraftContext context = projectorDraftContext(player, selectedProjector).orElse(null);
        if (context == null || !context.session().draft().hasEdits()) {
            return false;
        }
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(context.level().getServer());
        String actor = player.getScoreboardName();
        ProjectionDraftSaveService.Result saved;
        if (overwrite) {
            // Overwrite needs the stack's current reference as the expected base. A stack without
            // a reference cannot overwrite anything.
            ProjectionBlueprintReference expected = ProjectionBlueprintReference.read(context.blueprint()).orElse(null);
            if (expected == null) {
                return false;
            }
            // The ServerPlayer, or null for other players, and the player's operator status are
            // passed along with the expected reference.
            saved = ProjectionDraftSaveService.overwrite(library, context.store(), context.session().owner(),
                    context.session().handle(), context.resolver(), expected, player instanceof ServerPlayer serverPlayer
                            ? serverPlayer : null, actor,
                    context.level().getServer().getPlayerList().isOp(player.nameAndId()));
        } else {
            // The copy is named after the referenced blueprint plus " Copy", or "Edited
            // Projection" when the stack has no reference.
            String name = ProjectionBlueprintReference.read(context.blueprint())
                    .map(reference -> reference.name() + " Copy")
                    .orElse("Edited Projection");
            saved = ProjectionDraftSaveService.saveAs(library, context.store(), context.session().owner(),
                    context.session().handle(), context.resolver(), name, actor);
        }
        if (!saved.saved()) {
            // The key suffix is the rejection constant's name in lower case, giving one message
            // per rejection kind. requireNonNull relies on a failed result always carrying a
            // rejection.
            send(player, "message.etg_engineering.area_projector.draft.save_failed."
                    + Objects.requireNonNull(saved.rejection(), "saved.rejection").name().toLowerCase(Locale.ROOT));
            return false;
        }
        ProjectionBlueprintReference reference = saved.reference().orElseThrow();
        ProjectionBlueprintReference.store(context.blueprint(), reference);
        ProjectionDraftAreaProjectorAdapter.bind(context.blueprint(), saved.handle().orElseThrow());
        AreaProjectorDraftEditing.deactivate(player, selectedProjector);
        // The pending placement is rebuilt with the same dimension, anchor and transform but the
        // new reference. It then carries the reference now written on the stack, which later
        // matches calls compare against.
        context.pending().ifPresent(pending -> ProjectionInteractionSession.storePendingPlacement(context.blueprint(),
                ProjectionPlacementConfirmation.of(pending.dimension(), pending.anchorWorldPos(), pending.transform(),
                        Optional.of(reference))));
        selectedProjector.restartBlueprintSlotProjection();
        selectedProjector.setChanged();
        selectedProjector.syncBlueprintSlotPreview(player);
        return true;
    }

    /**
     * What draft actions at a projector need: the level, the slot stack, the draft store, a
     * resolver for the base blueprint, the resumed session, and any pending placement on the
     * stack.
     */
    private record ProjectorDraftContext(ServerLevel level, ItemStack blueprint, ProjectionDraftStore store,
                                         ProjectionDraftCodec.BlueprintResolver resolver,
                                         ProjectionDraftAreaProjectorAdapter.DraftSession session,
                                         Optional<ProjectionPlacementConfirmation> pending) {
    }

    /**
     * Empty unless the player is in the projector's level and the projector is idle, a primary
     * (not secondary) link member, and holds a loadable blueprint in slot 0. The session is
     * resumed read-only, so no new draft is created here. A null session also gives empty.
     */
    private static Optional<ProjectorDraftContext> projectorDraftContext(Player player,
                                                                         AreaProjectorBlockEntity selectedProjector) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(selectedProjector, "selectedProjector");
        if (!(player.level() instanceof ServerLevel level)
                || selectedProjector.getLevel() != level || selectedProjector.hasActiveBuildSession()
                || selectedProjector.isProjectorLinkSecondary()) {
            return Optional.empty();
        }
        ItemStack blueprint = selectedProjector.getItem(0);
        if (blueprint.isEmpty()) {
            return Optional.empty();
        }
        LoadedBlueprint loaded = blueprintForUse(level, blueprint,
                ProjectionBlueprintReference.read(blueprint)).blueprint().orElse(null);
        if (loaded == null) {
            return Optional.empty();
        }
        // A stack with a library reference gets its identity from the reference's id and revision.
        // Otherwise the identity is derived from the blueprint data through a draft created for
        // it.
        ProjectionDraft.BaseIdentity identity = loaded.reference()
                .map(reference -> ProjectionDraft.BaseIdentity.blueprint(reference.id(),
                        reference.revision(), loaded.data()))
                .orElseGet(() -> ProjectionDraft.forBlueprint(loaded.data()).baseIdentity());
        // The resolver answers only for this one base identity and returns empty for any other
        // candidate, so a draft cannot resolve to a different blueprint.
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(identity)
                ? Optional.of(loaded.data()) : Optional.empty();
        ProjectionDraftStore store = ProjectionDraftStore.get(level.getServer());
        ProjectionDraftAreaProjectorAdapter.DraftSession session =
                ProjectionDraftLinkedProjectorAdapter.resumeReadOnly(level, selectedProjector, identity,
                        store, resolver).session();
        return session == null
                ? Optional.empty()
                : Optional.of(new ProjectorDraftContext(level, blueprint, store, resolver, session,
                        ProjectionInteractionSession.pendingPlacement(blueprint)));
    }

    /**
     * Checks the pending placement against the dimension and loaded blueprint, opens or creates
     * the projector's draft, makes sure a slot plan exists, and then admits a reviewed draft. A
     * fresh review is admitted at once. Without one, a review plan is submitted whose completion
     * does the admission. Outdated data removes the pending placement from the stack.
     */
    private static boolean queuePendingBlueprintAtProjector(ServerLevel level, Player player, ItemStack blueprint,
                                                            ProjectionPlacementConfirmation pending,
                                                            AreaProjectorBlockEntity selectedProjector) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    "message.etg_engineering.projection_blueprint.preview_action_stale");
            return false;
        }
        BlueprintLoadResult loadedBlueprint = blueprintForUse(level, blueprint,
                ProjectionBlueprintReference.read(blueprint));
        // A reference that is missing or changed in the library is reported with the loader's own
        // message, and the pending placement is dropped.
        if (loadedBlueprint.failureMessage() != null) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, loadedBlueprint.failureMessage());
            return false;
        }
        // The pending placement's own anchor and transform are passed, so this mainly checks the
        // dimension and that the loaded reference is the one recorded.
        if (loadedBlueprint.blueprint().isEmpty() || !pending.matches(
                dimension, pending.anchorWorldPos(), pending.transform(),
                loadedBlueprint.blueprint().orElseThrow().reference())) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    "message.etg_engineering.projection_blueprint.preview_action_stale");
            return false;
        }
        LoadedBlueprint loaded = loadedBlueprint.blueprint().orElseThrow();
        if (selectedProjector.getLevel() != level) {
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    "message.etg_engineering.area_projector.blueprint_slot.out_of_range");
            return false;
        }
        if (!selectedProjector.canStartBuildSession()) {
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    "message.etg_engineering.projection_blueprint.area_projector_busy");
            return false;
        }
        ProjectionPlacementMode placementMode = ProjectionInteractionSession.storedPlacementMode(blueprint);
        ProjectionDraft.BaseIdentity draftIdentity = loaded.reference()
                .map(reference -> ProjectionDraft.BaseIdentity.blueprint(reference.id(),
                        reference.revision(), loaded.data()))
                .orElseGet(() -> ProjectionDraft.forBlueprint(loaded.data()).baseIdentity());
        ProjectionDraftStore store = ProjectionDraftStore.get(level.getServer());
        // Opens the projector group's draft for this base, or creates one stamped with the current
        // game time. A null session comes with a rejection that is turned into a message.
        ProjectionDraftLinkedProjectorAdapter.AccessResult draftAccess =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(level, selectedProjector,
                        draftIdentity, loaded.data(), store, level.getGameTime());
        ProjectionDraftAreaProjectorAdapter.DraftSession draftSession = draftAccess.session();
        if (draftSession == null) {
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    draftAccessRejectionMessage(draftAccess.rejection()));
            return false;
        }
        // The client's current projector generation, 0 when none, is passed to freshDraftReview so
        // it can judge whether a cached review is current.
        long previewGeneration = ProjectionPreviewSync.activeGeneration(
                player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElse(0L);
        ProjectionDraftReviewCompiler.ReviewContext reviewContext = ProjectorGroupDraftReview.context(
                level, selectedProjector, placementMode, player.getUUID());
        // With no cached slot plan, the slot preview is synced to start one and the scheduler is
        // ticked for up to 64 units of work. The loop stops early when a tick processes nothing.
        if (selectedProjector.cachedBlueprintSlotPlan(player, blueprint).isEmpty()) {
            selectedProjector.syncBlueprintSlotPreview(player);
            int remaining = 64;
            while (remaining > 0 && ProjectionPreviewPlanningScheduler.isPlanning(
                    player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
                int processed = ProjectionPreviewPlanningScheduler.tickPlayer(
                        player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, remaining);
                if (processed <= 0) {
                    break;
                }
                remaining -= processed;
            }
            if (ProjectionPreviewPlanningScheduler.isPlanning(
                    player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR)) {
                // Planning did not finish within the budget, so the player is told to wait and
                // true is returned.
                send(player, "message.etg_engineering.projection_blueprint.preview_planning");
                return true;
            }
            // Planning finished, so the method runs again from the top, checking everything afresh
            // against the newly cached plan.
            return queuePendingBlueprintAtProjector(level, player, blueprint, pending, selectedProjector);
        }
        ProjectionDraftReviewCompiler.ReviewedDraft reviewed = selectedProjector.freshDraftReview(
                level, player, blueprint, draftSession, previewGeneration, pending.anchorWorldPos(),
                pending.transform(), reviewContext).orElse(null);
        // Null means no fresh review is available, so a review plan is submitted and admission
        // happens in its completion. True means the request was accepted, not that tasks were
        // queued.
        if (reviewed == null) {
            ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(draftIdentity)
                    ? Optional.of(loaded.data()) : Optional.empty();
            submitDraftReviewPlan(player, level, blueprint, pending, placementMode, selectedProjector, store,
                    resolver, draftSession, freshReview -> admitReviewedDraft(level, player, blueprint, pending,
                            selectedProjector, loaded, draftIdentity, store, draftSession, freshReview));
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return true;
        }
        return admitReviewedDraft(level, player, blueprint, pending, selectedProjector,
                loaded, draftIdentity, store, draftSession, reviewed);
    }

    /**
     * Final gate before tasks are queued. The pending placement must be unchanged, the projector
     * must be in this level with this exact stack in slot 0, compared by identity, and it must be
     * idle. A plan with nothing to queue clears the pending placement. Otherwise the reviewed
     * draft goes to automatic build admission.
     */
    private static boolean admitReviewedDraft(ServerLevel level, Player player, ItemStack blueprint,
                                              ProjectionPlacementConfirmation pending,
                                              AreaProjectorBlockEntity selectedProjector,
                                              LoadedBlueprint loaded, ProjectionDraft.BaseIdentity draftIdentity,
                                              ProjectionDraftStore store,
                                              ProjectionDraftAreaProjectorAdapter.DraftSession draftSession,
                                              ProjectionDraftReviewCompiler.ReviewedDraft reviewed) {
        if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                || selectedProjector.getLevel() != level || selectedProjector.getItem(0) != blueprint
                || !selectedProjector.canStartBuildSession()) {
            return false;
        }
        // Settings come from the reviewed mode, not the stack's stored mode, so admission matches
        // what was reviewed.
        ProjectionPlacementSettings placementSettings = reviewed.review().placementMode().settings();
        ProjectionBuildPlan buildPlan = reviewed.plan();
        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(reviewed.snapshot().volume(), buildPlan);
        if (!buildPlan.hasQueueableTasks()) {
            ProjectionInteractionSession.clearPendingPreview(blueprint);
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                send(player, "message.etg_engineering.projection_blueprint.projection_already_satisfied");
            } else {
                send(player, "message.etg_engineering.projection_blueprint.projection_blocked", preview.blockingProblems());
            }
            return false;
        }
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(draftIdentity)
                ? Optional.of(loaded.data()) : Optional.empty();
        // Admission receives the draft handle, the review, the reference or null, the transform,
        // the settings and the player, and reports how many tasks it queued.
        ProjectionDraftAutomaticBuildAdmission.Result admission =
                ProjectionDraftAutomaticBuildAdmission.admit(level, selectedProjector,
                        store, draftSession.owner(), draftSession.handle(), resolver,
                        reviewed.review(), reviewed, loaded.reference().orElse(null),
                        pending.transform(), placementSettings, player.getUUID());
        int queued = admission.queuedTasks();
        // Nothing queued counts as blocked. The pending placement stays so the player can try
        // again.
        if (queued <= 0) {
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    "message.etg_engineering.projection_blueprint.projection_blocked",
                    preview.blockingProblems());
            return false;
        }
        // Success clears the pending placement, the projector's slot previews and the
        // projector-owned client preview.
        ProjectionInteractionSession.clearPendingPreview(blueprint);
        selectedProjector.clearBlueprintSlotPreviews();
        ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
        send(player, "message.etg_engineering.projection_blueprint.projection_queued", queued, preview.totalTasks(),
                preview.blockingProblems(), preview.materialBill().totalItemCount(),
                preview.materialBill().distinctMaterialCount());
        return true;
    }

    /**
     * Main-hand refresh for a pending placement. When a projector covers the volume, the plan
     * checks reach from that projector. Otherwise a visual-only plan is made that does not check
     * reach. Problems here clear only the client preview and leave the pending placement on the
     * stack.
     */
    private static boolean sendHeldBlueprintPreview(ServerLevel level, Player player, ItemStack blueprint,
                                                    ProjectionPlacementConfirmation pending) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            ProjectionPreviewSync.clearFor(player);
            return false;
        }
        // Load failures and mismatches here only clear the client preview. No message is sent,
        // unlike the re-preview path.
        BlueprintLoadResult loadedBlueprint = blueprintForUse(level, blueprint,
                ProjectionBlueprintReference.read(blueprint));
        if (loadedBlueprint.blueprint().isEmpty() || !pending.matches(
                dimension, pending.anchorWorldPos(), pending.transform(),
                loadedBlueprint.blueprint().orElseThrow().reference())) {
            ProjectionPreviewSync.clearFor(player);
            return false;
        }
        LoadedBlueprint loaded = loadedBlueprint.blueprint().orElseThrow();
        // The world-space volume comes from the blueprint at the pending anchor and transform, and
        // it decides both the projector lookup and the snapshot bounds.
        ProjectionVolume volume = loaded.data().volumeAtAnchor(pending.anchorWorldPos(), pending.transform());
        Optional<AreaProjectorBlockEntity> projector = nearestProjectorForBlueprint(level, pending.anchorWorldPos(), volume);
        ProjectionPlacementMode placementMode = ProjectionInteractionSession.storedPlacementMode(blueprint);
        if (projector.isPresent()) {
            AreaProjectorBlockEntity selectedProjector = projector.orElseThrow();
            submitBlueprintPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, placementMode, level,
                    loaded.data(), pending.anchorWorldPos(), pending.transform(), volume, selectedProjector, buildPlan -> {
                        // Results are dropped when the pending placement or the stored mode
                        // changed while planning, so an outdated plan never replaces a newer
                        // preview.
                        if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                                || ProjectionInteractionSession.storedPlacementMode(blueprint) != placementMode) {
                            return;
                        }
                        sendPreviewSnapshot(player, ProjectionPreviewSnapshot.Source.BLUEPRINT, placementMode, level, volume,
                                buildPlan, selectedProjector, List.of());
                    });
            return true;
        }
        submitVisualOnlyBlueprintPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, placementMode, level,
                loaded.data(), pending.anchorWorldPos(), pending.transform(), volume, buildPlan -> {
                    if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                            || ProjectionInteractionSession.storedPlacementMode(blueprint) != placementMode) {
                        return;
                    }
                    sendVisualOnlyBlueprintPreviewSnapshot(player, placementMode, level, volume, buildPlan);
                });
        return true;
    }

    /**
     * Opens or creates the projector group's draft and plans the blueprint from this projector.
     * When the plan is ready, the slot preview, draft workflow and manual placement are updated,
     * the snapshot is sent, and a draft review plan follows. Client clears here all use the
     * AREA_PROJECTOR owner.
     */
    private static boolean sendPendingBlueprintPreviewAtProjector(ServerLevel level, Player player, ItemStack blueprint,
                                                                  ProjectionPlacementConfirmation pending,
                                                                  AreaProjectorBlockEntity selectedProjector) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            return false;
        }
        BlueprintLoadResult loadedBlueprint = blueprintForUse(level, blueprint,
                ProjectionBlueprintReference.read(blueprint));
        if (loadedBlueprint.blueprint().isEmpty() || !pending.matches(
                dimension, pending.anchorWorldPos(), pending.transform(),
                loadedBlueprint.blueprint().orElseThrow().reference())) {
            ProjectionPreviewSync.clearFor(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR);
            return false;
        }
        LoadedBlueprint loaded = loadedBlueprint.blueprint().orElseThrow();
        ProjectionVolume volume = loaded.data().volumeAtAnchor(pending.anchorWorldPos(), pending.transform());
        ProjectionPlacementMode placementMode = ProjectionInteractionSession.storedPlacementMode(blueprint);
        ProjectionDraft.BaseIdentity draftIdentity = loaded.reference()
                .map(reference -> ProjectionDraft.BaseIdentity.blueprint(reference.id(),
                        reference.revision(), loaded.data()))
                .orElseGet(() -> ProjectionDraft.forBlueprint(loaded.data()).baseIdentity());
        ProjectionDraftStore store = ProjectionDraftStore.get(level.getServer());
        ProjectionDraftLinkedProjectorAdapter.AccessResult draftAccess =
                ProjectionDraftLinkedProjectorAdapter.openOrCreate(level, selectedProjector,
                        draftIdentity, loaded.data(), store, level.getGameTime());
        ProjectionDraftAreaProjectorAdapter.DraftSession draftSession = draftAccess.session();
        if (draftSession == null) {
            clearAndSend(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                    draftAccessRejectionMessage(draftAccess.rejection()));
            return false;
        }
        // The projector is marked changed once the draft is open, and the blueprint identity it
        // tracks is refreshed for this player before planning starts.
        selectedProjector.setChanged();
        selectedProjector.refreshTrackedBlueprintIdentity(player, blueprint);
        ProjectionDraftCodec.BlueprintResolver resolver = candidate -> candidate.equals(draftIdentity)
                ? Optional.of(loaded.data()) : Optional.empty();
        submitBlueprintPreviewPlan(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, placementMode, level, loaded.data(),
                pending.anchorWorldPos(), pending.transform(), volume, selectedProjector, buildPlan -> {
                    // Besides the pending placement and mode, the projector must still be in this
                    // level with this exact stack in slot 0. Otherwise the result is dropped.
                    if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                            || ProjectionInteractionSession.storedPlacementMode(blueprint) != placementMode
                            || selectedProjector.getLevel() != level
                            || selectedProjector.getItem(0) != blueprint) {
                        return;
                    }
                    ProjectionPreviewSnapshot snapshot = previewSnapshot(player, ProjectionPreviewSnapshot.Source.BLUEPRINT,
                            placementMode, level, volume, buildPlan, selectedProjector, List.of());
                    // The projector is updated in a fixed order: first the cached slot preview,
                    // then the draft workflow, then manual placement activation. After that the
                    // client gets a snapshot, and only then is the draft review plan submitted,
                    // using the plan just finished.
                    selectedProjector.completeBlueprintSlotPreview(player, blueprint, buildPlan, snapshot);
                    selectedProjector.updateDraftWorkflow(player, draftSession.draft(), pending.anchorWorldPos(),
                            pending.transform(), buildPlan);
                    AreaProjectorManualPlacement.activateDraft(player, selectedProjector, buildPlan,
                            draftSession.draft(), pending.anchorWorldPos(), pending.transform());
                    // Prefers the snapshot the projector cached for this player and stack, and
                    // falls back to the one built just above.
                    ProjectionPreviewSync.sendTo(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
                            selectedProjector.cachedBlueprintSlotSnapshot(player, blueprint).orElse(snapshot));
                    submitDraftReviewPlan(player, level, blueprint, pending, placementMode, selectedProjector,
                            store, resolver, draftSession);
                });
        return true;
    }

    /**
     * Submits a draft review with a completion that does nothing, for callers that only need the
     * projector state updated.
     */
    private static void submitDraftReviewPlan(Player player, ServerLevel level, ItemStack blueprint,
                                              ProjectionPlacementConfirmation pending,
                                              ProjectionPlacementMode placementMode,
                                              AreaProjectorBlockEntity selectedProjector,
                                              ProjectionDraftStore store,
                                              ProjectionDraftCodec.BlueprintResolver resolver,
                                              ProjectionDraftAreaProjectorAdapter.DraftSession draftSession) {
        submitDraftReviewPlan(player, level, blueprint, pending, placementMode, selectedProjector, store,
                resolver, draftSession, ignored -> {
                });
    }

    /**
     * Plans the current draft from the projector group's reach and review context. This submission
     * has a single completion and no progressive stream. When planning finishes it checks the same
     * conditions as the slot preview, compiles a review at the client's current generation,
     * updates the projector's review, workflow, manual placement, summary and editing state, and
     * only then calls completion.
     */
    private static void submitDraftReviewPlan(Player player, ServerLevel level, ItemStack blueprint,
                                              ProjectionPlacementConfirmation pending,
                                              ProjectionPlacementMode placementMode,
                                              AreaProjectorBlockEntity selectedProjector,
                                              ProjectionDraftStore store,
                                              ProjectionDraftCodec.BlueprintResolver resolver,
                                              ProjectionDraftAreaProjectorAdapter.DraftSession draftSession,
                                              Consumer<ProjectionDraftReviewCompiler.ReviewedDraft> completion) {
        ProjectionDraftReviewCompiler.ReviewContext context = ProjectorGroupDraftReview.context(
                level, selectedProjector, placementMode, player.getUUID());
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forDraft(
                draftSession.draft(), pending.anchorWorldPos(),
                pending.transform(), ProjectionBlockEntityAdapterRegistry.adapters(), context.canReach(),
                task -> ProjectionPlan.verify(level, task, placementMode.settings(),
                        player.getUUID(), selectedProjector.getBlockPos()));
        ProjectionPreviewPlanningScheduler.submit(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, preparation, effectivePlan -> {
            if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                    || ProjectionInteractionSession.storedPlacementMode(blueprint) != placementMode
                    || selectedProjector.getLevel() != level
                    || selectedProjector.getItem(0) != blueprint) {
                return;
            }
            // The generation is read when planning finishes rather than at submit time, so the
            // review is labelled with whatever the client shows now.
            long generation = ProjectionPreviewSync.activeGeneration(player,
                    ProjectionPreviewUpdate.Owner.AREA_PROJECTOR).orElse(0L);
            ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewPlan(level,
                    draftSession.draft(), draftSession.owner().kind(), generation, draftSession.handle().draftId(),
                    pending.anchorWorldPos(), pending.transform(), context, effectivePlan);
            selectedProjector.completeDraftReview(player, blueprint, draftSession, reviewed);
            selectedProjector.updateDraftWorkflow(player, draftSession.draft(), pending.anchorWorldPos(),
                    pending.transform(), effectivePlan);
            AreaProjectorManualPlacement.activateReviewedPlan(player, selectedProjector, effectivePlan);
            // Only the summary is updated, with the projector's cached snapshot, so the tiles
            // already streamed to the client stay as they are.
            selectedProjector.cachedBlueprintSlotSnapshot(player, blueprint)
                    .ifPresent(snapshot -> ProjectionPreviewSync.updateSummary(player,
                            ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, snapshot));
            AreaProjectorDraftEditing.activate(player, selectedProjector, blueprint, store, resolver,
                    draftSession, pending.anchorWorldPos(), pending.transform(), context, reviewed);
            // completion runs last, so admission in queuePendingBlueprintAtProjector sees a
            // projector already updated with this review.
            completion.accept(reviewed);
        });
    }

    /**
     * Re-plans a pending area fill with the given mode and pattern. First a new confirmation
     * carrying those settings is written to the stack, and that confirmation is what the callback
     * later checks, so a newer settings change drops this result. The snapshot is always sent when
     * planning finishes, followed by either the summary or an already satisfied or blocked
     * message.
     */
    private static void repreviewPendingAreaFill(ServerLevel level, Player player, ItemStack blueprint,
                                                 ProjectionInteractionSession.AreaFillConfirmation pending,
                                                 ProjectionPlacementMode mode, ProjectionAreaPattern pattern) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return;
        }
        Optional<ProjectionMarkerPlacement.ProjectionData> pendingProjection = projectionFromPendingAreaFill(pending);
        if (pendingProjection.isEmpty()) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return;
        }
        ProjectionMarkerPlacement.ProjectionData projection = pendingProjection.orElseThrow();
        // The projector is looked up again because links or coverage may have changed since the
        // fill was first previewed.
        Optional<AreaProjectorBlockEntity> projector = nearestReachableProjector(level, pending.volume());
        if (projector.isEmpty()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_no_projector");
            return;
        }
        AreaProjectorBlockEntity selectedProjector = projector.orElseThrow();
        if (!selectedProjector.canStartBuildSession()) {
            clearAndSend(player, "message.etg_engineering.projection_blueprint.area_projector_busy");
            return;
        }
        ProjectionPlacementSettings placementSettings = mode.settings();
        ProjectionInteractionSession.AreaFillConfirmation updatedPending = ProjectionInteractionSession.AreaFillConfirmation.of(
                dimension, pending.volume(), projection, mode, pattern);
        ProjectionInteractionSession.storePendingAreaFill(blueprint, updatedPending);
        submitAreaFillPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, mode, pattern, level, pending.volume(), projection,
                selectedProjector, buildPlan -> {
                    // Compared with updatedPending rather than the original, since the stack now
                    // holds the rewritten confirmation.
                    if (ProjectionInteractionSession.pendingAreaFill(blueprint).filter(updatedPending::equals).isEmpty()) {
                        return;
                    }
                    ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(pending.volume(), buildPlan);
                    sendActionableAreaFillPreviewSnapshot(player, mode, pattern, level, pending.volume(), buildPlan,
                            selectedProjector, List.of());
                    // Unlike confirmation, a fill with nothing to queue stays pending here, so
                    // changing settings again can still make it actionable.
                    if (!buildPlan.hasQueueableTasks()) {
                        if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                            send(player, "message.etg_engineering.projection_blueprint.area_already_satisfied");
                        } else {
                            send(player, "message.etg_engineering.projection_blueprint.area_blocked",
                                    preview.blockingProblems());
                        }
                        return;
                    }
                    sendAreaFillPreview(player, preview, projection, placementSettings);
                });
        // Sent right after submitting, whatever the size; the callback's messages follow when
        // planning completes.
        send(player, "message.etg_engineering.projection_blueprint.preview_planning");
    }

    /**
     * Re-plans a pending blueprint placement with the given mode. Without a covering projector, a
     * visual-only plan is made that assumes every position is reachable and reports materials as
     * unsupplied. With one, the plan checks reach and materials from that projector. Both paths
     * send the snapshot first and then the summary or an already satisfied or blocked message.
     */
    private static void repreviewPendingBlueprint(ServerLevel level, Player player, ItemStack blueprint,
                                                  ProjectionPlacementConfirmation pending,
                                                  ProjectionPlacementMode mode) {
        String dimension = level.dimension().identifier().toString();
        if (!dimension.equals(pending.dimension())) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return;
        }
        BlueprintLoadResult loadedBlueprint = blueprintForUse(level, blueprint,
                ProjectionBlueprintReference.read(blueprint));
        // Unlike sendHeldBlueprintPreview, a library lookup failure is shown to the player here.
        if (loadedBlueprint.failureMessage() != null) {
            clearAndSend(player, loadedBlueprint.failureMessage());
            return;
        }
        if (loadedBlueprint.blueprint().isEmpty() || !pending.matches(
                dimension, pending.anchorWorldPos(), pending.transform(),
                loadedBlueprint.blueprint().orElseThrow().reference())) {
            clearStalePreviewAfterSettingsChange(player, mode);
            return;
        }
        LoadedBlueprint loaded = loadedBlueprint.blueprint().orElseThrow();
        ProjectionVolume volume = loaded.data().volumeAtAnchor(pending.anchorWorldPos(), pending.transform());
        Optional<AreaProjectorBlockEntity> projector = nearestProjectorForBlueprint(level, pending.anchorWorldPos(), volume);
        if (projector.isEmpty()) {
            submitVisualOnlyBlueprintPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, mode, level,
                    loaded.data(), pending.anchorWorldPos(), pending.transform(), volume, buildPlan -> {
                        if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                                || ProjectionInteractionSession.storedPlacementMode(blueprint) != mode) {
                            return;
                        }
                        ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, buildPlan);
                        sendVisualOnlyBlueprintPreviewSnapshot(player, mode, level, volume, buildPlan);
                        if (!buildPlan.hasQueueableTasks()) {
                            if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                                send(player, "message.etg_engineering.projection_blueprint.projection_already_satisfied");
                            } else {
                                send(player, "message.etg_engineering.projection_blueprint.projection_blocked", preview.blockingProblems());
                            }
                            return;
                        }
                        sendProjectionPreview(player, preview, mode.settings());
                    });
            send(player, "message.etg_engineering.projection_blueprint.preview_planning");
            return;
        }
        AreaProjectorBlockEntity selectedProjector = projector.orElseThrow();
        ProjectionPlacementSettings placementSettings = mode.settings();
        submitBlueprintPreviewPlan(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION, mode, level, loaded.data(),
                pending.anchorWorldPos(), pending.transform(), volume, selectedProjector, buildPlan -> {
                    if (ProjectionInteractionSession.pendingPlacement(blueprint).filter(pending::equals).isEmpty()
                            || ProjectionInteractionSession.storedPlacementMode(blueprint) != mode) {
                        return;
                    }
                    ProjectionPlanSummary preview = ProjectionPlanSummary.fromPlan(volume, buildPlan);
                    sendPreviewSnapshot(player, ProjectionPreviewSnapshot.Source.BLUEPRINT, mode, level, volume, buildPlan,
                            selectedProjector, List.of());
                    if (!buildPlan.hasQueueableTasks()) {
                        if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
                            send(player, "message.etg_engineering.projection_blueprint.projection_already_satisfied");
                        } else {
                            send(player, "message.etg_engineering.projection_blueprint.projection_blocked", preview.blockingProblems());
                        }
                        return;
                    }
                    sendProjectionPreview(player, preview, placementSettings);
                });
        send(player, "message.etg_engineering.projection_blueprint.preview_planning");
    }

    /**
     * Rebuilds the placeable item and block state from the fill's recorded ids. An unparsable id
     * gives empty, and an id missing from the registry gives an empty stack. A test task at the
     * volume's min corner must have an executable structure, otherwise the fill counts as
     * unusable.
     */
    private static Optional<ProjectionMarkerPlacement.ProjectionData> projectionFromPendingAreaFill(
            ProjectionInteractionSession.AreaFillConfirmation pending) {
        Identifier itemId = Identifier.tryParse(pending.itemId());
        if (itemId == null) {
            return Optional.empty();
        }
        ItemStack projectionStack = BuiltInRegistries.ITEM.getOptional(itemId)
                .map(item -> new ItemStack(item, 1))
                .orElse(ItemStack.EMPTY);
        ProjectionTask task = ProjectionTask.areaFill(pending.volume().min(), projectionStack, pending.state());
        if (!task.hasExecutableStructure()) {
            return Optional.empty();
        }
        return Optional.of(new ProjectionMarkerPlacement.ProjectionData(projectionStack, pending.state()));
    }

    /**
     * Turns the gate's NONE into an empty result, so callers only branch on a real difference.
     */
    private static Optional<ProjectionPreviewReview.Difference> previewReviewDifference(
            Optional<ProjectionPreviewReview> expectedReview, ProjectionPreviewSnapshot currentSnapshot) {
        if (expectedReview.isEmpty()) {
            return Optional.empty();
        }
        ProjectionPreviewReview.Difference difference = ProjectionDraftReviewGate.difference(expectedReview.orElseThrow(), currentSnapshot);
        return difference == ProjectionPreviewReview.Difference.NONE ? Optional.empty() : Optional.of(difference);
    }

    /**
     * Tells the player which part of the review changed and sends the current snapshot with rows
     * that highlight the change. If the plan still has queueable tasks, the new summary follows so
     * the player can confirm again. If not, the anchor and pending fill are cleared with an
     * already satisfied or blocked message.
     */
    private static void sendStaleAreaFillPreview(Player player, ItemStack blueprint, ProjectionPreviewSnapshot currentSnapshot,
                                                 ProjectionPlanSummary preview, ProjectionBuildPlan buildPlan,
                                                 ProjectionMarkerPlacement.ProjectionData projection,
                                                 ProjectionPlacementSettings placementSettings,
                                                 ProjectionPreviewReview expectedReview,
                                                 ProjectionPreviewReview.Difference difference) {
        sendStaleReview(player, expectedReview, currentSnapshot, difference);
        ProjectionPreviewSync.sendTo(player, staleReviewSnapshot(expectedReview, currentSnapshot, difference));
        if (buildPlan.hasQueueableTasks()) {
            sendAreaFillPreview(player, preview, projection, placementSettings);
            return;
        }
        ProjectionInteractionSession.clearAreaAnchor(blueprint);
        ProjectionInteractionSession.clearPendingPreview(blueprint);
        if (preview.alreadySatisfiedTasks() == preview.totalTasks()) {
            send(player, "message.etg_engineering.projection_blueprint.area_already_satisfied");
        } else {
            send(player, "message.etg_engineering.projection_blueprint.area_blocked", preview.blockingProblems());
        }
    }

    /**
     * Always names the kind of difference. For material, status or task-count differences it adds
     * one detail line with the first changed entry or the old and new counts. Other kinds get only
     * the headline.
     */
    private static void sendStaleReview(Player player, ProjectionPreviewReview expectedReview,
                                        ProjectionPreviewSnapshot currentSnapshot,
                                        ProjectionPreviewReview.Difference difference) {
        send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review",
                Component.translatable(difference.translationKey()));
        if (difference == ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            expectedReview.firstMaterialDelta(currentSnapshot)
                    .ifPresent(delta -> send(player,
                            "message.etg_engineering.projection_blueprint.preview_action_stale_review_material_delta",
                            materialReviewName(delta.itemId()), delta.expectedRequired(), delta.currentRequired(),
                            delta.expectedMissing(), delta.currentMissing()));
            expectedReview.firstMaterialSourceDelta(currentSnapshot)
                    .ifPresent(delta -> sendMaterialSourceDelta(player, delta));
        } else if (difference == ProjectionPreviewReview.Difference.STATUS_COUNTS) {
            expectedReview.firstStatusDelta(currentSnapshot)
                    .ifPresent(delta -> send(player,
                            "message.etg_engineering.projection_blueprint.preview_action_stale_review_status_delta",
                            verificationStatusName(delta.status()), delta.expectedCount(), delta.currentCount()));
            expectedReview.firstStatusPositionDelta(currentSnapshot)
                    .ifPresent(delta -> sendStatusPositionDelta(player, delta));
        } else if (difference == ProjectionPreviewReview.Difference.TASK_COUNTS) {
            send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_task_delta",
                    expectedReview.queueableTasks(), expectedReview.totalTasks(),
                    currentSnapshot.queueableTasks(), currentSnapshot.totalTasks());
        }
    }

    /**
     * The current snapshot is returned with focus rows attached. Its plan data is unchanged.
     */
    private static ProjectionPreviewSnapshot staleReviewSnapshot(ProjectionPreviewReview expectedReview,
                                                                  ProjectionPreviewSnapshot currentSnapshot,
                                                                  ProjectionPreviewReview.Difference difference) {
        return currentSnapshot.withReviewFocusRows(staleReviewFocusRows(expectedReview, currentSnapshot, difference));
    }

    /**
     * Builds at most one row: the first changed material source for material differences, or the
     * first changed status position for status differences. Every other difference gives an empty,
     * unmodifiable list.
     */
    private static List<ProjectionPreviewSnapshot.ReviewFocusRow> staleReviewFocusRows(ProjectionPreviewReview expectedReview,
                                                                                       ProjectionPreviewSnapshot currentSnapshot,
                                                                                       ProjectionPreviewReview.Difference difference) {
        List<ProjectionPreviewSnapshot.ReviewFocusRow> rows = new ArrayList<>();
        if (difference == ProjectionPreviewReview.Difference.MATERIAL_COUNTS) {
            expectedReview.firstMaterialSourceDelta(currentSnapshot)
                    .ifPresent(delta -> rows.add(ProjectionPreviewSnapshot.ReviewFocusRow.materialSource(
                            delta.itemId(), delta.kind(), delta.pos(),
                            delta.expectedCount(), delta.currentCount())));
        } else if (difference == ProjectionPreviewReview.Difference.STATUS_COUNTS) {
            expectedReview.firstStatusPositionDelta(currentSnapshot)
                    .ifPresent(delta -> rows.add(ProjectionPreviewSnapshot.ReviewFocusRow.statusPosition(
                            delta.pos(), delta.expectedStatus(), delta.currentStatus())));
        }
        return List.copyOf(rows);
    }

    /**
     * A source without a position uses the message variant with no coordinates.
     */
    private static void sendMaterialSourceDelta(Player player, ProjectionPreviewReview.MaterialSourceDelta delta) {
        BlockPos pos = delta.pos();
        if (pos == null) {
            send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_material_source_delta_no_pos",
                    materialReviewName(delta.itemId()), materialSourceKindName(delta.kind()),
                    delta.expectedCount(), delta.currentCount());
            return;
        }
        send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_material_source_delta",
                materialReviewName(delta.itemId()), materialSourceKindName(delta.kind()),
                pos.getX(), pos.getY(), pos.getZ(), delta.expectedCount(), delta.currentCount());
    }

    /**
     * Three cases: both statuses present means a change, only the current status means a newly
     * flagged position, and otherwise the position was removed and the expected status is shown. A
     * null status renders as an empty component through verificationStatusName.
     */
    private static void sendStatusPositionDelta(Player player, ProjectionPreviewReview.StatusPositionDelta delta) {
        BlockPos pos = delta.pos();
        ProjectionVerificationStatus expectedStatus = delta.expectedStatus();
        ProjectionVerificationStatus currentStatus = delta.currentStatus();
        if (expectedStatus != null && currentStatus != null) {
            send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_delta",
                    pos.getX(), pos.getY(), pos.getZ(), verificationStatusName(expectedStatus),
                    verificationStatusName(currentStatus));
            return;
        }
        if (currentStatus != null) {
            send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_current",
                    pos.getX(), pos.getY(), pos.getZ(), verificationStatusName(currentStatus));
            return;
        }
        send(player, "message.etg_engineering.projection_blueprint.preview_action_stale_review_status_position_removed",
                pos.getX(), pos.getY(), pos.getZ(), verificationStatusName(expectedStatus));
    }

    /**
     * The key is the source kind's constant name in lower case, appended to a fixed prefix.
     */
    private static Component materialSourceKindName(ProjectionMaterialReport.SourceKind kind) {
        return Component.translatable(
                "screen.etg_engineering.projection_preview.details.material_source_kind."
                        + kind.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * An id that cannot be parsed, or that is not in the item registry, is shown as the raw string
     * instead of an item name.
     */
    private static Component materialReviewName(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return Component.literal(itemId);
        }
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> new ItemStack(item).getHoverName())
                .orElse(Component.literal(itemId));
    }

    /**
     * Clears the interaction-session client preview and names the current mode in the
     * settings-stale message. The pending data on the stack is left in place.
     */
    private static void clearStalePreviewAfterSettingsChange(Player player, ProjectionPlacementMode mode) {
        ProjectionPreviewSync.clearFor(player);
        send(player, "message.etg_engineering.projection_blueprint.preview_settings_stale", placementModeName(mode));
    }

    /**
     * Sends the fill summary to the overlay and then the mode and details lines to chat.
     */
    static void sendAreaFillPreview(Player player, ProjectionPlanSummary preview,
                                    ProjectionMarkerPlacement.ProjectionData projection,
                                    ProjectionPlacementSettings placementSettings) {
        send(player, "message.etg_engineering.projection_blueprint.area_preview",
                preview.queueableTasks(), preview.totalTasks(), preview.blockingProblems(),
                projection.stack().getHoverName(), preview.materialBill().totalItemCount(),
                preview.materialBill().distinctMaterialCount());
        sendProjectionPreviewPlacementMode(player, placementSettings);
        sendProjectionPreviewDetails(player, preview);
    }

    /**
     * The warning variant adds the warning count to the headline and then lists the individual
     * warning rows after the mode and details lines.
     */
    static void sendProjectionPreview(Player player, ProjectionPlanSummary preview,
                                      ProjectionPlacementSettings placementSettings) {
        if (preview.hasWarnings()) {
            send(player, "message.etg_engineering.projection_blueprint.projection_preview_with_warnings",
                    preview.queueableTasks(), preview.totalTasks(), preview.blockingProblems(),
                    preview.materialBill().totalItemCount(), preview.materialBill().distinctMaterialCount(),
                    preview.warnings().size());
            sendProjectionPreviewPlacementMode(player, placementSettings);
            sendProjectionPreviewDetails(player, preview);
            sendProjectionPreviewWarningRows(player, preview.warnings());
            return;
        }
        send(player, "message.etg_engineering.projection_blueprint.projection_preview",
                preview.queueableTasks(), preview.totalTasks(), preview.blockingProblems(),
                preview.materialBill().totalItemCount(), preview.materialBill().distinctMaterialCount());
        sendProjectionPreviewPlacementMode(player, placementSettings);
        sendProjectionPreviewDetails(player, preview);
    }

    /**
     * Public entry point that always sends through the INTERACTION_SESSION owner.
     */
    static void sendPreviewSnapshot(Player player, ProjectionPreviewSnapshot.Source source,
                                    ProjectionPlacementMode placementMode, ServerLevel level,
                                    ProjectionVolume volume, ProjectionBuildPlan buildPlan,
                                    AreaProjectorBlockEntity projector,
                                    List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews) {
        sendPreviewSnapshot(player, source, placementMode, level, volume, buildPlan, projector, placementModePreviews,
                ProjectionPreviewUpdate.Owner.INTERACTION_SESSION);
    }

    /**
     * The snapshot carries the pattern and area-fill action capabilities, matching what
     * finishPendingAreaFillConfirmation rebuilds, so the review comparison sees the same shape.
     */
    static void sendActionableAreaFillPreviewSnapshot(Player player, ProjectionPlacementMode placementMode,
                                                      ProjectionAreaPattern areaPattern,
                                                      ServerLevel level, ProjectionVolume volume,
                                                      ProjectionBuildPlan buildPlan,
                                                      AreaProjectorBlockEntity projector,
                                                      List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews) {
        ProjectionPreviewSync.sendTo(player, ProjectionPreviewUpdate.Owner.INTERACTION_SESSION,
                previewSnapshot(player, ProjectionPreviewSnapshot.Source.AREA_FILL, placementMode, level, volume,
                        buildPlan, projector, placementModePreviews)
                        .withAreaPattern(areaPattern)
                        .withCapabilities(ProjectionPreviewSnapshot.AREA_FILL_ACTION_CAPABILITIES));
    }

    /**
     * Reach comes from the selected projector's link group. The client is first sent an empty
     * planning snapshot sized by the preparation's total work, then gets progressive appends as
     * results arrive, and publisher receives the finished plan. 262144 is passed to the area
     * preparation unchanged.
     */
    static void submitAreaFillPreviewPlan(Player player, ProjectionPreviewUpdate.Owner owner,
                                          ProjectionPlacementMode placementMode, ProjectionAreaPattern areaPattern,
                                          ServerLevel level,
                                          ProjectionVolume volume,
                                          ProjectionMarkerPlacement.ProjectionData projection,
                                          AreaProjectorBlockEntity selectedProjector,
                                          Consumer<ProjectionBuildPlan> publisher) {
        Predicate<BlockPos> canReach = ProjectorLinkController.reachability(level, selectedProjector);
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forArea(volume, areaPattern,
                projection.stack(), projection.state(), 262144, canReach,
                task -> ProjectionPlan.verify(level, task, placementMode.settings(), player.getUUID(),
                        selectedProjector.getBlockPos()));
        ProjectionPreviewSync.beginProgressive(player, owner,
                ProjectionPreviewSnapshot.planning(ProjectionPreviewSnapshot.Source.AREA_FILL, placementMode, areaPattern,
                        level.dimension().identifier().toString(), volume, preparation.totalWork()));
        ProjectionPreviewPlanningScheduler.submit(player, owner, preparation,
                results -> ProjectionPreviewSync.appendProgressive(player, owner, results),
                publisher);
    }

    /**
     * Plans a blueprint using reach from the projector's link group and the projector's position
     * for verification.
     */
    static void submitBlueprintPreviewPlan(Player player, ProjectionPreviewUpdate.Owner owner,
                                           ProjectionPlacementMode placementMode, ServerLevel level,
                                           ProjectionBlueprintData blueprint, BlockPos anchorWorldPos,
                                           ProjectionTransform transform, ProjectionVolume volume,
                                           AreaProjectorBlockEntity selectedProjector,
                                           Consumer<ProjectionBuildPlan> publisher) {
        submitBlueprintPreviewPlan(player, owner, placementMode, level, blueprint, anchorWorldPos,
                transform, volume, ProjectorLinkController.reachability(level, selectedProjector),
                selectedProjector.getBlockPos(), publisher);
    }

    /**
     * Every position counts as reachable and no projector position is given, so the plan reflects
     * only the blueprint and the world.
     */
    static void submitVisualOnlyBlueprintPreviewPlan(Player player, ProjectionPreviewUpdate.Owner owner,
                                                     ProjectionPlacementMode placementMode, ServerLevel level,
                                                     ProjectionBlueprintData blueprint, BlockPos anchorWorldPos,
                                                     ProjectionTransform transform, ProjectionVolume volume,
                                                     Consumer<ProjectionBuildPlan> publisher) {
        submitBlueprintPreviewPlan(player, owner, placementMode, level, blueprint, anchorWorldPos,
                transform, volume, ignored -> true, null, publisher);
    }

    /**
     * Shared body of the blueprint submissions. The planning snapshot is labelled SOLID because
     * blueprints have no pattern, and progressive results and the final plan flow the same way as
     * for area fills.
     */
    private static void submitBlueprintPreviewPlan(Player player, ProjectionPreviewUpdate.Owner owner,
                                                   ProjectionPlacementMode placementMode, ServerLevel level,
                                                   ProjectionBlueprintData blueprint, BlockPos anchorWorldPos,
                                                   ProjectionTransform transform, ProjectionVolume volume,
                                                   Predicate<BlockPos> canReach,
                                                   @Nullable BlockPos projectorPos,
                                                   Consumer<ProjectionBuildPlan> publisher) {
        ProjectionBlockEntityAdapters blockEntityAdapters = ProjectionBlockEntityAdapterRegistry.adapters();
        ProjectionBuildPlanPreparation preparation = ProjectionBuildPlanPreparation.forBlueprint(blueprint,
                anchorWorldPos, transform, blockEntityAdapters, canReach,
                task -> ProjectionPlan.verify(level, task, placementMode.settings(), player.getUUID(), projectorPos));
        ProjectionPreviewSync.beginProgressive(player, owner,
                ProjectionPreviewSnapshot.planning(ProjectionPreviewSnapshot.Source.BLUEPRINT, placementMode,
                        ProjectionAreaPattern.SOLID, level.dimension().identifier().toString(), volume,
                        preparation.totalWork()));
        ProjectionPreviewPlanningScheduler.submit(player, owner, preparation,
                results -> ProjectionPreviewSync.appendProgressive(player, owner, results),
                publisher);
    }

    private static void sendPreviewSnapshot(Player player, ProjectionPreviewSnapshot.Source source,
                                            ProjectionPlacementMode placementMode, ServerLevel level,
                                            ProjectionVolume volume, ProjectionBuildPlan buildPlan,
                                            AreaProjectorBlockEntity projector,
                                            List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews,
                                            ProjectionPreviewUpdate.Owner owner) {
        ProjectionPreviewSync.sendTo(player, owner, previewSnapshot(player, source, placementMode, level, volume, buildPlan, projector, placementModePreviews));
    }

    /**
     * Builds the material report against the projector's sources and reservations once, then uses
     * it both for the snapshot and for the per-item pull previews.
     */
    private static ProjectionPreviewSnapshot previewSnapshot(Player player, ProjectionPreviewSnapshot.Source source,
                                                             ProjectionPlacementMode placementMode, ServerLevel level,
                                                             ProjectionVolume volume, ProjectionBuildPlan buildPlan,
                                                             AreaProjectorBlockEntity projector,
                                                             List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews) {
        ProjectionMaterialReport materialReport = materialReportForPreview(level, projector, buildPlan);
        return ProjectionPreviewSnapshot.fromPlan(source, placementMode, level.dimension().identifier().toString(),
                volume, buildPlan, 262144, materialReport, placementModePreviews)
                .withMaterialPullPreviews(materialPullPreviews(player, projector, materialReport));
    }

    /**
     * Sent without an owner argument and with a report that has no material sources, so every
     * needed item that is not already in place shows as missing.
     */
    static void sendVisualOnlyBlueprintPreviewSnapshot(Player player, ProjectionPlacementMode placementMode,
                                                       ServerLevel level, ProjectionVolume volume,
                                                       ProjectionBuildPlan buildPlan) {
        ProjectionPreviewSync.sendTo(player, ProjectionPreviewSnapshot.fromPlan(
                ProjectionPreviewSnapshot.Source.BLUEPRINT, placementMode,
                level.dimension().identifier().toString(), volume, buildPlan,
                262144, visualOnlyMaterialReport(buildPlan)));
    }

    /**
     * Builds a blueprint plan directly, outside the scheduler, with no projector position and
     * reach always true.
     */
    static ProjectionBuildPlan visualOnlyBlueprintBuildPlan(ServerLevel level, ProjectionBlueprintData blueprint,
                                                            ProjectionPlacementConfirmation pending,
                                                            ProjectionPlacementSettings placementSettings,
                                                            Player player) {
        return ProjectionBuildPlan.forBlueprint(level, blueprint, pending.anchorWorldPos(), pending.transform(),
                placementSettings, player.getUUID(), null, ignored -> true);
    }

    /**
     * An empty source list and empty extra bill leave only the plan's already satisfied bill to
     * offset requirements.
     */
    private static ProjectionMaterialReport visualOnlyMaterialReport(ProjectionBuildPlan buildPlan) {
        return buildPlan.materialReportAgainstSourceDetails(List.of(), ProjectionMaterialBill.empty(),
                buildPlan.alreadySatisfiedMaterialBill());
    }

    /**
     * Builds one preview per placement mode by asking planFactory for that mode's plan and
     * measuring it against the same projector's sources. The result is unmodifiable and follows
     * the order of ProjectionPlacementMode.values().
     */
    static List<ProjectionPreviewSnapshot.PlacementModePreview> placementModePreviews(ServerLevel level,
                                                                                      AreaProjectorBlockEntity projector,
                                                                                      ProjectionVolume volume,
                                                                                      PlacementModePlanFactory planFactory) {
        List<ProjectionPreviewSnapshot.PlacementModePreview> previews = new ArrayList<>(ProjectionPlacementMode.values().length);
        for (ProjectionPlacementMode mode : ProjectionPlacementMode.values()) {
            ProjectionBuildPlan modePlan = planFactory.build(mode);
            ProjectionMaterialReport materialReport = materialReportForPreview(level, projector, modePlan);
            previews.add(ProjectionPreviewSnapshot.PlacementModePreview.fromPlan(mode, volume, modePlan, materialReport));
        }
        return List.copyOf(previews);
    }

    /**
     * Requirements are measured against the projector's current material sources with their
     * reservations, plus what the world already satisfies.
     */
    private static ProjectionMaterialReport materialReportForPreview(ServerLevel level, AreaProjectorBlockEntity projector,
                                                                     ProjectionBuildPlan buildPlan) {
        return buildPlan.materialReportAgainstSourceDetails(
                projector.materialSourcesWithReservations(level),
                ProjectionMaterialBill.empty(),
                buildPlan.alreadySatisfiedMaterialBill()
        );
    }

    /**
     * Builds a plan for one placement mode, so placementModePreviews can compare all modes.
     */
    @FunctionalInterface
    interface PlacementModePlanFactory {
        ProjectionBuildPlan build(ProjectionPlacementMode placementMode);
    }

    /**
     * One preview per projectable item still missing, with the shortfall, how many the player
     * carries and how much input room the projector has for it. The player can see what a pull
     * could move before requesting it.
     */
    private static List<ProjectionPreviewSnapshot.MaterialPullPreview> materialPullPreviews(Player player, AreaProjectorBlockEntity projector,
                                                                                            ProjectionMaterialReport materialReport) {
        List<ProjectionPreviewSnapshot.MaterialPullPreview> previews = new ArrayList<>();
        for (ProjectionMaterialReport.Entry entry : materialReport.entries()) {
            if (entry.missing() <= 0L || !AreaProjectorBlockEntity.isProjectableInput(entry.stack())) {
                continue;
            }
            previews.add(new ProjectionPreviewSnapshot.MaterialPullPreview(
                    entry.stack(), entry.missing(), playerInventoryCount(player, entry.stack()),
                    projector.inputCapacityFor(entry.stack())));
        }
        return List.copyOf(previews);
    }

    /**
     * Adds up matching counts across every inventory slot, without any cap, unlike
     * pullMissingMaterialFromPlayer which stops once the shortfall is covered.
     */
    private static long playerInventoryCount(Player player, ItemStack requiredStack) {
        long count = 0L;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItem(stack, requiredStack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * The mode is recovered from the settings, so the name shown matches what the plan actually
     * used.
     */
    private static void sendProjectionPreviewPlacementMode(Player player, ProjectionPlacementSettings placementSettings) {
        player.sendSystemMessage(Component.translatable(
                "message.etg_engineering.projection_blueprint.placement_mode",
                placementModeName(ProjectionPlacementMode.fromSettings(placementSettings))
        ));
    }

    /**
     * The layer span is shown only when the plan has layers. The first blocking position takes
     * precedence, and only without one is the first problem position shown, so at most one
     * position line is sent.
     */
    private static void sendProjectionPreviewDetails(Player player, ProjectionPlanSummary preview) {
        if (preview.layerCount() > 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.projection_preview_layers",
                    preview.minLayerY(),
                    preview.maxLayerY(),
                    preview.layerCount()
            ));
        }
        BlockPos blockingPos = preview.firstBlockingPos();
        ProjectionVerificationStatus blockingStatus = preview.firstBlockingStatus();
        if (blockingPos != null && blockingStatus != null) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.projection_preview_first_blocking",
                    blockingPos.getX(),
                    blockingPos.getY(),
                    blockingPos.getZ(),
                    verificationStatusName(blockingStatus)
            ));
            return;
        }
        BlockPos problemPos = preview.firstProblemPos();
        ProjectionVerificationStatus problemStatus = preview.firstProblemStatus();
        if (problemPos != null && problemStatus != null) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.projection_preview_first_problem",
                    problemPos.getX(),
                    problemPos.getY(),
                    problemPos.getZ(),
                    verificationStatusName(problemStatus)
            ));
        }
    }

    /**
     * Rows are numbered from 1 out of the full warning count. A warning without a position uses
     * the no-coordinates message.
     */
    private static void sendProjectionPreviewWarningRows(Player player, List<ProjectionPreviewWarning> warnings) {
        int rows = Math.min(MAX_PREVIEW_WARNING_ROWS, warnings.size());
        for (int index = 0; index < rows; index++) {
            ProjectionPreviewWarning warning = warnings.get(index);
            BlockPos pos = warning.pos();
            Component message = Component.translatable(warning.message());
            if (pos == null) {
                player.sendSystemMessage(Component.translatable(
                        "message.etg_engineering.projection_blueprint.preview_warning_row_no_pos",
                        index + 1,
                        warnings.size(),
                        message
                ));
            } else {
                player.sendSystemMessage(Component.translatable(
                        "message.etg_engineering.projection_blueprint.preview_warning_row",
                        index + 1,
                        warnings.size(),
                        pos.getX(),
                        pos.getY(),
                        pos.getZ(),
                        message
                ));
            }
        }
        // Counts the warnings past the cap. With 8 or fewer warnings this is 0 and no "more" line
        // is sent.
        int remaining = warnings.size() - rows;
        if (remaining > 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.etg_engineering.projection_blueprint.preview_warning_more",
                    remaining
            ));
        }
    }

    /**
     * Candidates come from the projector index at the volume's min corner. Positions without a
     * projector entity are unregistered on the way, and each projector is mapped to its group's
     * initiating primary. distinct drops a primary reached through several members. The primary
     * must cover all the volume's corners, and the one nearest the volume's centre wins.
     */
    static Optional<AreaProjectorBlockEntity> nearestReachableProjector(ServerLevel level, ProjectionVolume volume) {
        return ProjectionProjectorIndex.projectorsFor(level, volume.min()).stream()
                .map(pos -> projectorAt(level, pos))
                .flatMap(Optional::stream)
                .map(projector -> ProjectorLinkController.initiatingPrimary(level, projector))
                .flatMap(Optional::stream)
                .distinct()
                .filter(projector -> ProjectorLinkController.coversVolumeCorners(level, projector, volume))
                .min(Comparator.comparingDouble(projector -> distanceToVolumeCenterSqr(projector.getBlockPos(), volume)));
    }

    /**
     * Same selection as nearestReachableProjector, except candidates are indexed by the
     * blueprint's anchor instead of the volume's min corner.
     */
    static Optional<AreaProjectorBlockEntity> nearestProjectorForBlueprint(ServerLevel level, BlockPos anchorWorldPos, ProjectionVolume volume) {
        return ProjectionProjectorIndex.projectorsFor(level, anchorWorldPos).stream()
                .map(pos -> projectorAt(level, pos))
                .flatMap(Optional::stream)
                .map(projector -> ProjectorLinkController.initiatingPrimary(level, projector))
                .flatMap(Optional::stream)
                .distinct()
                .filter(projector -> ProjectorLinkController.coversVolumeCorners(level, projector, volume))
                .min(Comparator.comparingDouble(projector -> distanceToVolumeCenterSqr(projector.getBlockPos(), volume)));
    }

    /**
     * Removes an index entry whose position no longer holds an area projector, so the index cleans
     * itself as lookups run.
     */
    private static Optional<AreaProjectorBlockEntity> projectorAt(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof AreaProjectorBlockEntity projector) {
            return Optional.of(projector);
        }
        ProjectionProjectorIndex.unregister(level, pos);
        return Optional.empty();
    }

    /**
     * Squared distance to the centre of the volume's bounds, with no square root because only the
     * ordering matters. Example: min (0,0,0) and max (10,4,10) give centre (5,2,5); a projector at
     * (5,2,15) scores 0 + 0 + 100 = 100.
     */
    private static double distanceToVolumeCenterSqr(BlockPos pos, ProjectionVolume volume) {
        double centerX = (volume.min().getX() + volume.max().getX()) / 2.0;
        double centerY = (volume.min().getY() + volume.max().getY()) / 2.0;
        double centerZ = (volume.min().getZ() + volume.max().getZ()) / 2.0;
        double dx = pos.getX() - centerX;
        double dy = pos.getY() - centerY;
        double dz = pos.getZ() - centerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A stack with a library reference resolves through the library. A checksum or revision
     * mismatch fails with the changed message, and any other non-found status fails with the
     * missing message. A stack with no reference but inline codec data gets that data stored in
     * the library, the new reference written onto the stack and the inline data cleared. Later
     * calls then take the reference path. Returns empty with no message when neither is present.
     */
    static BlueprintLoadResult blueprintForUse(ServerLevel level, ItemStack stack,
                                               Optional<ProjectionBlueprintReference> reference) {
        ProjectionBlueprintLibrary library = ProjectionBlueprintLibrary.get(level.getServer());
        if (reference.isPresent()) {
            ProjectionBlueprintReference blueprintReference = reference.orElseThrow();
            ProjectionBlueprintLibrary.LookupResult lookup = library.resolve(blueprintReference);
            if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.FOUND) {
                ProjectionBlueprintData data = lookup.revision().orElseThrow().data();
                return BlueprintLoadResult.loaded(new LoadedBlueprint(data, reference));
            }
            if (lookup.status() == ProjectionBlueprintLibrary.LookupStatus.CHECKSUM_MISMATCH
                    || lookup.status() == ProjectionBlueprintLibrary.LookupStatus.REVISION_MISMATCH) {
                return BlueprintLoadResult.failed("message.etg_engineering.projection_blueprint.projection_changed");
            }
            return BlueprintLoadResult.failed("message.etg_engineering.projection_blueprint.projection_missing");
        }
        return ProjectionBlueprintCodec.read(stack)
                .map(projection -> {
                    ProjectionBlueprintReference migratedReference =
                            library.store(projection, "Captured Projection", "legacy");
                    ProjectionBlueprintReference.store(stack, migratedReference);
                    ProjectionBlueprintCodec.clear(stack);
                    return BlueprintLoadResult.loaded(new LoadedBlueprint(
                            projection, Optional.of(migratedReference)));
                })
                .orElseGet(BlueprintLoadResult::empty);
    }

    /**
     * Blueprint data together with the library reference it came from, if any. Draft identities
     * and pending-placement matching rely on that reference.
     */
    record LoadedBlueprint(ProjectionBlueprintData data, Optional<ProjectionBlueprintReference> reference) {
    }

    /**
     * Exactly one of three shapes: loaded with no message, failed with a message key and no
     * blueprint, or empty with neither. Callers test failureMessage first to tell a failure from
     * plain absence.
     */
    record BlueprintLoadResult(Optional<LoadedBlueprint> blueprint, @Nullable String failureMessage) {
        private static BlueprintLoadResult loaded(LoadedBlueprint blueprint) {
            return new BlueprintLoadResult(Optional.of(blueprint), null);
        }

        private static BlueprintLoadResult failed(String failureMessage) {
            return new BlueprintLoadResult(Optional.empty(), failureMessage);
        }

        private static BlueprintLoadResult empty() {
            return new BlueprintLoadResult(Optional.empty(), null);
        }
    }

    private static Component placementModeName(ProjectionPlacementMode mode) {
        return Component.translatable(mode.translationKey());
    }

    /**
     * Null gives an empty component, so the message still has all its arguments when a delta lacks
     * one status.
     */
    private static Component verificationStatusName(@Nullable ProjectionVerificationStatus status) {
        if (status == null) {
            return Component.empty();
        }
        return Component.translatable("tooltip.etg_engineering.projection_blueprint.status."
                + status.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Maps every rejection kind to a message key. A null rejection throws instead of falling
     * through.
     */
    private static String draftAccessRejectionMessage(ProjectionDraftLinkedProjectorAdapter.Rejection rejection) {
        return switch (Objects.requireNonNull(rejection, "rejection")) {
            case SECONDARY_READ_ONLY -> "message.etg_engineering.projection_draft.secondary_read_only";
            case PRIMARY_UNAVAILABLE -> "message.etg_engineering.projection_draft.primary_unavailable";
            case DRAFT_STORE_FULL -> "message.etg_engineering.projection_draft.store_full";
            case DRAFT_STORE_DISABLED -> "message.etg_engineering.projection_draft.store_disabled";
            case DRAFT_BASE_UNAVAILABLE -> "message.etg_engineering.projection_draft.base_unavailable";
            case DRAFT_INVALIDATED -> "message.etg_engineering.projection_draft.invalidated";
            case DRAFT_LIMIT_EXCEEDED -> "message.etg_engineering.projection_draft.limit_exceeded";
            case DRAFT_UNAVAILABLE -> "message.etg_engineering.projection_draft.unavailable";
        };
    }

    /**
     * Clears the interaction-session client preview before messaging, so the player never reads a
     * failure while an outdated preview is still drawn.
     */
    private static void clearAndSend(Player player, String key, Object... args) {
        ProjectionPreviewSync.clearFor(player);
        send(player, key, args);
    }

    /**
     * Same as the other clearAndSend, but clears only the given owner's client preview.
     */
    private static void clearAndSend(Player player, ProjectionPreviewUpdate.Owner owner, String key, Object... args) {
        ProjectionPreviewSync.clearFor(player, owner);
        send(player, key, args);
    }

    private static void send(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    /**
     * Items whose class implements this interface are treated as projection blueprints by
     * isProjectionBlueprint.
     */
    interface BlueprintItemMarker {
    }
}
