package com.weldatra.engineering.storage;

/** Direction of access to a storage, seen from the network: INPUT means extraction only. */
public enum StorageAccessMode {
    /**
     * Flags are (extraction, insertion). INPUT lets the network only take from the storage; OUTPUT
     * lets it only put into it.
     */
    INPUT(true, false),
    OUTPUT(false, true),
    BOTH(true, true),
    DISABLED(false, false);

    private final boolean allowsExtraction;
    private final boolean allowsInsertion;

    StorageAccessMode(boolean allowsExtraction, boolean allowsInsertion) {
        this.allowsExtraction = allowsExtraction;
        this.allowsInsertion = allowsInsertion;
    }

    public boolean allowsExtraction() {
        return allowsExtraction;
    }

    public boolean allowsInsertion() {
        return allowsInsertion;
    }
}
