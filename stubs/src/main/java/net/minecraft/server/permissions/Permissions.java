// Stand-in for Minecraft's Permissions (no registry serves it); written from the mod's calls.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_ADMIN = new Permission("commands_admin", 3);

    private Permissions() {}
}
