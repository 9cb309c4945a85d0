package com.weldatra.engineering.etg;

/**
 * Bounded ETG buffer held by a block entity; receive and extract clamp to the room or the stored
 * amount and change nothing when simulating.
 */
public final class EtgStorage implements EtgTransferEndpoint {
    private final int capacity;
    private int stored;

    public EtgStorage(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public int stored() {
        return stored;
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public int receive(int amount, boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        int accepted = Math.min(amount, capacity - stored);
        if (!simulate) {
            stored += accepted;
        }
        return accepted;
    }

    @Override
    public int extract(int amount, boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        int extracted = Math.min(amount, stored);
        if (!simulate) {
            stored -= extracted;
        }
        return extracted;
    }

    public boolean hasAtLeast(int amount) {
        return stored >= amount;
    }
}
