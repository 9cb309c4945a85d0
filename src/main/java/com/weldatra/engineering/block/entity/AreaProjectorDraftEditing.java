/*
 * Keeps at most one Draft editing session per player, each bound to one Area Projector position in
 * one dimension, and passes edit commands through a fixed chain of checks before the edit service
 * sees them. activate checks that a reviewed Draft matches the Draft session, stores the session,
 * and sends the client a recovery snapshot when needed. apply validates the command, applies the
 * edit, rebinds the blueprint, marks the session as reviewing and schedules an incremental review;
 * completeReview then installs the new reviewed plan. Sessions are immutable records swapped under
 * the SESSIONS lock, and the writes in apply and completeReview only land if the stored session is
 * still the instance they started from.
 */
package com.weldatra.engineering.block.entity;

import com.weldatra.engineering.item.ProjectionDraftAreaProjectorAdapter;
import com.weldatra.engineering.network.ProjectionPreviewSync;
import com.weldatra.engineering.projection.ProjectionBuildPlan;
import com.weldatra.engineering.projection.ProjectionDraft;
import com.weldatra.engineering.projection.ProjectionDraftCodec;
import com.weldatra.engineering.projection.ProjectionDraftEditService;
import com.weldatra.engineering.projection.ProjectionDraftIncrementalReviewJob;
import com.weldatra.engineering.projection.ProjectionDraftPatchCompiler;
import com.weldatra.engineering.projection.ProjectionDraftPatchStream;
import com.weldatra.engineering.projection.ProjectionDraftReviewCompiler;
import com.weldatra.engineering.projection.ProjectionDraftReviewIdentity;
import com.weldatra.engineering.projection.ProjectionDraftStore;
import com.weldatra.engineering.projection.ProjectionPreviewPlanningScheduler;
import com.weldatra.engineering.projection.ProjectionPreviewUpdate;
import com.weldatra.engineering.projection.ProjectionTransform;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Owns one server-authoritative Draft editing session per player, bound to an Area Projector.
 * Active Draft content is addressed only by Draft edit commands.
 */
public final class AreaProjectorDraftEditing {
	/**
	 * Weak keys let a Player that is no longer referenced elsewhere drop out of the map.
	 * WeakHashMap is not thread-safe, so every read and write here goes through synchronized
	 * (SESSIONS), including reads from the review completion callback.
	 */
	private static final Map<Player, Session> SESSIONS = new WeakHashMap<>();
	private AreaProjectorDraftEditing() {
	}

