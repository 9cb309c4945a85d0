// Stand-in for Minecraft's ClientInformation (no registry serves it): a player's client settings.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
