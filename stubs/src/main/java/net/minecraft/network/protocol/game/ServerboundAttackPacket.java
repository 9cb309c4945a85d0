// Stand-in for Minecraft's ServerboundAttackPacket (no registry serves it); written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundAttackPacket(int entityId) implements Packet<Object> {
}
