/*
 * Declares the boolean permission nodes for projection blueprint library and file actions, and
 * plugs a permission-based rule into ProjectionBlueprintAccess. registerPermissionNodes hands the
 * nodes to the gather event, and registerAccessRule installs decide. decide maps each access
 * action to its node and asks PermissionAPI about the acting player. The rule can grant an action
 * but never refuses one: anything other than an explicit true grant yields PASS.
 */
package com.weldatra.engineering.projection;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class ProjectionBlueprintPermissions {
    public static final PermissionNode<Boolean> LIBRARY_MUTATE = node("projection_blueprint.library.mutate");
    public static final PermissionNode<Boolean> LIBRARY_EXPORT = node("projection_blueprint.library.export");
    public static final PermissionNode<Boolean> FILE_EXPORT = node("projection_blueprint.files.export");
    public static final PermissionNode<Boolean> FILE_IMPORT = node("projection_blueprint.files.import");
    public static final PermissionNode<Boolean> FILE_LIST = node("projection_blueprint.files.list");
    public static final PermissionNode<Boolean> FILE_INSPECT = node("projection_blueprint.files.inspect");
    /**
     * Shared by registerPermissionNodes and nodes(), so the gathered set and the exposed set
     * always match; List.of makes it unmodifiable.
     */
    private static final List<PermissionNode<?>> NODES = List.of(
            LIBRARY_MUTATE,
            LIBRARY_EXPORT,
            FILE_EXPORT,
            FILE_IMPORT,
            FILE_LIST,
            FILE_INSPECT
    );
    /**
     * Set on the first registerAccessRule call, so later calls return early and decide is handed
     * to ProjectionBlueprintAccess only once.
     */
    private static boolean accessRuleRegistered;

    private ProjectionBlueprintPermissions() {
    }

    public static void registerPermissionNodes(PermissionGatherEvent.Nodes event) {
        event.addNodes(NODES);
    }

    public static void registerAccessRule() {
        if (accessRuleRegistered) {
            return;
        }
        accessRuleRegistered = true;
        ProjectionBlueprintAccess.register(ProjectionBlueprintPermissions::decide);
    }

    public static List<PermissionNode<?>> nodes() {
        return NODES;
    }

    private static ProjectionBlueprintAccess.Decision decide(ProjectionBlueprintAccess.Context context) {
        PermissionNode<Boolean> node = nodeFor(context.action());
        ServerPlayer player = context.actorPlayer();
        // Without an acting player or an active permission handler there is nothing to query, so
        // the rule stays neutral.
        if (node == null || player == null || PermissionAPI.getActivePermissionHandler() == null) {
            return ProjectionBlueprintAccess.Decision.PASS;
        }

        // Only a value of true grants; false or a null result both pass. A runtime failure inside
        // the handler is also turned into PASS instead of propagating into the access check.
        try {
            return Boolean.TRUE.equals(PermissionAPI.getPermission(player, node))
                    ? ProjectionBlueprintAccess.Decision.ALLOW
                    : ProjectionBlueprintAccess.Decision.PASS;
        } catch (RuntimeException exception) {
            return ProjectionBlueprintAccess.Decision.PASS;
        }
    }

    private static PermissionNode<Boolean> nodeFor(ProjectionBlueprintAccess.Action action) {
        // The switch has no default, so adding an Action constant stops compilation until it is
        // mapped to a node here.
        return switch (action) {
            case MUTATE_ENTRY -> LIBRARY_MUTATE;
            case EXPORT_ENTRY -> LIBRARY_EXPORT;
            case FILE_EXPORT -> FILE_EXPORT;
            case FILE_IMPORT -> FILE_IMPORT;
            case FILE_LIST -> FILE_LIST;
            case FILE_INSPECT -> FILE_INSPECT;
        };
    }

    /**
     * Builds a boolean node under the etg_engineering namespace whose default resolver returns
     * false for every player, so only a handler that explicitly grants it leads to ALLOW. Its name
     * and description come from the translation key permission.etg_engineering.<path> and the same
     * key with .description appended.
     */
    private static PermissionNode<Boolean> node(String path) {
        PermissionNode<Boolean> node = new PermissionNode<>(
                Identifier.fromNamespaceAndPath("etg_engineering", path),
                PermissionTypes.BOOLEAN,
                (player, playerUuid, context) -> false
        );
        node.setInformation(
                Component.translatable("permission.etg_engineering." + path),
                Component.translatable("permission.etg_engineering." + path + ".description")
        );
        return node;
    }
}
