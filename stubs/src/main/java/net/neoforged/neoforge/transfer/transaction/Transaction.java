// Stand-in for the loader's transaction: on commit keeps, on close without commit rolls back, what its journals recorded.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean open = true;

    private Transaction() {}

    /**
     * Unlike the loader, which throws if a transaction is already open on this thread, this stub
     * opens roots without any check.
     */
    public static Transaction openRoot() { return new Transaction(); }

    void enlist(SnapshotJournal<?> journal) {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
        journals.add(journal);
    }

    public void commit() { finish(true); }

    @Override
    public void close() {
        if (open) {
            finish(false);
        }
    }

    private void finish(boolean committed) {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
        open = false;
        for (int index = journals.size() - 1; index >= 0; index--) {
            journals.get(index).finish(this, committed);
        }
    }
}
