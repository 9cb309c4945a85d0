package com.weldatra.engineering.storage;

import java.util.Set;

/** Small logical Storage interface with explicit simulation mode. */
public interface StorageInterface<K> {
	StorageAccessMode mode();
	Set<K> keys();
	long amount(K key);
	long insert(K key, long amount, Action action);
	long extract(K key, long amount, Action action);

	/**
	 * SIMULATE reports what COMMIT would move without changing state.
	 */
	enum Action { SIMULATE, COMMIT }
}
