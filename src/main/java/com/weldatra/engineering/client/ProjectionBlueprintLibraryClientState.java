/*
 * Holds the last blueprint library page received from the server in one static slot, which accept
 * replaces and clear or resetForTests empties.
 */
package com.weldatra.engineering.client;

import com.weldatra.engineering.network.ProjectionBlueprintLibraryPayload;
import com.weldatra.engineering.projection.ProjectionBlueprintLibraryPage;

import java.util.Optional;

public final class ProjectionBlueprintLibraryClientState {
    /**
     * Empty until the first payload arrives and again after clearing; it is never null.
     */
    private static Optional<ProjectionBlueprintLibraryPage> current = Optional.empty();

    private ProjectionBlueprintLibraryClientState() {
    }

    public static void accept(ProjectionBlueprintLibraryPayload payload) {
        // A newer page always overwrites the older one; nothing is merged.
        current = Optional.of(payload.page());
    }

    public static Optional<ProjectionBlueprintLibraryPage> current() {
        return current;
    }

    public static void clear() {
        current = Optional.empty();
    }

    static void resetForTests() {
        current = Optional.empty();
    }
}
