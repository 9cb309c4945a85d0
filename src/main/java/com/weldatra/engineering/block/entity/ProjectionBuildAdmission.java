/*
 * Checks a reviewed projection plan and, if it passes, turns it into queued tasks, reserved
 * materials and a running build session on an AreaProjectorRuntime. admit runs two phases. prepare
 * checks that the projector is free, that every task is executable, unique and in reach, and
 * optionally that the live world still matches the review, then stamps the game time. commit
 * rechecks the time and projector state, queues the tasks and undoes partial queueing, reserves
 * the material bill unless a no-cost upgrade applies, sets block entity applications and starts
 * the session. The public factories re-verify the world. The package-private reviewed ones skip
 * that check.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.projection.ProjectionBlueprintReference;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionBuildSession;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionMaterialBill;
import com.weldatra.engineering.projection.ProjectionPlacementSettings;
import com.weldatra.engineering.projection.ProjectionPlanVerifier;
import com.weldatra.engineering.projection.ProjectionTask;
import com.weldatra.engineering.projection.ProjectionTaskKey;
import com.weldatra.engineering.projection.ProjectionTransform;
import com.weldatra.engineering.projection.ProjectionVerificationStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Promotes a reviewed projection plan into queued work and reserved world materials.
 */
public final class ProjectionBuildAdmission {
	private final Kind kind;
	private final ProjectionBuildPlan plan;
	@Nullable
	private final ProjectionBlueprintReference reference;
	private final ProjectionTransform transform;
	private final ProjectionPlacementSettings placementSettings;
	@Nullable
	private final UUID actorId;
	/**
	 * True for areaFill and blueprint. False for the reviewed factories, which skip
	 * matchesCurrentWorld in preflight.
	 */
	private final boolean validateCurrentWorld;
	@Nullable
	private final ProjectionDraftReviewIdentity draftIdentity;

	private ProjectionBuildAdmission(Kind kind, ProjectionBuildPlan plan,
		@Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
		ProjectionPlacementSettings placementSettings, @Nullable UUID actorId, boolean validateCurrentWorld,
		@Nullable ProjectionDraftReviewIdentity draftIdentity) {
		this.kind = Objects.requireNonNull(kind, "kind");
		this.plan = Objects.requireNonNull(plan, "plan");
		this.reference = reference;
		this.transform = Objects.requireNonNull(transform, "transform");
		this.placementSettings = Objects.requireNonNull(placementSettings, "placementSettings");
		this.actorId = actorId;
		this.validateCurrentWorld = validateCurrentWorld;
		this.draftIdentity = draftIdentity;
	}

	/**
	 * Admits an area fill plan with the identity transform; the live world is re-verified before queueing.
	 */
	public static ProjectionBuildAdmission areaFill(ProjectionBuildPlan plan,
		ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
		return new ProjectionBuildAdmission(Kind.AREA_FILL, plan, null,
			ProjectionTransform.IDENTITY, placementSettings, actorId, true, null);
	}

	/**
	 * Admits a blueprint plan with its transform and placement settings; the live world is re-verified.
	 */
	public static ProjectionBuildAdmission blueprint(ProjectionBuildPlan plan,
		@Nullable ProjectionBlueprintReference reference,
		ProjectionTransform transform, ProjectionPlacementSettings placementSettings,
		@Nullable UUID actorId) {
		return new ProjectionBuildAdmission(Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId,
			true, null);
	}

	/**
	 * Used when the plan was already checked against the world, so live re-verification is
	 * skipped.
	 */
	static ProjectionBuildAdmission reviewedBlueprint(ProjectionBuildPlan plan,
		@Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
		ProjectionPlacementSettings placementSettings, @Nullable UUID actorId) {
		return new ProjectionBuildAdmission(Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId,
			false, null);
	}

	/**
	 * Like reviewedBlueprint, but requires a draft identity, which is passed into the blueprint
	 * session.
	 */
	static ProjectionBuildAdmission reviewedDraftBlueprint(ProjectionBuildPlan plan,
		@Nullable ProjectionBlueprintReference reference, ProjectionTransform transform,
		ProjectionPlacementSettings placementSettings, @Nullable UUID actorId,
		ProjectionDraftReviewIdentity draftIdentity) {
		return new ProjectionBuildAdmission(Kind.BLUEPRINT, plan, reference, transform, placementSettings, actorId,
			false, Objects.requireNonNull(draftIdentity, "draftIdentity"));
	}

