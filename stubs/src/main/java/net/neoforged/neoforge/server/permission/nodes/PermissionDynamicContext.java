// Stand-in for the loader's dynamic permission context; written from the mod's calls.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(String key, T value) {}
