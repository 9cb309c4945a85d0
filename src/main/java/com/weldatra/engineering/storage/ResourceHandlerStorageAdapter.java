/*
 * Presents a NeoForge item resource handler as a StorageInterface keyed by exact item resource.
 * Queries walk every handler slot. Insert and extract each run inside their own root transaction
 * and commit it only for COMMIT, so a SIMULATE pass is rolled back when the transaction closes.
 * The access mode gates both directions before the handler is touched.
 */
package com.weldatra.engineering.storage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Generic exact-match Storage view over a NeoForge ItemResource handler.
 */
public final class ResourceHandlerStorageAdapter implements StorageInterface<StorageKey> {
	/**
	 * Upper bound on handler calls per insert or extract, so a handler that keeps accepting small
	 * amounts cannot keep the loop running indefinitely.
	 */
	private static final int MAX_BATCH_CALLS = 4096;

	private final ResourceHandler<ItemResource> handler;
	private final StorageAccessMode mode;

	public ResourceHandlerStorageAdapter(ResourceHandler<ItemResource> handler, StorageAccessMode mode) {
		this.handler = Objects.requireNonNull(handler, "handler");
		this.mode = Objects.requireNonNull(mode, "mode");
	}

	@Override
	public StorageAccessMode mode() {
		return mode;
	}

	@Override
	public Set<StorageKey> keys() {
		LinkedHashSet<StorageKey> keys = new LinkedHashSet<>();
		for (int index = 0; index < this.handler.size(); index++) {
			ItemResource resource = this.handler.getResource(index);
			// Slots with an empty resource or a zero count are skipped, and several slots of the
			// same resource collapse into one key.
			if (!resource.isEmpty() && this.handler.getAmountAsLong(index) > 0L) {
				keys.add(new StorageKey(resource));
			}
		}
		return Set.copyOf(keys);
	}

	@Override
	public long amount(StorageKey key) {
		Objects.requireNonNull(key, "key");
		long total = 0L;
		for (int index = 0; index < this.handler.size(); index++) {
			if (key.resource().equals(this.handler.getResource(index))) {
				// Slot counts are summed with saturation, so a total beyond Long.MAX_VALUE clamps
				// instead of wrapping.
				total = saturatingAdd(total, this.handler.getAmountAsLong(index));
			}
		}
		return total;
	}

	@Override
	public long insert(StorageKey key, long amount, Action action) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(action, "action");
		if (amount <= 0L || !this.mode.allowsInsertion()) {
			return 0L;
		}
		try (Transaction transaction = Transaction.openRoot()) {
			long remaining = amount;
			int calls = 0;
			while (remaining > 0L && calls++ < MAX_BATCH_CALLS) {
				// The handler takes int amounts, so a request of 5,000,000,000 is offered as
				// 2,147,483,647 on the first pass and the rest on later passes.
				int requested = (int) Math.min(remaining, Integer.MAX_VALUE);
				// The reported amount is clamped to the range 0 to requested, so a negative or
				// oversized handler report cannot push remaining below zero.
				int inserted = Math.max(0, Math.min(requested, this.handler.insert(key.resource(), requested, transaction)));
				if (inserted <= 0) {
					break;
				}
				remaining -= inserted;
			}
			// For SIMULATE the transaction stays uncommitted, so closing it rolls back every pass
			// while the summed amount is still returned.
			if (action == Action.COMMIT) {
				transaction.commit();
			}
			return amount - remaining;
		}
	}

	@Override
	public long extract(StorageKey key, long amount, Action action) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(action, "action");
		if (amount <= 0L || !this.mode.allowsExtraction()) {
			return 0L;
		}
		try (Transaction transaction = Transaction.openRoot()) {
			long remaining = amount;
			int calls = 0;
			while (remaining > 0L && calls++ < MAX_BATCH_CALLS) {
				int requested = (int) Math.min(remaining, Integer.MAX_VALUE);
				int extracted = Math.max(0, Math.min(requested, this.handler.extract(key.resource(), requested, transaction)));
				if (extracted <= 0) {
					break;
				}
				remaining -= extracted;
			}
			if (action == Action.COMMIT) {
				transaction.commit();
			}
			return amount - remaining;
		}
	}

	private static long saturatingAdd(long left, long right) {
		// Example: left Long.MAX_VALUE - 5 and right 10 give Long.MAX_VALUE, and a zero or
		// negative right leaves left unchanged.
		if (right > 0L && left > Long.MAX_VALUE - right) {
			return Long.MAX_VALUE;
		}
		return right <= 0L ? left : left + right;
	}
}
