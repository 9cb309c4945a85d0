// Stand-in for Minecraft's PermissionSet (no registry serves it); written from the mod's calls.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = p -> true;

    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) { return p -> level >= p.level(); }
}
