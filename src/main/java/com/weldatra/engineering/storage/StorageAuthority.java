/*
 * Keeps a ledger from key to StorageAmounts and moves items between the available, reserved and
 * in-transit shares. insert and extract touch only the available share, while the reserve, release
 * and transit methods shift amounts between shares. Every committing path goes through applyBatch,
 * which checks all mutations on a working copy before writing any of them. A key capacity limits
 * how many keys may hold non-empty amounts. The change listener runs after each commit and after
 * each restore.
 */
package com.weldatra.engineering.storage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Transactional owner of available, reserved and in-transit storage state.
 *
 * <p>Every public mutation first validates the entire batch against the current
 * ledger. Commit therefore either applies every mutation and notifies the
 * change listener, or leaves the ledger unchanged.</p>
 */
public final class StorageAuthority<K> implements StorageInterface<K> {
	/**
	 * Insertion-ordered ledger. applyBatch and restore both drop keys whose amounts become empty,
	 * so its size counts only keys that still hold something.
	 */
	private final Map<K, StorageAmounts> amountsByKey = new LinkedHashMap<>();
	private final Runnable changeListener;
	/**
	 * Read on every capacity check, so capacity can change between calls; keyCapacity treats
	 * negative values as zero.
	 */
	private final LongSupplier keyCapacitySupplier;

	public StorageAuthority() {
		this(() -> Long.MAX_VALUE, () -> {});
	}

	public StorageAuthority(Runnable changeListener) {
		this(() -> Long.MAX_VALUE, changeListener);
	}

	public StorageAuthority(LongSupplier keyCapacitySupplier, Runnable changeListener) {
		this.keyCapacitySupplier = Objects.requireNonNull(keyCapacitySupplier, "keyCapacitySupplier");
		this.changeListener = Objects.requireNonNull(changeListener, "changeListener");
	}

	@Override
	public StorageAccessMode mode() {
		return StorageAccessMode.BOTH;
	}

	@Override
	public Set<K> keys() {
		return Set.copyOf(this.amountsByKey.keySet());
	}

	@Override
	public long amount(K key) {
		return amounts(key).available();
	}

	public StorageAmounts amounts(K key) {
		Objects.requireNonNull(key, "key");
		return this.amountsByKey.getOrDefault(key, StorageAmounts.EMPTY);
	}

	public long keyCapacity() {
		return Math.max(0L, this.keyCapacitySupplier.getAsLong());
	}

	public long usedKeyCapacity() {
		return this.amountsByKey.size();
	}

	public boolean overCapacity() {
		return usedKeyCapacity() > keyCapacity();
	}

	@Override
	public long insert(K key, long amount, Action action) {
		Objects.requireNonNull(action, "action");
		if (amount <= 0L) {
			return 0L;
		}
		StorageAmounts current = amounts(key);
		// A key with no stored amounts needs a free slot. While the ledger is already over
		// capacity, no deposit is accepted, even for an existing key.
		if ((current.isEmpty() && usedKeyCapacity() >= keyCapacity()) || overCapacity()) {
			return 0L;
		}
		// Caps the deposit so the key's total stays within a long: with 10 tracked and a request
		// of Long.MAX_VALUE, Long.MAX_VALUE - 10 is accepted.
		long accepted = Math.min(amount, Long.MAX_VALUE - current.totalTracked());
		// SIMULATE answers from these checks alone, without running applyBatch.
		if (accepted <= 0L || action == Action.SIMULATE) {
			return accepted;
		}
		return this.applyBatch(List.of(StorageMutation.deposit(key, accepted))).committed() ? accepted : 0L;
	}

	@Override
	public long extract(K key, long amount, Action action) {
		Objects.requireNonNull(action, "action");
		if (amount <= 0L) {
			return 0L;
		}
		// Only the available share can be extracted, so reserved and in-transit amounts are never
		// handed out here.
		long extracted = Math.min(amount, amounts(key).available());
		if (extracted <= 0L || action == Action.SIMULATE) {
			return extracted;
		}
		return this.applyBatch(List.of(StorageMutation.withdraw(key, extracted))).committed() ? extracted : 0L;
	}

