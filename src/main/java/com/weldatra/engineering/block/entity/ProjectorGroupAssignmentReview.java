/*
 * Records one grouped-draft review: which projectors took part, their link and capacity facts, and
 * per-projector resource diagnostics. The constructor captures a MembershipSnapshot of the primary
 * and its candidates, sorted by position. It also computes diagnostics against the coordinator
 * review. Later, currentFor and participantsCurrentFor re-collect candidates from
 * ProjectorGroupBuildAdmission and compare a fresh snapshot with the stored one. That lets a
 * caller tell whether the group changed after the review was made.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionMaterialReport;
import com.weldatra.engineering.projection.ProjectorLinkBindings;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Immutable resource and membership review for one grouped draft review cycle. */
public final class ProjectorGroupAssignmentReview {
  /**
   * Orders by x, then y, then z: (0,9,0) sorts before (1,0,0), and (1,0,2) before (1,1,0).
   * Snapshots taken at different times therefore compare member by member, whatever order the
   * candidates arrive in.
   */
  private static final java.util.Comparator<AreaProjectorBlockEntity> PROJECTOR_ORDER = java.util.Comparator.comparingInt((AreaProjectorBlockEntity projector) -> projector.getBlockPos().getX()).thenComparingInt(projector -> projector.getBlockPos().getY()).thenComparingInt(projector -> projector.getBlockPos().getZ());
  private final MultiProjectorBuildCoordinator.Review coordination;
  private final ProjectionDraftReviewIdentity draftIdentity;
  private final MembershipSnapshot membershipSnapshot;
  private final List<AssignmentDiagnostic> diagnostics;

  ProjectorGroupAssignmentReview(ServerLevel level, AreaProjectorBlockEntity primary, List<AreaProjectorBlockEntity> candidates, MultiProjectorBuildCoordinator.Review coordination, ProjectionDraftReviewIdentity draftIdentity) {
    this.coordination = Objects.requireNonNull(coordination, "coordination");
    this.draftIdentity = Objects.requireNonNull(draftIdentity, "draftIdentity");
    // Both membership and diagnostics are taken from the same candidate list at construction time.
    this.membershipSnapshot = MembershipSnapshot.capture(level, primary, candidates);
    this.diagnostics = ProjectorGroupResourceDiagnostics.review(level, candidates, coordination);
  }

