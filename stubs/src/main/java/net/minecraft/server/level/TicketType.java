// Stand-in for Minecraft's TicketType (no registry serves it): kinds of chunk tickets.
package net.minecraft.server.level;

public record TicketType(String name, long timeout) {
    public static final TicketType PLAYER_SPAWN = new TicketType("player_spawn", 20L);
    public static final TicketType PORTAL = new TicketType("portal", 300L);
}
