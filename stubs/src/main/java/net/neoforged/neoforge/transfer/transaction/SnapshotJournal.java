// Stand-in for the loader's snapshot journal: snapshots state once per transaction and restores it on rollback.
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class SnapshotJournal<T> {
    private final Map<TransactionContext, T> snapshots = new IdentityHashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T originalState) {}

    public void updateSnapshots(TransactionContext transaction) {
        if (!snapshots.containsKey(transaction)) {
            snapshots.put(transaction, createSnapshot());
            ((Transaction) transaction).enlist(this);
        }
    }

    /**
     * Only root transactions exist here, so every commit reaches onRootCommit, unlike the loader,
     * which also supports nested transactions.
     */
    void finish(Transaction transaction, boolean committed) {
        T snapshot = snapshots.remove(transaction);
        if (committed) {
            onRootCommit(snapshot);
        } else {
            revertToSnapshot(snapshot);
        }
    }
}
