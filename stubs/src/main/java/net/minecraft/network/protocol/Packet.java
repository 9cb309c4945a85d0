// Stand-in for Minecraft's Packet (no registry serves it): a message to a listener.
package net.minecraft.network.protocol;

/**
 * Declares no methods, while Minecraft's Packet has type and handle.
 */
public interface Packet<T> {
}
