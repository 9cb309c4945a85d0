/*
 * Prunes expired Projection Drafts every MAINTENANCE_INTERVAL_TICKS server ticks, with fixed
 * retention, entry and time budgets. maintain can also be called directly. It repeats the interval
 * check itself and returns the store's prune report only on due ticks.
 */
package com.weldatra.engineering.event;

import com.weldatra.engineering.projection.ProjectionDraftStore;

import java.util.Objects;
import java.util.Optional;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Runs bounded Projection Draft pruning from the server tick. */
public final class ProjectionDraftMaintenanceEvents {
    /**
     * 30 × 24 × 60 × 60 × 20 = 51,840,000 ticks, which is thirty days at 20 ticks per second.
     */
    public static final long DEFAULT_RETENTION_TICKS = 30L * 24L * 60L * 60L * 20L;
    public static final int DEFAULT_SCAN_BUDGET = 32;
    /**
     * 500,000 ns is half a millisecond per pruning pass.
     */
    public static final long DEFAULT_TIME_BUDGET_NANOS = 500_000L;
    /**
     * At 20 ticks per second this gives one pass every 10 seconds, and tick 0 counts as due.
     */
    public static final int MAINTENANCE_INTERVAL_TICKS = 200;

    private ProjectionDraftMaintenanceEvents() {}

    public static void onServerTick(ServerTickEvent.Post event) {
        long currentTick = event.getServer().getTickCount();
        if (currentTick % MAINTENANCE_INTERVAL_TICKS != 0L) {
            return;
        }

        maintain(ProjectionDraftStore.get(event.getServer()), currentTick);
    }

    public static Optional<ProjectionDraftStore.PruneReport> maintain(
            ProjectionDraftStore store, long currentTick
    ) {
        Objects.requireNonNull(store, "store");
        // This is checked before the interval test, so -200 throws instead of pruning.
        if (currentTick < 0L) {
            throw new IllegalArgumentException(
                    "Projection Draft maintenance tick must not be negative"
            );
        }
        if (currentTick % MAINTENANCE_INTERVAL_TICKS != 0L) {
            return Optional.empty();
        }

        return Optional.of(store.pruneExpiredWithReport(
                currentTick,
                DEFAULT_RETENTION_TICKS,
                DEFAULT_SCAN_BUDGET,
                DEFAULT_TIME_BUDGET_NANOS
        ));
    }
}
