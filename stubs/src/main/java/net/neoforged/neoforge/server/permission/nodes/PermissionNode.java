// Stand-in for the loader's permission node; its default resolver gives the answer.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUuid, PermissionDynamicContext<?>... context);
    }

    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private Component readableName;
    private Component description;

    public PermissionNode(Identifier id, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = id.getNamespace() + "." + id.getPath();
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public PermissionNode<T> setInformation(Component readableName, Component description) {
        // Kept without getters here; the loader's node exposes both through getters.
        this.readableName = readableName;
        this.description = description;
        return this;
    }

    public String getNodeName() { return nodeName; }


    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }
}
