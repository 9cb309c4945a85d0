// Stand-in for Minecraft's ClientGamePacketListener (no registry serves it).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
