/*
 * Classifies the link between two endpoints as valid, waiting on an unloaded peer, broken or
 * unbound. validate checks the local side first. It then requires each endpoint's binding to name
 * the other's exact position and id, and the two roles to be one source and one sink.
 */
package com.weldatra.engineering.logistics;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Resolves the relationship between the two endpoints of a logistics link. */
public final class LogisticsLinkIdentity {
    /**
     * These are the role codes that rolesAreReciprocal compares. Any other integer is never
     * reciprocal, so without a binding it reads as BROKEN rather than UNBOUND.
     */
    public static final int ROLE_UNBOUND = 0;
    public static final int ROLE_SOURCE = 1;
    public static final int ROLE_SINK = 2;

    private LogisticsLinkIdentity() {
    }

    public enum Status {
        VALID,
        WAITING_UNLOADED,
        BROKEN,
        UNBOUND
    }

    public record Binding(BlockPos pos, UUID endpointId) {
        public Binding {
            // immutable() keeps a mutable position passed in from changing the stored binding
            // later.
            pos = java.util.Objects.requireNonNull(pos, "pos").immutable();
            endpointId = java.util.Objects.requireNonNull(endpointId, "endpointId");
        }

        private boolean matches(BlockPos expectedPos, UUID expectedId) {
            return pos.equals(expectedPos) && endpointId.equals(expectedId);
        }
    }

    /**
     * binding may be null, which validate treats as an endpoint that is not linked.
     */
    public record Endpoint(UUID id, BlockPos pos, int role, Binding binding) {
        public Endpoint {
            id = java.util.Objects.requireNonNull(id, "id");
            pos = java.util.Objects.requireNonNull(pos, "pos").immutable();
        }
    }

    public static Status validate(Endpoint local, Endpoint remote, boolean remoteLoaded) {
        java.util.Objects.requireNonNull(local, "local");
        if (local.binding() == null) {
            // With no binding, ROLE_UNBOUND reads as UNBOUND, while a role left set, such as
            // ROLE_SOURCE with a null binding, reads as BROKEN.
            return local.role() == ROLE_UNBOUND ? Status.UNBOUND : Status.BROKEN;
        }
        // The remote is not inspected while unloaded, so the link waits instead of breaking while
        // its peer's chunk is out.
        if (!remoteLoaded) {
            return Status.WAITING_UNLOADED;
        }
        // Example that passes: local at A is bound to (B, idB), the remote at B has id idB and is
        // bound to (A, idA), and the roles are SOURCE and SINK.
        if (remote == null
                || !local.binding().matches(remote.pos(), remote.id())
                || remote.binding() == null
                || !remote.binding().matches(local.pos(), local.id())
                || !rolesAreReciprocal(local.role(), remote.role())) {
            return Status.BROKEN;
        }
        return Status.VALID;
    }

    public static boolean rolesAreReciprocal(int localRole, int remoteRole) {
        return localRole == ROLE_SOURCE && remoteRole == ROLE_SINK
                || localRole == ROLE_SINK && remoteRole == ROLE_SOURCE;
    }
}
