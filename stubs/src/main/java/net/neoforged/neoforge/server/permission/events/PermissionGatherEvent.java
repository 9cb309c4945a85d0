// Stand-in for the loader's permission gathering events; written from the mod's calls.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public void addNodes(Iterable<? extends PermissionNode<?>> toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (nodes.putIfAbsent(node.getNodeName(), node) != null) {
                    throw new IllegalArgumentException("Permission node registered twice: " + node.getNodeName());
                }
            }
        }

        public Collection<PermissionNode<?>> getNodes() { return nodes.values(); }
    }
}
