// Stand-in for Minecraft's ClientLevel (no registry serves it); written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public abstract class ClientLevel extends Level {
}