  public MultiProjectorBuildCoordinator.Review coordination() { return coordination; }
  public ProjectionDraftReviewIdentity draftIdentity() { return draftIdentity; }
  public List<AssignmentDiagnostic> diagnostics() { return diagnostics; }
  /**
   * Strict check: the primary's link facts and every member's facts must match exactly, including
   * each member's eligible flag and the member count.
   */
  public boolean currentFor(ServerLevel level, AreaProjectorBlockEntity primary) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(primary, "primary");
    return membershipSnapshot.equals(MembershipSnapshot.capture(level, primary, ProjectorGroupBuildAdmission.candidates(level, primary)));
  }

  /**
   * Looser check used within the package: it passes when only members' ability to start a build
   * session has changed since the review.
   */
  boolean participantsCurrentFor(ServerLevel level, AreaProjectorBlockEntity primary) {
    MembershipSnapshot current = MembershipSnapshot.capture(level, primary, ProjectorGroupBuildAdmission.candidates(level, primary));
    return membershipSnapshot.sameParticipantsIgnoringEligibility(current);
  }

  /** Loaded-membership revision and the assignment inputs that affect schedules, costs, and tasks. */
  record MembershipSnapshot(String dimensionId, BlockPos primaryPos, ProjectorLinkBindings.Role primaryRole, @Nullable UUID groupId, @Nullable UUID primaryUpgradeId, long groupRevision, List<MemberSnapshot> loadedMembers) {
    /**
     * Positions are made immutable and the list is copied, so later changes to caller-held objects
     * cannot alter equality.
     */
    MembershipSnapshot {
      dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
      primaryPos = Objects.requireNonNull(primaryPos, "primaryPos").immutable();
      Objects.requireNonNull(primaryRole, "primaryRole");
      loadedMembers = List.copyOf(Objects.requireNonNull(loadedMembers, "loadedMembers"));
      // Rejects negative revisions, the same lower bound MemberSnapshot applies to binding
      // revisions.
      if (groupRevision < 0L) throw new IllegalArgumentException("Projector group revision must be non-negative");
    }

    private static MembershipSnapshot capture(ServerLevel level, AreaProjectorBlockEntity primary, List<AreaProjectorBlockEntity> candidates) {
      Objects.requireNonNull(level, "level");
      Objects.requireNonNull(primary, "primary");
      ProjectorLinkBindings.Membership primaryMembership = ProjectorLinkController.membership(primary);
      List<MemberSnapshot> members = Objects.requireNonNull(candidates, "candidates").stream().sorted(PROJECTOR_ORDER).map(MemberSnapshot::capture).toList();
      // The dimension is stored as its identifier string, so the same position in another
      // dimension compares unequal.
      return new MembershipSnapshot(level.dimension().identifier().toString(), primary.getBlockPos(), primaryMembership.role(), primaryMembership.groupId(), primaryMembership.primaryUpgradeId(), primaryMembership.revision(), members);
    }

    private boolean sameParticipantsIgnoringEligibility(MembershipSnapshot other) {
      // Header fields and member count are checked first; the index loop below relies on the sizes
      // matching.
      if (!dimensionId.equals(other.dimensionId) || !primaryPos.equals(other.primaryPos) || primaryRole != other.primaryRole || !Objects.equals(groupId, other.groupId) || !Objects.equals(primaryUpgradeId, other.primaryUpgradeId) || groupRevision != other.groupRevision || loadedMembers.size() != other.loadedMembers.size()) return false;
      for (int index = 0; index < loadedMembers.size(); index++) if (!loadedMembers.get(index).sameAssignmentFactsIgnoringEligibility(other.loadedMembers.get(index))) return false;
      return true;
    }
  }

  /**
   * The per-projector inputs that shape schedules, costs and tasks, plus whether the projector
   * could start a build session.
   */
  record MemberSnapshot(BlockPos projectorPos, ProjectorLinkBindings.Role role, @Nullable UUID groupId, @Nullable UUID primaryUpgradeId, int ordinal, long bindingRevision, int placementsPerTick, int workRadius, int verticalRadius, boolean eligible) {
    MemberSnapshot {
      projectorPos = Objects.requireNonNull(projectorPos, "projectorPos").immutable();
      Objects.requireNonNull(role, "role");
      // Placement rate must be positive, because AssignmentDiagnostic.estimatedTicks divides by
      // it; radii, ordinal and revision may be zero.
      if (ordinal < 0 || bindingRevision < 0L || placementsPerTick <= 0 || workRadius < 0 || verticalRadius < 0) {
        throw new IllegalArgumentException("Projector assignment member snapshot is invalid");
      }
    }

    private static MemberSnapshot capture(AreaProjectorBlockEntity projector) {
      ProjectorLinkBindings.Membership membership = ProjectorLinkController.membership(projector);
      // eligible comes from canStartBuildSession, the only field that
      // sameAssignmentFactsIgnoringEligibility skips.
      return new MemberSnapshot(projector.getBlockPos(), membership.role(), membership.groupId(), membership.primaryUpgradeId(), membership.ordinal(), membership.revision(), projector.effectivePlacementsPerTick(), projector.effectiveWorkRadius(), projector.effectiveVerticalRadius(), projector.canStartBuildSession());
    }

    /**
     * Compares every field except eligible.
     */
    private boolean sameAssignmentFactsIgnoringEligibility(MemberSnapshot other) {
      return projectorPos.equals(other.projectorPos) && role == other.role && Objects.equals(groupId, other.groupId) && Objects.equals(primaryUpgradeId, other.primaryUpgradeId) && ordinal == other.ordinal && bindingRevision == other.bindingRevision && placementsPerTick == other.placementsPerTick && workRadius == other.workRadius && verticalRadius == other.verticalRadius;
    }
  }

  public record AssignmentDiagnostic(BlockPos projectorPos, int assignedTasks, int placementsPerTick, ProjectionMaterialReport materials, boolean noCost, int availableEtg, long requiredEtg, long missingEtg) {
    public AssignmentDiagnostic {
      projectorPos = Objects.requireNonNull(projectorPos, "projectorPos").immutable();
      Objects.requireNonNull(materials, "materials");
      // missingEtg must equal the shortfall: required 120 with 50 available gives 70, and required
      // 30 with 50 available gives 0. A no-cost entry must require 0 ETG, and every entry needs at
      // least one assigned task.
      if (assignedTasks <= 0 || placementsPerTick <= 0 || availableEtg < 0 || requiredEtg < 0L || missingEtg != Math.max(0L, requiredEtg - availableEtg) || noCost && requiredEtg != 0L) {
        throw new IllegalArgumentException("Projector assignment resource diagnostic is invalid");
      }
    }

    /**
     * Ceiling division in long arithmetic: 10 tasks at 3 per tick give (10 + 2) / 3 = 4 ticks. The
     * widening stops assignedTasks near Integer.MAX_VALUE from overflowing.
     */
    public long estimatedTicks() { return (assignedTasks + (long) placementsPerTick - 1L) / placementsPerTick; }
  }
}
