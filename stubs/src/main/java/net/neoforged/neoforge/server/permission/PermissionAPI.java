// Stand-in for the loader's permission API: the default handler answers from each gathered node's default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static final Identifier DEFAULT_HANDLER = Identifier.fromNamespaceAndPath("neoforge", "default_handler");
    private static Set<PermissionNode<?>> registered;

    private PermissionAPI() {}

    public static Collection<PermissionNode<?>> initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        registered = new HashSet<>(event.getNodes());
        return event.getNodes();
    }

    public static Identifier getActivePermissionHandler() { return registered == null ? null : DEFAULT_HANDLER; }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (registered == null || !registered.contains(node)) {
            throw new IllegalStateException("Permission node not registered: " + node.getNodeName());
        }
        // Always asks the node's default resolver, as the loader's default handler does; the
        // loader can instead use another chosen handler.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