	public MutationResult reserve(K key, long amount) {
		return this.applySingle(StorageMutation.reserve(key, amount));
	}

	public MutationResult release(K key, long amount) {
		return this.applySingle(StorageMutation.release(key, amount));
	}

	public MutationResult beginTransit(K key, long amount) {
		return this.applySingle(StorageMutation.beginTransit(key, amount));
	}

	public MutationResult commitTransit(K key, long amount) {
		return this.applySingle(StorageMutation.commitTransit(key, amount));
	}

	public MutationResult cancelTransit(K key, long amount) {
		return this.applySingle(StorageMutation.cancelTransit(key, amount));
	}

	private MutationResult applySingle(StorageMutation<K> mutation) {
		BatchResult result = this.applyBatch(List.of(mutation));
		// The reported amount is the full mutation amount on commit and zero otherwise.
		return new MutationResult(result.status(), result.committed() ? mutation.amount() : 0L);
	}

	public BatchResult applyBatch(List<StorageMutation<K>> mutations) {
		Objects.requireNonNull(mutations, "mutations");
		if (mutations.isEmpty()) {
			return new BatchResult(Status.COMMITTED, 0);
		}
		Map<K, StorageAmounts> working = new LinkedHashMap<>();
		// Captured before any mutation is checked; while the ledger is over capacity, a batch
		// containing any deposit is rejected.
		boolean startedOverCapacity = overCapacity();
		for (StorageMutation<K> mutation : mutations) {
			if (mutation == null || mutation.amount() <= 0L) {
				return new BatchResult(Status.INVALID_AMOUNT, 0);
			}
			// Later mutations on the same key build on earlier ones in the batch: deposit 5 then
			// reserve 3 on an absent key yields available 2 and reserved 3.
			StorageAmounts current = working.getOrDefault(
				mutation.key(), this.amountsByKey.getOrDefault(mutation.key(), StorageAmounts.EMPTY));
			Transition transition = transition(current, mutation.operation(), mutation.amount());
			if (transition.status() != Status.COMMITTED) {
				return new BatchResult(transition.status(), 0);
			}
			if (startedOverCapacity && mutation.operation() == StorageMutation.Operation.DEPOSIT) {
				return new BatchResult(Status.CAPACITY_EXCEEDED, 0);
			}
			working.put(mutation.key(), transition.amounts());
		}
		// Counts keys after the batch: a new key that stays non-empty adds one, and an existing
		// key emptied to zero removes one.
		long resultingKeys = this.amountsByKey.size();
		for (Map.Entry<K, StorageAmounts> entry : working.entrySet()) {
			boolean existed = this.amountsByKey.containsKey(entry.getKey());
			boolean remains = !entry.getValue().isEmpty();
			if (!existed && remains) {
				resultingKeys++;
			} else if (existed && !remains) {
				resultingKeys--;
			}
		}
		// A batch over capacity is still allowed when it does not grow the key count,
		// so an overloaded ledger can shrink back under its capacity.
		if (resultingKeys > keyCapacity() && resultingKeys > this.amountsByKey.size()) {
			return new BatchResult(Status.CAPACITY_EXCEEDED, 0);
		}
		// Reached only once every mutation has passed, so the ledger is written all at once and
		// emptied keys are removed.
		working.forEach((key, amounts) -> {
			if (amounts.isEmpty()) {
				this.amountsByKey.remove(key);
			} else {
				this.amountsByKey.put(key, amounts);
			}
		});
		this.changeListener.run();
		return new BatchResult(Status.COMMITTED, mutations.size());
	}

	public Map<K, StorageAmounts> snapshot() {
		// Returns an unmodifiable copy, so later mutations do not show through it.
		return Map.copyOf(this.amountsByKey);
	}

