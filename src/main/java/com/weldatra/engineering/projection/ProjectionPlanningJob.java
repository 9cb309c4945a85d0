package com.weldatra.engineering.projection;

import java.util.List;

/**
 * Planning job advanced in steps; {@link #drainNewResults()} returns the
 * results produced since the previous drain.
 */
public interface ProjectionPlanningJob {
    /**
     * Performs at most maxSteps units of work and returns an int count.
     */
    int advance(int maxSteps);

    List<ProjectionPlanVerifier.Result> drainNewResults();

    boolean complete();

    ProjectionBuildPlan plan();

    /**
     * Does nothing by default; implementations holding resources override it.
     */
    default void cancel() {
    }
}
