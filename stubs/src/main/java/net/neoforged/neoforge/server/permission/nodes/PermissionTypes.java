// Stand-in for the loader's permission value types; written from the mod's calls.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");

    private PermissionTypes() {}
}