	/**
	 * Replaces the whole ledger and drops empty entries. The restored key count is not checked
	 * against capacity, so the ledger may start over capacity.
	 */
	public void restore(Map<K, StorageAmounts> restored) {
		Objects.requireNonNull(restored, "restored");
		Map<K, StorageAmounts> normalized = new LinkedHashMap<>();
		restored.forEach((key, amounts) -> {
			Objects.requireNonNull(key, "restored key");
			Objects.requireNonNull(amounts, "restored amounts");
			if (!amounts.isEmpty()) {
				normalized.put(key, amounts);
			}
		});
		this.amountsByKey.clear();
		this.amountsByKey.putAll(normalized);
		this.changeListener.run();
	}

	/**
	 * Computes the new amounts for one key and one operation without touching the ledger. For
	 * example, RESERVE 4 on (10, 0, 0) gives (6, 4, 0), and COMMIT_TRANSIT removes items from the
	 * ledger entirely. An ArithmeticException from addExact, or an IllegalArgumentException from
	 * the StorageAmounts constructor, becomes OVERFLOW.
	 */
	private static Transition transition(StorageAmounts current, StorageMutation.Operation operation, long amount) {
		long available = current.available();
		long reserved = current.reserved();
		long inTransit = current.inTransit();
		try {
			switch (operation) {
				case DEPOSIT -> available = Math.addExact(available, amount);
				case WITHDRAW_AVAILABLE -> {
					if (available < amount) return Transition.failed(Status.INSUFFICIENT_AVAILABLE);
					available -= amount;
				}
				case RESERVE -> {
					if (available < amount) return Transition.failed(Status.INSUFFICIENT_AVAILABLE);
					available -= amount;
					reserved = Math.addExact(reserved, amount);
				}
				case RELEASE -> {
					if (reserved < amount) return Transition.failed(Status.INSUFFICIENT_RESERVED);
					reserved -= amount;
					available = Math.addExact(available, amount);
				}
				case BEGIN_TRANSIT -> {
					if (reserved < amount) return Transition.failed(Status.INSUFFICIENT_RESERVED);
					reserved -= amount;
					inTransit = Math.addExact(inTransit, amount);
				}
				case COMMIT_TRANSIT -> {
					if (inTransit < amount) return Transition.failed(Status.INSUFFICIENT_IN_TRANSIT);
					inTransit -= amount;
				}
				case CANCEL_TRANSIT -> {
					if (inTransit < amount) return Transition.failed(Status.INSUFFICIENT_IN_TRANSIT);
					inTransit -= amount;
					reserved = Math.addExact(reserved, amount);
				}
				default -> {
				}
			}
			return new Transition(Status.COMMITTED, new StorageAmounts(available, reserved, inTransit));
		} catch (ArithmeticException | IllegalArgumentException overflow) {
			return Transition.failed(Status.OVERFLOW);
		}
	}

	public enum Status { COMMITTED, INVALID_AMOUNT, INSUFFICIENT_AVAILABLE, INSUFFICIENT_RESERVED, INSUFFICIENT_IN_TRANSIT, CAPACITY_EXCEEDED, OVERFLOW }

	public record MutationResult(Status status, long amount) {
		public MutationResult {
			Objects.requireNonNull(status, "status");
			// A failed mutation must report zero, and no result may be negative.
			if (amount < 0L || (status != Status.COMMITTED && amount != 0L)) {
				throw new IllegalArgumentException("Invalid storage mutation result");
			}
		}
		public boolean committed() { return this.status == Status.COMMITTED; }
	}

	public record BatchResult(Status status, int mutationCount) {
		public BatchResult {
			Objects.requireNonNull(status, "status");
			if (mutationCount < 0 || (status != Status.COMMITTED && mutationCount != 0)) {
				throw new IllegalArgumentException("Invalid storage batch result");
			}
		}
		public boolean committed() { return this.status == Status.COMMITTED; }
	}

	private record Transition(Status status, StorageAmounts amounts) {
		/**
		 * A failure carries EMPTY amounts, which applyBatch never reads because it returns on any
		 * status other than COMMITTED.
		 */
		private static Transition failed(Status status) {
			return new Transition(status, StorageAmounts.EMPTY);
		}
	}
}
