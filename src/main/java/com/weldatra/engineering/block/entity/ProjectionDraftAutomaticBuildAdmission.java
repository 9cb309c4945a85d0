/*
 * Starts an automatic group build from a reviewed draft, and ties that start to the draft's
 * confirmation. Admission runs as a callback inside ProjectionDraftConfirmationService.confirm.
 * The Result therefore reports three things: whether both steps succeeded, any confirmation
 * rejection, and the coordinator outcome. Callers can pass an assignment review computed earlier,
 * or let the shorter overload compute one from the current level state.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftConfirmationService;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPreviewReview;
import com.weldatra.engineering.projection.ProjectionTransform;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Immediately starts an automatically admitted group from one reviewed draft decision. */
public final class ProjectionDraftAutomaticBuildAdmission {
  private ProjectionDraftAutomaticBuildAdmission() {}

  /**
   * Builds the assignment review from the primary projector's current group, then delegates to the
   * full overload.
   */
  public static Result admit(ServerLevel level, AreaProjectorBlockEntity primary, ProjectionDraftStore store, ProjectionDraftStore.OwnerDescriptor owner, ProjectionDraftStore.DraftHandle handle, ProjectionDraftCodec.BlueprintResolver resolver, ProjectionPreviewReview expectedReview, ProjectionDraftReviewCompiler.ReviewedDraft reviewed, @Nullable ProjectionBlueprintReference reference, ProjectionTransform transform, ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
    ProjectorGroupAssignmentReview assignmentReview = ProjectorGroupBuildAdmission.reviewDraftAssignments(level, primary, reviewed);
    return admit(level, primary, store, owner, handle, resolver, expectedReview, reviewed, assignmentReview, reference, transform, placementSettings, actorId);
  }

  /**
   * Use this overload when the caller already holds an assignment review, such as one shown to a
   * player. The admission then uses exactly those assignments.
   */
  public static Result admit(ServerLevel level, AreaProjectorBlockEntity primary, ProjectionDraftStore store, ProjectionDraftStore.OwnerDescriptor owner, ProjectionDraftStore.DraftHandle handle, ProjectionDraftCodec.BlueprintResolver resolver, ProjectionPreviewReview expectedReview, ProjectionDraftReviewCompiler.ReviewedDraft reviewed, ProjectorGroupAssignmentReview assignmentReview, @Nullable ProjectionBlueprintReference reference, ProjectionTransform transform, ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(primary, "primary");
    Objects.requireNonNull(assignmentReview, "assignmentReview");
    // A one-slot array lets the lambda record the coordinator result, since a captured local must
    // be effectively final. The slot stays null if the callback never runs.
    MultiProjectorBuildCoordinator.Result[] coordination = new MultiProjectorBuildCoordinator.Result[1];
    // The callback returns the coordinator's started flag, so the confirmation service learns
    // whether the build actually began.
    ProjectionDraftConfirmationService.Result confirmation = ProjectionDraftConfirmationService.confirm(store, owner, handle, resolver, expectedReview, reviewed, () -> {
      coordination[0] = ProjectorGroupBuildAdmission.admitReviewedDraftAssignments(level, primary, reviewed, assignmentReview, reference, transform, placementSettings, actorId);
      return coordination[0].started();
    });
    // started is true only if confirmation succeeded, the callback ran, and the coordinator
    // reported a start. A null slot means a confirmation that never invoked the callback still
    // yields false.
    return new Result(confirmation.confirmed() && coordination[0] != null && coordination[0].started(), confirmation.rejection(), coordination[0]);
  }

  public record Result(boolean started, ProjectionDraftConfirmationService.@Nullable Rejection confirmationRejection, MultiProjectorBuildCoordinator.@Nullable Result coordination) {
    /**
     * Reports 0 when no coordination happened, so callers need no null check.
     */
    public int queuedTasks() { return coordination == null ? 0 : coordination.queuedTasks(); }
  }
}
