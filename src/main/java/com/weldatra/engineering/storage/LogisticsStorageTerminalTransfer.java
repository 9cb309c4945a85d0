/*
 * Moves item stacks between an ordinary Container and a StorageAuthority keyed by StorageKey. A
 * deposit first simulates the warehouse insert to size the move. It then commits a slot removal
 * through AutomationInventoryTransaction.commitAtomic, whose callback performs the real COMMIT
 * insert. A withdrawal sizes the move from stock and destination capacity, then commits the
 * insertion with a callback that extracts from the warehouse. requireExact turns any difference
 * between the planned and the committed warehouse count into an exception. Result translates the
 * transaction's commit status into this class's Status.
 */
package com.weldatra.engineering.storage;

import com.weldatra.engineering.automation.AutomationInventoryEndpoint;
import com.weldatra.engineering.automation.AutomationInventoryTransaction;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Authoritative terminal movement of item stacks between ordinary automation inventories and an abstract logistics
 * warehouse. Every mutation is planned and committed as one inventory transaction.
 */
public final class LogisticsStorageTerminalTransfer {
	/**
	 * Zero-slot container passed as the destination of a deposit's SourceRemoval, because the
	 * warehouse side has no real slots.
	 */
	private static final Container ABSTRACT_WAREHOUSE_DESTINATION = new SimpleContainer(0);

	private LogisticsStorageTerminalTransfer() {}

	/** Moves up to {@code requestedAmount} from a terminal-owned source slot into warehouse authority. */
	public static Result depositSlot(
		final StorageAuthority<StorageKey> authority,
		final Container source,
		final int sourceSlot,
		final int requestedAmount
	) {
		Objects.requireNonNull(authority, "authority");
		Objects.requireNonNull(source, "source");
		// A slot outside 0..size-1 or a non-positive amount is rejected as INVALID_REQUEST before
		// the container is read.
		if (sourceSlot < 0 || sourceSlot >= source.getContainerSize() || requestedAmount <= 0) {
			return Result.invalid();
		}

		// The copy is the before-state the SourceRemoval expects to find in the slot at commit
		// time.
		final ItemStack sourceBefore = source.getItem(sourceSlot).copy();
		if (sourceBefore.isEmpty()) return Result.blocked();
		final var key = StorageKey.of(sourceBefore);
		// Example: a slot holding 64 with a request of 100 gives requested 64; if the simulated
		// insert accepts 40, accepted is 40 and only 40 leave the slot.
		final var requested = Math.min(sourceBefore.getCount(), requestedAmount);
		final var accepted = (int) Math.min(requested, authority.insert(key, requested, StorageInterface.Action.SIMULATE));
		if (accepted <= 0) return Result.blocked();

		final var endpoint = new AutomationInventoryEndpoint.Resolved(source, null, AutomationInventoryEndpoint.Mode.INPUT);
		// A deposit inserts nothing into any Container, so the insertion plan is built from empty
		// lists.
		final var destinationInsert = AutomationInventoryTransaction.planInsertions(List.of(), List.of());
		final var sourceRemoval = new AutomationInventoryTransaction.SourceRemoval(
			0,
			endpoint,
			sourceSlot,
			sourceBefore,
			accepted,
			ABSTRACT_WAREHOUSE_DESTINATION
		);
		// The warehouse is changed only inside the callback, with the exact simulated count;
		// requireExact throws if the authority now takes a different amount.
		final var committed = AutomationInventoryTransaction.commitAtomic(
			destinationInsert,
			List.of(),
			List.of(sourceRemoval),
			List.of(endpoint),
			() -> requireExact(accepted, authority.insert(key, accepted, StorageInterface.Action.COMMIT))
		);
		// moved is non-zero only for COMMITTED, matching the rule in Result's constructor.
		return Result.from(committed.status(), committed.status() == AutomationInventoryTransaction.CommitStatus.COMMITTED ? accepted : 0);
	}

