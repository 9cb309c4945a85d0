// Stand-in for Minecraft's ServerboundClientCommandPacket (no registry serves it); written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {
    /**
     * Minecraft's Action also has REQUEST_STATS.
     */
    public enum Action { PERFORM_RESPAWN }
}
