// Stand-in for Minecraft's CommandSourceStack (no registry serves it): who runs a command, where, and with what rights.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source; this.position = position; this.rotation = rotation; this.level = level; this.permissions = permissions;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity;
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(source, position, rotation, level, permissions, textName, displayName, server, entity);
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, position, rotation, level, permissions, textName, displayName, server, entity);
    }

    /**
     * broadcastToOps is ignored here; Minecraft also relays the message to operators and the admin
     * log when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { source.sendSystemMessage(message.get()); }
    /**
     * The message goes out unstyled; Minecraft colours failure messages red.
     */
    public void sendFailure(Component message) { source.sendSystemMessage(message); }

    public PermissionSet permissions() { return permissions; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public String getTextName() { return textName; }
    public Entity getEntity() { return entity; }
}