	/**
	 * Queues the plan's executable tasks and reserves its aggregate material bill.
	 */
	Result admit(ServerLevel level, BlockPos projectorPos, AreaProjectorRuntime runtime) {
		// prepare and commit run in the same call, so the game time recorded by prepare still
		// matches when commit checks it.
		Preparation preparation = prepare(level, projectorPos, runtime);
		if (!preparation.ready()) {
			return Result.rejected(preparation.rejection());
		}
		return commit(preparation.prepared());
	}

	/**
	 * Checks the plan against the projector and live world without mutating queue or inventory state.
	 */
	Preparation prepare(ServerLevel level, BlockPos projectorPos, AreaProjectorRuntime runtime) {
		Objects.requireNonNull(level, "level");
		projectorPos = Objects.requireNonNull(projectorPos, "projectorPos");
		Objects.requireNonNull(runtime, "runtime");

		// A busy projector is rejected before any plan checks run.
		if (!runtime.canStartBuildSession()) {
			return Preparation.rejected(Rejection.PROJECTOR_BUSY);
		}
		Rejection preflightFailure = preflight(level, projectorPos, runtime);
		if (preflightFailure != null) {
			return Preparation.rejected(preflightFailure);
		}
		// The game time recorded here is what commit compares to detect a stale preparation.
		return Preparation.ready(new Prepared(this, level, projectorPos, runtime, level.getGameTime()));
	}

	/**
	 * Performs the commit phase of a {@link Preparation}; it is rejected as stale once the game time has moved on.
	 */
	Result commit(Prepared prepared) {
		Objects.requireNonNull(prepared, "prepared");
		// Compared by identity. A preparation from a different admission throws instead of
		// returning a Result.
		if (prepared.admission() != this) {
			throw new IllegalArgumentException("Projection build preparation belongs to another admission");
		}

		ServerLevel level = prepared.level();
		BlockPos projectorPos = prepared.projectorPos();
		AreaProjectorRuntime runtime = prepared.runtime();
		// Example: prepared at tick 1200 and committed at tick 1201 gives STALE_PLAN, because the
		// world may have changed in between.
		if (level.getGameTime() != prepared.gameTime()) {
			return Result.rejected(Rejection.STALE_PLAN);
		}
		// Checked again because another session may have started after prepare.
		if (!runtime.canStartBuildSession()) {
			return Result.rejected(Rejection.PROJECTOR_BUSY);
		}

		List<ProjectionTask> queuedTasks = runtime.queueProjectionTasksAndCollect(level, projectorPos,
			plan.queueableTasks());
		// The runtime returns only the tasks it actually queued. If only 8 of 10 go in, those 8
		// are removed from the schedule and no materials are reserved.
		if (queuedTasks.size() != plan.queueableTasks().size()) {
			// Roll back the partially queued tasks.
			for (ProjectionTask task : queuedTasks) {
				runtime.constructionSchedule().remove(task);
			}
			return Result.rejected(Rejection.INVALID_PLAN);
		}

		// With the no-cost upgrade nothing is reserved, so the session records 0 reserved items.
		ProjectionMaterialBill reserved = runtime.hasNoCostUpgrade()
			? ProjectionMaterialBill.empty()
			: runtime.reserveMaterials(level, projectorPos, plan.materialBill());
		// Blueprint applications are limited to targets that were actually queued. Area fills
		// clear any applications left in the runtime.
		if (kind == Kind.BLUEPRINT) {
			runtime.blockEntityApplications().replaceForQueuedTargets(plan.blockEntityApplications(), queuedTasks);
		} else {
			runtime.blockEntityApplications().clear();
		}

		runtime.startBuildSession(createSession(queuedTasks.size(), reserved.totalItemCount()));

		// Result.accepted throws if the count is not positive.
		return Result.accepted(queuedTasks.size());
	}

	private @Nullable Rejection preflight(ServerLevel level, BlockPos projectorPos,
		AreaProjectorRuntime runtime) {

		if (!plan.hasQueueableTasks()) {
			return Rejection.NO_QUEUEABLE_WORK;
		}

		// Every task must be executable, unique and reachable before anything is queued.
		Set<ProjectionTaskKey> taskKeys = new HashSet<>();
		// Covers every verified result, not only queueable ones. Set.add returns false on a
		// repeated task key, which marks the plan invalid. The first failing task decides the
		// rejection.
		for (ProjectionPlanVerifier.Result result : plan.results()) {
			ProjectionTask task = result.task();
			if (!task.hasExecutableStructure() || !taskKeys.add(task.key())) {
				return Rejection.INVALID_PLAN;
			}
			if (!runtime.canReach(projectorPos, task.targetPos())) {
				return Rejection.OUT_OF_RANGE;
			}
		}
		if (validateCurrentWorld && !matchesCurrentWorld(level, projectorPos, runtime)) {
			return Rejection.STALE_PLAN;
		}

		return null;
	}

