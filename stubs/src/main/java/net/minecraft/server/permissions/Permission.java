// Stand-in for Minecraft's Permission (no registry serves it): a check answered by operator level.
package net.minecraft.server.permissions;

public record Permission(String id, int level) {
}
