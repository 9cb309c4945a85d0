/*
 * Checks the projection permission and protection rules. It checks that the mod's permission nodes
 * are gathered, that a player with no node granted is refused mutation of another owner's library
 * entry and refused file listing, and how each file access mode treats each operation. It also
 * checks that a registered rule can deny an actor until its registration is closed, and that the
 * default spawn protection refuses only one combination of action and flags.
 */
package com.weldatra.engineering.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldatra.engineering.ModTestHost;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy.AccessMode;
import com.weldatra.engineering.projection.ProjectionBlueprintFileAccessPolicy.FileOperation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import org.junit.jupiter.api.Test;

/** Permission nodes, the access rule and placement protection. */
class ProjectionPermissionRulesTest {
    @Test
    void nodesAreGatheredAndAnUngrantedNodeLeavesTheBaseDecision() {
        // The server is started first, so the gather event is posted to a bus the mod has already
        // subscribed to.
        ModTestHost.server();
        // All of the mod's nodes have to show up in the gathered set.
        PermissionGatherEvent.Nodes gathered = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        assertTrue(gathered.getNodes().containsAll(ProjectionBlueprintPermissions.nodes()));

        ServerPlayer player = ModTestHost.join("perm");
        // The stored entry belongs to "other_owner". The player "perm" is not its owner, so with
        // no node granted the mutation is refused for a foreign owner.
        ProjectionBlueprintLibrary.Entry foreign = ProjectionBlueprintLibrary.get(ModTestHost.server()).find(
                BlueprintTestFiles.store("perm foreign", "other_owner", 2).id()).orElseThrow();
        ProjectionBlueprintAccess.AccessResult mutation = ProjectionBlueprintAccess.mutationResult(player, "perm", false, foreign);
        assertFalse(mutation.allowed());
        assertEquals(ProjectionBlueprintAccess.REASON_FOREIGN_OWNER, mutation.reasonId());
        // With no node granted, listing files is refused for this player even under IMPORT_EXPORT.
        assertFalse(ProjectionBlueprintAccess.fileOperationResult(player, "perm", false, FileOperation.LIST, true,
                AccessMode.IMPORT_EXPORT).allowed());
    }

    @Test
    void fileModesAndRulesDecideWhoMayTouchFiles() {
        // Each mode answers for an operation and two flags. DISABLED refuses listing even with
        // both flags set, and IMPORT_EXPORT allows import with both clear but refuses inspect.
        assertFalse(AccessMode.DISABLED.permits(FileOperation.LIST, true, true));
        assertTrue(AccessMode.OPERATORS_ONLY.permits(FileOperation.IMPORT, true, false));
        assertFalse(AccessMode.OPERATORS_ONLY.permits(FileOperation.EXPORT, false, true));
        assertTrue(AccessMode.EXPORTERS_CAN_WRITE.permits(FileOperation.EXPORT, false, true));
        assertFalse(AccessMode.EXPORTERS_CAN_WRITE.permits(FileOperation.EXPORT, false, false));
        assertFalse(AccessMode.EXPORTERS_CAN_WRITE.permits(FileOperation.IMPORT, false, true));
        assertTrue(AccessMode.IMPORT_EXPORT.permits(FileOperation.IMPORT, false, false));
        assertFalse(AccessMode.IMPORT_EXPORT.permits(FileOperation.INSPECT, false, true));

        ProjectionBlueprintLibrary.Entry own = ProjectionBlueprintLibrary.get(ModTestHost.server()).find(
                BlueprintTestFiles.store("rule own", "ruled", 2).id()).orElseThrow();
        // The owner "ruled" may change its own entry while no rule is registered.
        assertTrue(ProjectionBlueprintAccess.mutationResult("ruled", false, own).allowed());
        // The rule returns DENY only for the actor "ruled" and PASS for everyone else. The
        // try-with-resources block closes the registration, which is why the same call after the
        // block is allowed again.
        try (ProjectionBlueprintAccess.Registration denial = ProjectionBlueprintAccess.register(
                context -> "ruled".equals(context.actor()) ? ProjectionBlueprintAccess.Decision.DENY : ProjectionBlueprintAccess.Decision.PASS)) {
            // The denial holds even with the second argument set to true, and the reason given is
            // that a rule denied it.
            ProjectionBlueprintAccess.AccessResult denied = ProjectionBlueprintAccess.mutationResult("ruled", true, own);
            assertFalse(denied.allowed());
            assertEquals(ProjectionBlueprintAccess.REASON_RULE_DENIED, denied.reasonId());
        }
        assertTrue(ProjectionBlueprintAccess.mutationResult("ruled", false, own).allowed());
    }

    @Test
    void spawnProtectionRefusesOnlyPlayerPlacement() {
        ServerPlayer player = ModTestHost.join("builder");
        // Away from spawn with no protection in force, modifying is allowed. The reason id is used
        // as the failure message in case it is not.
        ProjectionProtection.AccessResult open = ProjectionProtection.modifyResult(
                ModTestHost.level(), new BlockPos(4030, 61, 40), null, player.getUUID(), new BlockPos(4030, 60, 40));
        assertTrue(open.allowed(), open.reasonId());

        // MODIFY with both flags set is the denied case. CAPTURE with the same flags is allowed,
        // and so is MODIFY with the first flag clear.
        ProjectionProtection.AccessResult spawn = ProjectionProtectionDefaults.vanillaSpawnProtectionResult(
                ProjectionProtection.Action.MODIFY, true, true);
        assertFalse(spawn.allowed());
        assertEquals(ProjectionProtection.REASON_SPAWN_PROTECTION_DENIED, spawn.reasonId());
        assertTrue(ProjectionProtectionDefaults.vanillaSpawnProtectionResult(ProjectionProtection.Action.CAPTURE, true, true).allowed());
        assertTrue(ProjectionProtectionDefaults.vanillaSpawnProtectionResult(ProjectionProtection.Action.MODIFY, false, true).allowed());
    }
}
