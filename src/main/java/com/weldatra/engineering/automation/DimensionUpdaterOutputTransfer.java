/*
 * Pushes a single item stack or a batch of stacks into destination endpoints by planning with
 * AutomationInventoryTransaction first and committing only when the plan accepts something. The
 * result carries the commit status, the moved count and what was left over. A blocked plan or a
 * commit that does not report COMMITTED yields a moved count of zero and the full input as the
 * remainder. The result objects copy stacks on the way in and on the way out, so callers cannot
 * change them.
 */
package com.weldatra.engineering.automation;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** Output-only Dimension Updater transfer. */
public final class DimensionUpdaterOutputTransfer {
    private DimensionUpdaterOutputTransfer() {}

    public static Result export(List<AutomationInventoryEndpoint.Resolved> destinations, ItemStack stack) {
        Objects.requireNonNull(destinations, "destinations");
        Objects.requireNonNull(stack, "stack");
        AutomationInventoryTransaction.InsertionPlan plan =
            AutomationInventoryTransaction.planInsertion(destinations, stack);
        // Nothing accepted means no commit is attempted; the status is BLOCKED and the whole stack
        // is returned as the remainder.
        if (plan.acceptedCount() <= 0) {
            return new Result(AutomationInventoryTransaction.CommitStatus.BLOCKED, 0, stack);
        }
        var commit = AutomationInventoryTransaction.commitInsertion(plan, destinations);
        // Any status other than COMMITTED is passed through, with zero moved and the original
        // stack as the remainder.
        if (commit.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            return new Result(commit.status(), 0, stack);
        }
        return new Result(commit.status(), commit.movedCount(), plan.remainder());
    }

    /** Plans and commits the whole batch; an incomplete or empty plan is reported as blocked. */
    public static BatchResult exportAll(
        List<AutomationInventoryEndpoint.Resolved> destinations,
        List<ItemStack> stacks
    ) {
        Objects.requireNonNull(destinations, "destinations");
        Objects.requireNonNull(stacks, "stacks");
        AutomationInventoryTransaction.BatchInsertionPlan plan =
            AutomationInventoryTransaction.planInsertions(destinations, stacks);
        // A plan that is not marked complete is blocked even if it accepted some items, so a batch
        // is never partly committed from such a plan.
        if (!plan.complete() || plan.acceptedCount() <= 0) {
            return new BatchResult(AutomationInventoryTransaction.CommitStatus.BLOCKED, 0, stacks);
        }
        var commit = AutomationInventoryTransaction.commitInsertions(plan, destinations);
        if (commit.status() != AutomationInventoryTransaction.CommitStatus.COMMITTED) {
            return new BatchResult(commit.status(), 0, stacks);
        }
        return new BatchResult(commit.status(), commit.movedCount(), plan.remainders());
    }

    /** Returns the boundary face on the neighbouring container for a six-connected world-position delta. */
    public static Direction contactedFace(int dx, int dy, int dz) {
        // Matches the delta against each direction's unit step and returns the opposite face; for
        // example, dx 1 with dy and dz 0 matches EAST and returns WEST. Diagonal, zero or longer
        // deltas match no direction and return null.
        for (Direction direction : Direction.values()) {
            if (direction.getStepX() == dx && direction.getStepY() == dy && direction.getStepZ() == dz) {
                return direction.getOpposite();
            }
        }
        return null;
    }

    public static final class Result {
        private final AutomationInventoryTransaction.CommitStatus status;
        private final int movedCount;
        private final ItemStack remainder;

        private Result(
            AutomationInventoryTransaction.CommitStatus status,
            int movedCount,
            ItemStack remainder
        ) {
            this.status = Objects.requireNonNull(status, "status");
            // A negative moved count is stored as zero.
            this.movedCount = Math.max(0, movedCount);
            // Copies the stack on construction, and remainder() copies it again, so neither the
            // caller's stack nor the stored one can be changed from outside.
            this.remainder = Objects.requireNonNull(remainder, "remainder").copy();
        }

        public AutomationInventoryTransaction.CommitStatus status() { return status; }
        public int movedCount() { return movedCount; }
        public ItemStack remainder() { return remainder.copy(); }
    }

    public static final class BatchResult {
        private final AutomationInventoryTransaction.CommitStatus status;
        private final int movedCount;
        private final List<ItemStack> remainders;

        private BatchResult(
            AutomationInventoryTransaction.CommitStatus status,
            int movedCount,
            List<ItemStack> remainders
        ) {
            this.status = Objects.requireNonNull(status, "status");
            this.movedCount = Math.max(0, movedCount);
            // Copies each stack into an unmodifiable list; remainders() copies again on every
            // call.
            this.remainders = remainders.stream().map(ItemStack::copy).toList();
        }

        public AutomationInventoryTransaction.CommitStatus status() { return status; }
        public int movedCount() { return movedCount; }
        public List<ItemStack> remainders() { return remainders.stream().map(ItemStack::copy).toList(); }
    }
}
