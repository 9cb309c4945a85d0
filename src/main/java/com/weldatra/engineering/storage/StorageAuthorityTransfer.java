package com.weldatra.engineering.storage;

import java.util.Objects;

import com.weldatra.engineering.storage.StorageInterface.Action;

/**
 * Transfer protocol between a storage authority and another storage adapter.
 *
 * <p>Exports reserve the amount in the authority and move it through transit
 * before it is committed to the destination; imports are simulated against the
 * authority before anything is extracted from the source.</p>
 */
public final class StorageAuthorityTransfer {
	private StorageAuthorityTransfer() {}

	/** Moves already-owned authority state into another compatible adapter. */
	public static <K> Result exportTo(
		StorageAuthority<K> authority, StorageInterface<K> destination, K key, long requested) {
		Objects.requireNonNull(authority, "authority");
		Objects.requireNonNull(destination, "destination");
		Objects.requireNonNull(key, "key");
		if (requested <= 0L || !destination.mode().allowsInsertion()) {
			return Result.blocked();
		}
		// The amount is reserved before the destination is asked, so it cannot be extracted or
		// reserved twice meanwhile.
		long reservable = Math.min(requested, authority.amounts(key).available());
		if (reservable <= 0L || !authority.reserve(key, reservable).committed()) {
			return Result.blocked();
		}
		// An out-of-range reply from the destination throws rather than being clamped.
		long simulated = bounded(destination.insert(key, reservable, Action.SIMULATE), reservable);
		if (simulated <= 0L) {
			authority.release(key, reservable);
			return Result.blocked();
		}
		// A destination may refuse part of the offer. Release the refused
		// remainder back to available so it is not left reserved.
		long notPlanned = reservable - simulated;
		// Public ledger subtraction should only fail on corruption; terminate safely.
		if (!authority.beginTransit(key, simulated).committed()) {
			// Releasing the full reservation returns the refused part too, since nothing moved to
			// transit.
			authority.release(key, reservable);
			return Result.invariantFailure();
		}
		if (notPlanned > 0L && !authority.release(key, notPlanned).committed()) {
			return Result.invariantFailure();
		}
		// Example: reserve 64, destination simulates 40, 24 released, commit inserts 30, so 30
		// leaves transit and 10 return to available.
		long committed = bounded(destination.insert(key, simulated, Action.COMMIT), simulated);
		if (committed > 0L && !authority.commitTransit(key, committed).committed()) {
			return Result.invariantFailure();
		}
		long uncommitted = simulated - committed;
		// Cancel then release puts the undelivered amount back into available.
		if (uncommitted > 0L && (!authority.cancelTransit(key, uncommitted).committed()
			|| !authority.release(key, uncommitted).committed())) {
			return Result.invariantFailure();
		}
		return committed > 0L ? new Result(Status.COMMITTED, committed) : Result.blocked();
	}

	/** Imports live adapter output only after authority acceptance is simulated. */
	public static <K> Result importFrom(
		StorageInterface<K> source, StorageAuthority<K> authority, K key, long requested) {
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(authority, "authority");
		Objects.requireNonNull(key, "key");
		if (requested <= 0L || !source.mode().allowsExtraction()) {
			return Result.blocked();
		}
		long simulatedExtraction = bounded(source.extract(key, requested, Action.SIMULATE), requested);
		// Checks the authority will accept before anything leaves the source.
		long simulatedDeposit = authority.insert(key, simulatedExtraction, Action.SIMULATE);
		long planned = Math.min(simulatedExtraction, simulatedDeposit);
		if (planned <= 0L) {
			return Result.blocked();
		}
		long committed = bounded(source.extract(key, planned, Action.COMMIT), planned);
		if (committed <= 0L) {
			return Result.blocked();
		}
		long deposited = authority.insert(key, committed, Action.COMMIT);
		if (deposited != committed) {
			// On a deposit mismatch the items are pushed back into the source; if that also falls
			// short the result is LOSS_PREVENTION_FAILURE.
			long returned = source.mode().allowsInsertion()
				? source.insert(key, committed, Action.COMMIT) : 0L;
			return returned == committed ? Result.invariantFailure() : new Result(Status.LOSS_PREVENTION_FAILURE, 0L);
		}
		return new Result(Status.COMMITTED, committed);
	}

	private static long bounded(long reported, long requested) {
		if (reported < 0L || reported > requested) {
			throw new IllegalStateException("Storage Adapter reported an amount outside the requested range");
		}
		return reported;
	}

	public enum Status { COMMITTED, BLOCKED, INVARIANT_FAILURE, LOSS_PREVENTION_FAILURE }

	public record Result(Status status, long moved) {
		public Result {
			Objects.requireNonNull(status, "status");
			if (moved < 0L || (status != Status.COMMITTED && moved != 0L)) {
				throw new IllegalArgumentException("Invalid storage transfer result");
			}
		}
		private static Result blocked() { return new Result(Status.BLOCKED, 0L); }
		private static Result invariantFailure() { return new Result(Status.INVARIANT_FAILURE, 0L); }
	}
}
