/*
 * Feeds a list of inputs to a worker a few at a time, keeping a cursor into the list between
 * calls. updateAvailablePrefix may grow the list while work is in progress, but only by appending,
 * so the cursor stays valid and processed inputs are not handed out again.
 */
package com.weldatra.engineering.projection;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Incremental render work over an input list consumed in order.
 */
public final class IncrementalPreviewRenderWork<T> {
    private List<T> inputs;
    /**
     * Count of inputs already handed to a worker; the list only grows, so it never exceeds
     * inputs.size().
     */
    private int index;

    public IncrementalPreviewRenderWork(List<T> inputs) {
        this.inputs = List.copyOf(Objects.requireNonNull(inputs, "inputs"));
    }

    /**
     * Extends the inputs in place when the new list keeps the existing inputs as its prefix.
     */
    public void updateAvailablePrefix(List<T> availableInputs) {
        List<T> updated = List.copyOf(Objects.requireNonNull(availableInputs, "availableInputs"));
        // Example: with inputs [a, b] and index 1, [a, b, c] is accepted and leaves 2 remaining,
        // while [a] or [a, c] throws and leaves the work unchanged.
        if (updated.size() < inputs.size() || !inputs.equals(updated.subList(0, inputs.size()))) {
            throw new IllegalArgumentException("Projection preview render input must extend its existing prefix");
        }
        inputs = updated;
    }

    public int advance(int workBudget, Consumer<T> worker) {
        Objects.requireNonNull(worker, "worker");
        if (workBudget <= 0 || complete()) {
            return 0;
        }
        int processed = 0;
        while (processed < workBudget && index < inputs.size()) {
            worker.accept(inputs.get(index++));
            processed++;
        }
        return processed;
    }

    public boolean complete() {
        return index >= inputs.size();
    }

    public int remaining() {
        return inputs.size() - index;
    }
}
