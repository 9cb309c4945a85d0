// Stand-in for Minecraft's PacketFlow (no registry serves it).
package net.minecraft.network.protocol;

/**
 * Only SERVERBOUND is defined; Minecraft's enum also has CLIENTBOUND.
 */
public enum PacketFlow {
    SERVERBOUND
}