	private boolean matchesCurrentWorld(ServerLevel level, BlockPos projectorPos,
		AreaProjectorRuntime runtime) {
		for (ProjectionPlanVerifier.Result reviewed : plan.results()) {
			// Unreachable targets get an OUT_OF_RANGE result without verifying, so a task reviewed
			// as OUT_OF_RANGE still matches.
			ProjectionPlanVerifier.Result current = runtime.canReach(projectorPos, reviewed.task().targetPos())
				? ProjectionPlanVerifier.verify(level, reviewed.task(), placementSettings, actorId, projectorPos)
				: new ProjectionPlanVerifier.Result(reviewed.task(), ProjectionVerificationStatus.OUT_OF_RANGE);
			// Status and protection reason must both equal the reviewed ones. Any difference means
			// the world changed since review.
			if (current.status() != reviewed.status()
				|| !current.protectionReasonId().equals(reviewed.protectionReasonId())) {
				return false;
			}
		}
		return true;
	}

	private ProjectionBuildSession createSession(int queuedTasks, long reservedMaterialCount) {
		// reference and draftIdentity are used only for blueprint sessions.
		return switch (kind) {
			case AREA_FILL -> ProjectionBuildSession.areaFill(plan, placementSettings, actorId, queuedTasks,
				reservedMaterialCount);
			case BLUEPRINT -> ProjectionBuildSession.blueprint(reference, plan, transform, placementSettings, actorId,
				queuedTasks, reservedMaterialCount, draftIdentity);
		};
	}

	private enum Kind {
		AREA_FILL,
		BLUEPRINT
	}

	/**
	 * Preparation captured at a game tick; it can only be committed by the admission that created it.
	 */
	record Prepared(ProjectionBuildAdmission admission, ServerLevel level, BlockPos projectorPos,
		AreaProjectorRuntime runtime, long gameTime) {
		Prepared {
			Objects.requireNonNull(admission, "admission");
			Objects.requireNonNull(level, "level");
			// Stores an immutable copy, so changes to a mutable BlockPos after preparation cannot
			// move the target.
			projectorPos = Objects.requireNonNull(projectorPos, "projectorPos").immutable();
			Objects.requireNonNull(runtime, "runtime");
		}
	}

	/**
	 * Either a prepared transaction or a typed rejection.
	 */
	record Preparation(@Nullable Prepared prepared, @Nullable Rejection rejection) {
		Preparation {
			// Exactly one of prepared and rejection must be set.
			if ((prepared == null) == (rejection == null)) {
				throw new IllegalArgumentException("Projection build preparation must be ready or rejected");
			}
		}

		static Preparation ready(Prepared prepared) {
			return new Preparation(Objects.requireNonNull(prepared, "prepared"), null);
		}

		static Preparation rejected(Rejection rejection) {
			return new Preparation(null, Objects.requireNonNull(rejection, "rejection"));
		}

		boolean ready() {
			return prepared != null;
		}
	}

	public enum Rejection {
		LEVEL_MISMATCH,
		SECONDARY_PROJECTOR,
		PROJECTOR_BUSY,
		NO_QUEUEABLE_WORK,
		INVALID_PLAN,
		OUT_OF_RANGE,
		STALE_PLAN
	}

	/**
	 * Outcome of an admission: the number of queued tasks or a rejection.
	 */
	public record Result(int queuedTasks, @Nullable Rejection rejection) {
		public Result {
			// Negative counts become 0. After that, a result is valid only as a positive count
			// with no rejection, or 0 with a rejection. Example: (3, null) is accepted, (0,
			// STALE_PLAN) is rejected, and (0, null) throws.
			queuedTasks = Math.max(0, queuedTasks);
			if ((queuedTasks > 0) == (rejection != null)) {
				throw new IllegalArgumentException("Admission result must be either accepted or rejected");
			}
		}

		public static Result accepted(int queuedTasks) {
			if (queuedTasks <= 0) {
				throw new IllegalArgumentException("Accepted admission must queue at least one task");
			}
			return new Result(queuedTasks, null);
		}

		public static Result rejected(Rejection rejection) {
			return new Result(0, Objects.requireNonNull(rejection, "rejection"));
		}

		public boolean started() {
			return queuedTasks > 0;
		}
	}
}
