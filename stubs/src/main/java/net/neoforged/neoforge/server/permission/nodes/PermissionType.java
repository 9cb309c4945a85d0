// Stand-in for the loader's permission value type; written from the mod's calls.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken, String typeName) {}
