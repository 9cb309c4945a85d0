package com.weldatra.engineering.storage;

/**
 * Storage adapter that exposes identities for the storage behind it and for the
 * concrete access path into that storage.
 */
public interface IdentifiedStorageInterface<K> extends StorageInterface<K> {
    /** Identity of the backing storage network. */
    Object storageIdentity();

    /** Identity of the concrete access path into the storage. */
    Object accessIdentity();
}
