/*
 * Describes one requested change to a storage entry as an immutable value: the key, which of seven
 * operations to apply, and an amount. Each static factory builds a mutation for one operation, and
 * whatever applies the mutation gives the operations their meaning.
 */
package com.weldatra.engineering.storage;

import java.util.Objects;

public record StorageMutation<K>(K key, Operation operation, long amount) {
	public enum Operation {
		DEPOSIT,
		WITHDRAW_AVAILABLE,
		RESERVE,
		RELEASE,
		BEGIN_TRANSIT,
		COMMIT_TRANSIT,
		CANCEL_TRANSIT
	}

	/**
	 * Only key and operation are required; amount is not checked here, so zero or negative amounts
	 * pass through unchanged.
	 */
	public StorageMutation {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(operation, "operation");
	}

	public static <K> StorageMutation<K> deposit(K key, long amount) {
		return new StorageMutation<>(key, Operation.DEPOSIT, amount);
	}

	public static <K> StorageMutation<K> withdraw(K key, long amount) {
		return new StorageMutation<>(key, Operation.WITHDRAW_AVAILABLE, amount);
	}

	public static <K> StorageMutation<K> reserve(K key, long amount) {
		return new StorageMutation<>(key, Operation.RESERVE, amount);
	}

	public static <K> StorageMutation<K> release(K key, long amount) {
		return new StorageMutation<>(key, Operation.RELEASE, amount);
	}

	public static <K> StorageMutation<K> beginTransit(K key, long amount) {
		return new StorageMutation<>(key, Operation.BEGIN_TRANSIT, amount);
	}

	public static <K> StorageMutation<K> commitTransit(K key, long amount) {
		return new StorageMutation<>(key, Operation.COMMIT_TRANSIT, amount);
	}

	public static <K> StorageMutation<K> cancelTransit(K key, long amount) {
		return new StorageMutation<>(key, Operation.CANCEL_TRANSIT, amount);
	}
}
