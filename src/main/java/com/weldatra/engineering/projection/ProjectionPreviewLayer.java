/*
 * Holds the task counts for one layer of a projection, plus the position and status of the first
 * problem in it, validated at construction.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** One vertical slice of a projection with its task counts and first problem. */
public record ProjectionPreviewLayer(
		int y,
		int totalTasks,
		int queueableTasks,
		int blockingProblems,
		int alreadySatisfiedTasks,
		@Nullable BlockPos firstProblemPos,
		@Nullable ProjectionVerificationStatus firstProblemStatus) {
	public ProjectionPreviewLayer {
		// Each count must lie in 0..totalTasks; the constructor does not check that the parts add
		// up to the total.
		if (totalTasks < 0 || queueableTasks < 0 || blockingProblems < 0 || alreadySatisfiedTasks < 0) {
			throw new IllegalArgumentException("Projection preview layer counts must be non-negative");
		}
		if (queueableTasks > totalTasks || blockingProblems > totalTasks || alreadySatisfiedTasks > totalTasks) {
			throw new IllegalArgumentException("Projection preview layer counts must not exceed total tasks");
		}
		// Position and status come as a pair, both present or both null, and the position is
		// stored as an immutable copy. That pairing lets hasProblems test the position alone.
		if (firstProblemPos == null && firstProblemStatus != null) {
			throw new IllegalArgumentException("Projection preview layer problem status requires a position");
		}
		if (firstProblemPos != null) {
			Objects.requireNonNull(firstProblemStatus, "firstProblemStatus");
			firstProblemPos = firstProblemPos.immutable();
		}
	}

	public boolean hasProblems() {
		return this.firstProblemPos != null;
	}
}
