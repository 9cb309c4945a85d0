/*
 * Splits projection work among projectors: each Assignment pairs a projector position with a
 * ProjectionBuildPlan that has queueable work. The compact constructor copies the list and checks
 * every assignment, rejecting null entries, repeated projector positions and any task key that
 * appears twice. It also requires queuedTasks to equal the counted tasks and to be positive. The
 * one-argument constructor computes that count itself.
 */
package com.weldatra.engineering.projection;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Immutable set of projector assignments, each owning distinct queued tasks. */
public record ProjectionCoordinationPlan(List<ProjectionCoordinationPlan.Assignment> assignments, int queuedTasks) {
	/** Derives the queued task count from the assignments. */
	public ProjectionCoordinationPlan(List<Assignment> assignments) {
		// The sum uses Math.addExact, so an overflowing task total throws ArithmeticException
		// instead of wrapping.
		this(assignments, totalQueuedTasks(assignments));
	}

	public ProjectionCoordinationPlan {
		assignments = List.copyOf(Objects.requireNonNull(assignments, "assignments"));
		Set<BlockPos> projectorPositions = new HashSet<>();
		Set<ProjectionTaskKey> taskKeys = new HashSet<>();
		int actualQueuedTasks = 0;
		for (Assignment assignment : assignments) {
			Assignment nonNullAssignment = Objects.requireNonNull(assignment, "assignment");
			if (!projectorPositions.add(nonNullAssignment.projectorPos())) {
				throw new IllegalArgumentException(
						"Projection coordination plan repeats a projector");
			}
			for (ProjectionTask task : nonNullAssignment.plan().queueableTasks()) {
				if (!taskKeys.add(task.key())) {
					throw new IllegalArgumentException(
							"Projection coordination plan assigns a task more than once");
				}
				actualQueuedTasks++;
			}
		}
		// An empty assignment list counts to 0 and is rejected. Two assignments with 3 and 2 tasks
		// require queuedTasks to be exactly 5.
		if (queuedTasks != actualQueuedTasks || queuedTasks <= 0) {
			throw new IllegalArgumentException(
					"Projection coordination plan must own all declared queued tasks");
		}
	}

	private static int totalQueuedTasks(List<Assignment> assignments) {
		Objects.requireNonNull(assignments, "assignments");
		int total = 0;
		for (Assignment assignment : assignments) {
			total = Math.addExact(total,
					Objects.requireNonNull(assignment, "assignment").plan()
							.queueableTasks().size());
		}
		return total;
	}

	public record Assignment(BlockPos projectorPos, ProjectionBuildPlan plan) {
		public Assignment {
			// The position is stored as an immutable copy, and a plan without queueable tasks is
			// refused, so every assignment contributes at least one task.
			projectorPos = Objects.requireNonNull(projectorPos, "projectorPos").immutable();
			Objects.requireNonNull(plan, "plan");
			if (!plan.hasQueueableTasks()) {
				throw new IllegalArgumentException(
						"Projection coordination assignment must contain queueable work");
			}
		}
	}
}