	public static void activate(
		Player player,
		AreaProjectorBlockEntity projector,
		ItemStack blueprint,
		ProjectionDraftStore store,
		ProjectionDraftCodec.BlueprintResolver resolver,
		ProjectionDraftAreaProjectorAdapter.DraftSession draftSession,
		BlockPos anchorWorldPos,
		ProjectionTransform transform,
		ProjectionDraftReviewCompiler.ReviewContext reviewContext,
		ProjectionDraftReviewCompiler.ReviewedDraft reviewed
	) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(projector, "projector");
		Objects.requireNonNull(blueprint, "blueprint");
		Objects.requireNonNull(store, "store");
		Objects.requireNonNull(resolver, "resolver");
		Objects.requireNonNull(draftSession, "draftSession");
		Objects.requireNonNull(anchorWorldPos, "anchorWorldPos");
		Objects.requireNonNull(transform, "transform");
		Objects.requireNonNull(reviewContext, "reviewContext");
		Objects.requireNonNull(reviewed, "reviewed");
		// Does nothing unless the projector is in a server level and the player is in that same
		// level.
		if (!(projector.getLevel() instanceof ServerLevel level) || player.level() != level) return;
		ProjectionDraftReviewIdentity identity = reviewed.review()
			.draftIdentity()
			.orElse(null);
		// The review must carry an identity with the Draft session's owner kind, draft id and
		// revision, and a non-negative generation; otherwise the call returns without replacing
		// any existing session.
		if (identity == null || identity.ownerKind() != draftSession.owner().kind()
			|| identity.previewGeneration() < 0L
			|| !identity.draftId().equals(draftSession.handle().draftId())
			|| identity.draftRevision() != draftSession.handle().revision()) return;
		// A new session starts with no review in flight, and its generation comes from the review
		// identity, so later commands must echo that value.
		Session activated = new Session(
			level.dimension().identifier().toString(),
			projector.getBlockPos(),
			blueprint,
			store,
			resolver,
			draftSession,
			anchorWorldPos,
			transform,
			reviewContext,
			reviewed,
			identity.previewGeneration(),
			false
		);
		Session previous;
		synchronized (SESSIONS) {
			previous = SESSIONS.put(player, activated);
		}
		// Re-activating with the same generation and handle leaves the client preview alone. A
		// first activation, or a change of generation (for example 3 to 4) or of handle, sends a
		// full recovery built from the Draft and the reviewed plan.
		if (previous == null || previous.generation() != activated.generation()
			|| !previous.draftSession().handle().equals(activated.draftSession().handle()))
			ProjectionPreviewSync.sendDraftRecovery(
				player,
				ProjectionDraftPatchCompiler.recovery(
					draftSession.draft(),
					draftSession.handle(),
					ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
					identity.previewGeneration(),
					anchorWorldPos,
					transform,
					reviewed.plan()
				)
			);
	}

	/**
	 * Removes the player's session only when it is bound to this projector's dimension and
	 * position, so a session on another projector survives.
	 */
	public static void deactivate(Player player, AreaProjectorBlockEntity projector) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(projector, "projector");
		if (!(projector.getLevel() instanceof ServerLevel level)) return;
		synchronized (SESSIONS) {
			Session current = SESSIONS.get(player);
			if (current != null && current.matches(level, projector.getBlockPos()))
				SESSIONS.remove(player);
		}
	}

	/**
	 * Removes the session of every player bound to this projector's dimension and position.
	 */
	public static void deactivate(AreaProjectorBlockEntity projector) {
		Objects.requireNonNull(projector, "projector");
		if (!(projector.getLevel() instanceof ServerLevel level)) return;
		synchronized (SESSIONS) {
			SESSIONS.values().removeIf(session -> session.matches(level, projector.getBlockPos()));
		}
	}

	/**
	 * Runs the checks in a fixed order and returns the first failure: session and projector, mode,
	 * pending review, staleness, review seeding, and then reach for block edits. Only then does it
	 * call the edit service.
	 */
	public static Outcome apply(Player player, Command command) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(command, "command");
		Session session = session(player);
		if (session == null || !(player.level() instanceof ServerLevel level))
			return Outcome.rejected(Failure.NO_ACTIVE_SESSION);
		AreaProjectorBlockEntity projector = projector(level, session.projectorPos());
		// A projector that is unloaded or no longer an Area Projector ends the session entirely
		// instead of only rejecting this one command.
		if (projector == null || !session.matches(level, projector.getBlockPos())) {
			deactivateMissing(player);
			return Outcome.rejected(Failure.NO_ACTIVE_SESSION);
		}
		// Edits need this player to be in EDIT mode, with no build session running and the
		// projector not acting as a link secondary.
		if (projector.interactionState(player) != AreaProjectorInteractionState.EDIT
			|| projector.hasActiveBuildSession() || projector.isProjectorLinkSecondary())
			return Outcome.rejected(Failure.WRONG_MODE);
		// Blocks a new edit while the previous review is pending or the client is recovering, so
		// each edit starts from a finished review.
		if (session.reviewInFlight() || ProjectionPreviewSync.isDraftRecovering(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR))
			return Outcome.rejected(Failure.REVIEW_IN_PROGRESS);
		// Generation, draft id and expected revision must match the session exactly. The blueprint
		// is compared by reference, so a different ItemStack instance in slot 0 counts as stale
		// even if its contents are equal.
		if (command.generation() != session.generation()
			|| !command.draftId().equals(session.draftSession().handle().draftId())
			|| command.expectedRevision() != session.draftSession().handle().revision()
			|| projector.getItem(0) != session.blueprint())
			return Outcome.rejected(Failure.STALE_CONTEXT);
		if (!ProjectionDraftIncrementalReviewJob.canSeedNextRevision(
			session.reviewed(),
			session.draftSession().draft(),
			session.generation(),
			session.draftSession().handle().draftId()
		)) return Outcome.rejected(Failure.REVIEW_UNAVAILABLE);
		BlockPos localPos;
		// Undo and redo target no block, so they skip the reach checks and use a zero local
		// position.
		if (command.historyOperation()) {
			localPos = BlockPos.ZERO;
		} else {
			// A block target must be loaded, within the player's interaction range plus one block,
			// and accepted by the projector link reachability test.
			if (!level.isLoaded(command.worldPos())
				|| !player.isWithinBlockInteractionRange(command.worldPos(), 1.0)
				|| !ProjectorLinkController.reachability(level, projector).test(command.worldPos()))
				return Outcome.rejected(Failure.OUT_OF_REACH);
			// Converts the world target into Draft-local coordinates using the session anchor and
			// transform. Both exceptions the conversion can throw are reported as INVALID_TARGET.
			try {
				localPos = session.draftSession().draft().localPosition(
					session.anchorWorldPos(),
					command.worldPos(),
					session.transform()
				);
			} catch (ArithmeticException | IllegalArgumentException e) {
				return Outcome.rejected(Failure.INVALID_TARGET);
			}
		}
		// The request carries the command's identity, while the session's own generation, handle
		// and owner are passed separately beside it.
		ProjectionDraftEditService.Result edited = ProjectionDraftEditService.apply(
			session.store(),
			new ProjectionDraftEditService.Request(
				session.draftSession().owner(),
				session.draftSession().handle(),
				command.generation(),
				command.expectedRevision(),
				command.operation(),
				localPos,
				command.clickedFace(),
				command.hand()
			),
			session.generation(),
			session.draftSession().handle(),
			session.draftSession().owner(),
			session.resolver(),
			new ProjectionDraftEditService.PlacementContext(
				level,
				player,
				session.anchorWorldPos(),
				session.transform(),
				ProjectorLinkController.reachability(level, projector)::test,
				projector.getBlockPos()
			)
		);
		// A rejected result must name its rejection; a rejected result without one throws here.
		if (!edited.accepted()) return Outcome.rejected(Objects.requireNonNull(edited.rejection(), "edited.rejection"));
		ProjectionDraftStore.DraftHandle updatedHandle = Objects.requireNonNull(edited.handle(), "edited.handle");
		// Re-reads the Draft through the new handle. If it cannot be resolved, the command reports
		// STALE_CONTEXT even though the edit service already accepted it.
		ProjectionDraft updatedDraft = session.store()
			.resolveDraft(updatedHandle, session.draftSession().owner(), session.resolver())
			.orElse(null);
		if (updatedDraft == null) return Outcome.rejected(Failure.STALE_CONTEXT);
		ProjectionDraftAreaProjectorAdapter.DraftSession updatedDraftSession =
			new ProjectionDraftAreaProjectorAdapter.DraftSession(
				session.draftSession().owner(),
				updatedHandle,
				updatedDraft
			);
		// The review job is seeded from the last completed review plus the set of changed local
		// positions.
		ProjectionDraftIncrementalReviewJob reviewJob = ProjectionDraftIncrementalReviewJob.create(
			level,
			updatedDraft,
			session.reviewed(),
			Set.copyOf(edited.changedLocalPositions()),
			session.anchorWorldPos(),
			session.transform(),
			session.reviewContext(),
			ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
			session.generation(),
			updatedHandle.draftId()
		);
		// Rebinds the blueprint to the new handle and refreshes the projector's tracking and
		// workflow, still using the previous reviewed plan until the review completes.
		ProjectionDraftAreaProjectorAdapter.bind(session.blueprint(), updatedHandle);
		projector.refreshTrackedBlueprintIdentity(player, session.blueprint());
		projector.updateDraftWorkflow(player, updatedDraft, session.anchorWorldPos(), session.transform(), session.reviewed().plan());
		projector.setChanged();
		// The replacement session holds the new Draft but keeps the old reviewed draft, and its
		// review-in-flight flag makes further commands fail with REVIEW_IN_PROGRESS.
		Session reviewing = session.withDraftSession(updatedDraftSession, true);
		synchronized (SESSIONS) {
			// Another activation or edit replaced the session while this edit was applied.
			if (SESSIONS.get(player) != session) return Outcome.rejected(Failure.STALE_CONTEXT);
			SESSIONS.put(player, reviewing);
		}
		// Pending patches go out at once, so the client sees the edit before the review finishes.
		for (ProjectionDraftPatchStream.Patch patch : reviewJob.pendingPatches())
			ProjectionPreviewSync.sendDraftPatch(player, patch);
		// The callback captures the reviewing instance; completeReview ignores the result if the
		// session was replaced in the meantime.
		ProjectionPreviewPlanningScheduler.submit(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR, reviewJob, completedPlan -> {
			completeReview(player, reviewing, updatedDraftSession, reviewJob, completedPlan);
		});
		return Outcome.accepted(updatedHandle, edited.changedLocalPositions());
	}

	/**
	 * Builds the command from the session's own generation, draft id and revision, so those always
	 * match. The blueprint, mode and review checks in apply still run. The anchor, face and hand
	 * only fill the command's required fields.
	 */
	public static Outcome applyHistory(
		Player player,
		AreaProjectorBlockEntity projector,
		ProjectionDraftEditService.Operation operation
	) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(projector, "projector");
		Objects.requireNonNull(operation, "operation");
		// Only UNDO and REDO are accepted here; any other operation throws.
		if (operation != ProjectionDraftEditService.Operation.UNDO && operation != ProjectionDraftEditService.Operation.REDO)
			throw new IllegalArgumentException("Area Projector history action must be UNDO or REDO");
		Session session = session(player);
		if (session == null || !(player.level() instanceof ServerLevel level)
			|| !session.matches(level, projector.getBlockPos()))
			return Outcome.rejected(Failure.NO_ACTIVE_SESSION);
		return apply(player, new Command(
			session.generation(),
			session.draftSession().handle().draftId(),
			session.draftSession().handle().revision(),
			operation,
			session.anchorWorldPos(),
			Direction.UP,
			InteractionHand.MAIN_HAND
		));
	}

	/**
	 * Returns false when the player has no session, even if a recovery is pending.
	 */
	public static boolean reviewInFlight(Player player) {
		Session session = session(Objects.requireNonNull(player, "player"));
		return session != null && (session.reviewInFlight()
			|| ProjectionPreviewSync.isDraftRecovering(player, ProjectionPreviewUpdate.Owner.AREA_PROJECTOR));
	}

	/**
	 * Returns false while a review or recovery is pending, matching the REVIEW_IN_PROGRESS
	 * rejection in apply.
	 */
	public static boolean canUndo(Player player) {
		Session session = session(Objects.requireNonNull(player, "player"));
		return session != null && !reviewInFlight(player) && session.draftSession().draft().canUndo();
	}

	public static boolean canRedo(Player player) {
		Session session = session(Objects.requireNonNull(player, "player"));
		return session != null && !reviewInFlight(player) && session.draftSession().draft().canRedo();
	}

	/**
	 * Runs when a scheduled review finishes. It applies the result only to the exact session that
	 * started the review.
	 */
	private static void completeReview(
		Player player,
		Session expected,
		ProjectionDraftAreaProjectorAdapter.DraftSession draftSession,
		ProjectionDraftIncrementalReviewJob reviewJob,
		ProjectionBuildPlan completedPlan
	) {
		Session current = session(player);
		// Returns quietly when the session was replaced or removed, or the player is not in a
		// server level.
		if (current != expected || !(player.level() instanceof ServerLevel level)) return;
		AreaProjectorBlockEntity projector = projector(level, expected.projectorPos());
		// A missing projector, or a different ItemStack instance in the slot, ends the session
		// without sending terminal patches.
		if (projector == null || projector.getItem(0) != expected.blueprint()) {
			deactivateMissing(player);
			return;
		}
		// Terminal patches close the patch stream for this review, using the completed plan.
		for (ProjectionDraftPatchStream.Patch patch : reviewJob.terminalPatches(completedPlan))
			ProjectionPreviewSync.sendDraftPatch(player, patch);
		// Compiles a fresh reviewed Draft from the completed plan, keyed to the session generation
		// and the edited Draft's id.
		ProjectionDraftReviewCompiler.ReviewedDraft reviewed = ProjectionDraftReviewCompiler.reviewPlan(
			level,
			draftSession.draft(),
			draftSession.owner().kind(),
			expected.generation(),
			draftSession.handle().draftId(),
			expected.anchorWorldPos(),
			expected.transform(),
			expected.reviewContext(),
			completedPlan
		);
		projector.completeDraftReview(player, expected.blueprint(), draftSession, reviewed);
		projector.updateDraftWorkflow(player, draftSession.draft(), expected.anchorWorldPos(), expected.transform(), completedPlan);
		// The projector, manual placement and summary are all updated from the same completed
		// plan.
		AreaProjectorManualPlacement.activateReviewedPlan(player, projector, completedPlan);
		projector.cachedBlueprintSlotSnapshot(player, expected.blueprint())
			.ifPresent(snapshot -> ProjectionPreviewSync.updateSummary(
				player,
				ProjectionPreviewUpdate.Owner.AREA_PROJECTOR,
				snapshot
			));
		// Stores the reviewed session, which clears review-in-flight, only if no activation or
		// edit replaced it while the projector was being updated.
		synchronized (SESSIONS) {
			if (SESSIONS.get(player) == expected)
				SESSIONS.put(player, expected.withReviewed(reviewed));
		}
	}

	private static @Nullable Session session(Player player) {
		synchronized (SESSIONS) {
			return SESSIONS.get(player);
		}
	}

	/**
	 * Returns null for an unloaded position without asking the level for its block entity.
	 */
	private static @Nullable AreaProjectorBlockEntity projector(ServerLevel level, BlockPos pos) {
		if (!level.isLoaded(pos)) return null;
		return level.getBlockEntity(pos) instanceof AreaProjectorBlockEntity projector ? projector : null;
	}

	private static void deactivateMissing(Player player) {
		synchronized (SESSIONS) {
			SESSIONS.remove(player);
		}
	}

	/**
	 * Why a command or history action was refused. EDIT_REJECTED is the only value that comes with
	 * an edit service rejection.
	 */
	public enum Failure {
		NO_ACTIVE_SESSION,
		WRONG_MODE,
		REVIEW_IN_PROGRESS,
		STALE_CONTEXT,
		OUT_OF_REACH,
		INVALID_TARGET,
		REVIEW_UNAVAILABLE,
		EDIT_REJECTED
	}

	/**
	 * Client-supplied edit request carrying the identity (generation, draft id, expected revision)
	 * that apply checks against the session.
	 */
	public record Command(
		long generation,
		UUID draftId,
		long expectedRevision,
		ProjectionDraftEditService.Operation operation,
		BlockPos worldPos,
		Direction clickedFace,
		InteractionHand hand
	) {
		public Command {
			// Generation and revision must be non-negative; the session generation comes from a
			// review identity that activate also requires to be non-negative.
			if (generation < 0L || expectedRevision < 0L)
				throw new IllegalArgumentException("Area Projector Draft command identity must be non-negative");
			Objects.requireNonNull(draftId, "draftId");
			Objects.requireNonNull(operation, "operation");
			Objects.requireNonNull(worldPos, "worldPos");
			// Stores an immutable copy, because a mutable BlockPos could be changed by the caller
			// after validation.
			worldPos = worldPos.immutable();
			Objects.requireNonNull(clickedFace, "clickedFace");
			Objects.requireNonNull(hand, "hand");
		}

		public boolean historyOperation() {
			return operation == ProjectionDraftEditService.Operation.UNDO
				|| operation == ProjectionDraftEditService.Operation.REDO;
		}
	}

	/**
	 * Result of apply: a present handle means accepted, otherwise a failure and possibly an edit
	 * rejection.
	 */
	public record Outcome(
		Optional<ProjectionDraftStore.DraftHandle> handle,
		List<BlockPos> changedLocalPositions,
		@Nullable Failure failure,
		ProjectionDraftEditService.@Nullable Rejection editRejection
	) {
		public Outcome {
			Objects.requireNonNull(handle, "handle");
			changedLocalPositions = List.copyOf(Objects.requireNonNull(changedLocalPositions, "changedLocalPositions"));
			boolean accepted = handle.isPresent();
			// An accepted outcome has no failure and no rejection, and a rejected one has no
			// changed positions; for example, an empty handle with a null failure and a null
			// rejection throws.
			if (accepted == (failure != null || editRejection != null)
				|| (!accepted && !changedLocalPositions.isEmpty()))
				throw new IllegalArgumentException("Area Projector Draft edit outcome is inconsistent");
		}

		public boolean accepted() {
			return handle.isPresent();
		}

		private static Outcome accepted(ProjectionDraftStore.DraftHandle handle, List<BlockPos> changedLocalPositions) {
			return new Outcome(Optional.of(handle), changedLocalPositions, null, null);
		}

		private static Outcome rejected(Failure failure) {
			return new Outcome(Optional.empty(), List.of(), Objects.requireNonNull(failure, "failure"), null);
		}

		private static Outcome rejected(ProjectionDraftEditService.Rejection rejection) {
			return new Outcome(
				Optional.empty(),
				List.of(),
				Failure.EDIT_REJECTED,
				Objects.requireNonNull(rejection, "rejection")
			);
		}
	}

	/**
	 * Immutable per-player session state. Every change makes a new instance, so reference
	 * comparisons can detect replacement.
	 */
	private record Session(
		String dimension,
		BlockPos projectorPos,
		ItemStack blueprint,
		ProjectionDraftStore store,
		ProjectionDraftCodec.BlueprintResolver resolver,
		ProjectionDraftAreaProjectorAdapter.DraftSession draftSession,
		BlockPos anchorWorldPos,
		ProjectionTransform transform,
		ProjectionDraftReviewCompiler.ReviewContext reviewContext,
		ProjectionDraftReviewCompiler.ReviewedDraft reviewed,
		long generation,
		boolean reviewInFlight
	) {
		private Session {
			dimension = Objects.requireNonNull(dimension, "dimension");
			projectorPos = Objects.requireNonNull(projectorPos, "projectorPos").immutable();
			Objects.requireNonNull(blueprint, "blueprint");
			Objects.requireNonNull(store, "store");
			Objects.requireNonNull(resolver, "resolver");
			Objects.requireNonNull(draftSession, "draftSession");
			anchorWorldPos = Objects.requireNonNull(anchorWorldPos, "anchorWorldPos").immutable();
			Objects.requireNonNull(transform, "transform");
			Objects.requireNonNull(reviewContext, "reviewContext");
			Objects.requireNonNull(reviewed, "reviewed");
		}

		/**
		 * Compares the dimension through its identifier string and the projector position by
		 * value.
		 */
		private boolean matches(ServerLevel level, BlockPos pos) {
			return dimension.equals(level.dimension().identifier().toString()) && projectorPos.equals(pos);
		}

		/**
		 * Swaps in the edited Draft session and sets the review flag, keeping the previous
		 * reviewed draft.
		 */
		private Session withDraftSession(ProjectionDraftAreaProjectorAdapter.DraftSession updated, boolean reviewing) {
			return new Session(dimension, projectorPos, blueprint, store, resolver, updated,
				anchorWorldPos, transform, reviewContext, reviewed, generation, reviewing);
		}

		/**
		 * Installs a completed review and always clears the review-in-flight flag.
		 */
		private Session withReviewed(ProjectionDraftReviewCompiler.ReviewedDraft updated) {
			return new Session(dimension, projectorPos, blueprint, store, resolver, draftSession,
				anchorWorldPos, transform, reviewContext, updated, generation, false);
		}
	}
}