	/** Moves a bounded number of warehouse units into the destination inventory. */
	public static Result withdraw(
		final StorageAuthority<StorageKey> authority,
		final Container destination,
		final StorageKey key,
		final int requestedAmount
	) {
		Objects.requireNonNull(authority, "authority");
		Objects.requireNonNull(destination, "destination");
		Objects.requireNonNull(key, "key");
		if (requestedAmount <= 0) return Result.invalid();

		// The stock count from amount(key) is clamped to the request and to int range. Example: a
		// request of 32 against a stock of 10 gives 10.
		final var available = (int) Math.min(Integer.MAX_VALUE, Math.min(requestedAmount, authority.amount(key)));
		if (available <= 0) return Result.blocked();

		final var endpoint = new AutomationInventoryEndpoint.Resolved(destination, null, AutomationInventoryEndpoint.Mode.OUTPUT);
		final var destinations = List.of(endpoint);
		// First pass probes how much of the available stack the destination can take; the second
		// plan below is built for exactly that count.
		final var capacity = AutomationInventoryTransaction.planInsertion(destinations, key.toStack(available));
		final var accepted = capacity.acceptedCount();
		if (accepted <= 0) return Result.blocked();

		final var destinationInsert = AutomationInventoryTransaction.planInsertions(destinations, List.of(key.toStack(accepted)));
		// If the destination cannot take the whole accepted stack after all, nothing is committed.
		if (!destinationInsert.complete()) return Result.blocked();
		final var committed = AutomationInventoryTransaction.commitAtomic(
			destinationInsert,
			destinations,
			List.of(),
			List.of(),
			() -> requireExact(accepted, authority.extract(key, accepted, StorageInterface.Action.COMMIT))
		);
		return Result.from(committed.status(), committed.status() == AutomationInventoryTransaction.CommitStatus.COMMITTED ? accepted : 0);
	}

	/**
	 * Deposits every non-empty slot in full, one transaction per slot. A blocked or failed slot
	 * does not stop the loop. The total counts only committed moves, and Math.addExact throws on
	 * int overflow.
	 */
	public static int depositAll(final StorageAuthority<StorageKey> authority, final Container source) {
		var moved = 0;
		for (var slot = 0; slot < source.getContainerSize(); slot++) {
			final var stack = source.getItem(slot);
			if (stack.isEmpty()) continue;
			final var result = depositSlot(authority, source, slot, stack.getCount());
			if (result.committed()) moved = Math.addExact(moved, result.moved());
		}
		return moved;
	}

	/**
	 * Guards the commit callbacks: the warehouse must report exactly the count that was planned.
	 */
	private static void requireExact(final int expected, final long actual) {
		if (actual != expected) throw new IllegalStateException("Warehouse authority changed after terminal simulation");
	}

	public enum Status {
		COMMITTED,
		BLOCKED,
		STALE,
		ROLLED_BACK,
		INVALID_REQUEST
	}

	public record Result(Status status, int moved) {
		public Result {
			Objects.requireNonNull(status, "status");
			// Only COMMITTED may carry a non-zero count, and no count may be negative.
			if (moved < 0 || (status != Status.COMMITTED && moved != 0))
				throw new IllegalArgumentException("Invalid warehouse terminal transfer result");
		}

		public boolean committed() { return status == Status.COMMITTED; }

		/**
		 * INVARIANT_FAILURE is reported as ROLLED_BACK, and INVALID_ENDPOINT as BLOCKED. Only
		 * COMMITTED keeps the moved count.
		 */
		private static Result from(final AutomationInventoryTransaction.CommitStatus status, final int moved) {
			return switch (status) {
				case COMMITTED -> new Result(Status.COMMITTED, moved);
				case STALE -> new Result(Status.STALE, 0);
				case ROLLED_BACK, INVARIANT_FAILURE -> new Result(Status.ROLLED_BACK, 0);
				case BLOCKED, INVALID_ENDPOINT -> blocked();
			};
		}

		private static Result blocked() { return new Result(Status.BLOCKED, 0); }

		private static Result invalid() { return new Result(Status.INVALID_REQUEST, 0); }
	}
}
