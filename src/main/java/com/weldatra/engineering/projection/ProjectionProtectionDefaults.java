/*
 * Installs the built-in protection rules once: a vanilla spawn-protection check followed by the
 * two claim adapters, all as reasoned context rules so that each denial carries a specific reason
 * id.
 */
package com.weldatra.engineering.projection;

import com.weldatra.engineering.projection.ProjectionProtection.AccessResult;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ProjectionProtectionDefaults {
    /**
     * Prevents duplicate registration, since ProjectionProtection keeps duplicates; the
     * Registrations returned below are discarded, so the defaults stay registered for the life of
     * the process.
     */
    private static boolean registered;

    private ProjectionProtectionDefaults() {
    }

    public static void registerDefaults() {
        if (registered) {
            return;
        }

        registered = true;
        // Order matters: spawn protection runs first, so a spawn denial is returned without asking
        // the claim mods.
        ProjectionProtection.registerReasonedContextRule(ProjectionProtectionDefaults::vanillaSpawnProtection);
        ProjectionProtection.registerReasonedContextRule(ProjectionProtectionClaimAdapters::openPartiesAndClaims);
        ProjectionProtection.registerReasonedContextRule(ProjectionProtectionClaimAdapters::ftbChunks);
    }

    static AccessResult vanillaSpawnProtection(
            ServerLevel level,
            BlockPos pos,
            ProjectionProtection.Context context
    ) {
        ServerPlayer actor = context.actorPlayer();
        // The server's spawn-protection query runs only for an online actor.
        boolean underSpawnProtection = actor != null
                && level.getServer().isUnderSpawnProtection(level, pos, actor);
        return vanillaSpawnProtectionResult(context.action(), actor != null, underSpawnProtection);
    }

    /**
     * Decides the result from three facts alone: MODIFY with a resolved actor under spawn
     * protection gives spawn_protection_denied, and if any one of them is false the result is
     * allow.
     */
    static AccessResult vanillaSpawnProtectionResult(
            ProjectionProtection.Action action,
            boolean actorResolved,
            boolean underSpawnProtection
    ) {
        if (action != ProjectionProtection.Action.MODIFY || !actorResolved || !underSpawnProtection) {
            return AccessResult.allow();
        }

        return AccessResult.denySpawnProtection();
    }
}
