/*
 * Wraps a StorageAuthority behind a fixed access mode. Reads pass straight through, while insert
 * and extract return zero without touching the ledger when the mode forbids that direction.
 */
package com.weldatra.engineering.storage;

import java.util.Objects;
import java.util.Set;

/** Storage view backed by a transactional storage authority ledger. */
public final class StorageAuthorityAdapter<K> implements StorageInterface<K> {
	private final StorageAuthority<K> authority;
	private final StorageAccessMode mode;

	public StorageAuthorityAdapter(StorageAuthority<K> authority, StorageAccessMode mode) {
		this.authority = Objects.requireNonNull(authority, "authority");
		this.mode = Objects.requireNonNull(mode, "mode");
	}

	@Override
	public StorageAccessMode mode() { return this.mode; }

	@Override
	public Set<K> keys() { return this.authority.keys(); }

	@Override
	public long amount(K key) { return this.authority.amount(key); }

	@Override
	public long insert(K key, long amount, Action action) {
		// Reserve and transit methods are not exposed here, so through this view only the
		// available share can change.
		return this.mode.allowsInsertion() ? this.authority.insert(key, amount, action) : 0L;
	}

	@Override
	public long extract(K key, long amount, Action action) {
		return this.mode.allowsExtraction() ? this.authority.extract(key, amount, action) : 0L;
	}
}
