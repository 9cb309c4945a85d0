/*
 * Describes one SHOW, HIDE, RESUME or CLEAR transition for one owner and generation, and carries a
 * snapshot exactly when the operation is SHOW.
 */
package com.weldatra.engineering.projection;

import java.util.Objects;
import java.util.Optional;

/**
 * One owner-scoped state transition in a projection preview stream. Only a SHOW update carries a
 * snapshot.
 */
public record ProjectionPreviewUpdate(
		long generation,
		Owner owner,
		Operation operation,
		Optional<ProjectionPreviewSnapshot> snapshot) {
	public ProjectionPreviewUpdate {
		if (generation < 0) {
			throw new IllegalArgumentException("Projection preview generation must be non-negative");
		}
		Objects.requireNonNull(owner, "owner");
		Objects.requireNonNull(operation, "operation");
		// A null Optional is normalized to empty before the check. Passing null for a non-SHOW
		// update is therefore accepted, while SHOW with null is rejected.
		snapshot = snapshot == null ? Optional.empty() : snapshot;
		if ((operation == Operation.SHOW) != snapshot.isPresent()) {
			throw new IllegalArgumentException("Only a projection preview SHOW update may carry a snapshot");
		}
	}

	public static ProjectionPreviewUpdate show(
			long generation,
			Owner owner,
			ProjectionPreviewSnapshot snapshot) {
		return new ProjectionPreviewUpdate(
				generation,
				owner,
				Operation.SHOW,
				Optional.of(Objects.requireNonNull(snapshot, "snapshot")));
	}

	/**
	 * The non-SHOW factories always pass an empty snapshot, so they can fail only on a negative
	 * generation or a null owner.
	 */
	public static ProjectionPreviewUpdate hide(long generation, Owner owner) {
		return new ProjectionPreviewUpdate(generation, owner, Operation.HIDE, Optional.empty());
	}

	public static ProjectionPreviewUpdate resume(long generation, Owner owner) {
		return new ProjectionPreviewUpdate(generation, owner, Operation.RESUME, Optional.empty());
	}

	public static ProjectionPreviewUpdate clear(long generation, Owner owner) {
		return new ProjectionPreviewUpdate(generation, owner, Operation.CLEAR, Optional.empty());
	}

	public enum Operation {
		SHOW,
		HIDE,
		RESUME,
		CLEAR
	}

	/** Independent preview producers, each with its own preview stream. */
	public enum Owner {
		INTERACTION_SESSION,
		AREA_PROJECTOR,
		COMMAND
	}
}
