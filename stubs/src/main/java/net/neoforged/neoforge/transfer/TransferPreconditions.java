// Stand-in for the loader's transfer-API argument checks; written from the mod's calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.item.ItemResource;

public final class TransferPreconditions {
    private TransferPreconditions() {}

    public static void checkNonEmptyNonNegative(ItemResource resource, long amount) {
        if (resource.isEmpty()) {
            throw new IllegalArgumentException("Expected resource to be non-empty: " + resource);
        }
        if (amount < 0) {
            throw new IllegalArgumentException("Expected amount to be non-negative: " + amount);
        }
    }
}
