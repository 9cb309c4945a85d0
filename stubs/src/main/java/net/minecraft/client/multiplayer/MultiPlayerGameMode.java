// Stand-in for Minecraft's MultiPlayerGameMode (no registry serves it); written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Both methods do nothing in this stub; Minecraft sends the click or attack to the server.
 */
public class MultiPlayerGameMode {
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }

    public void attack(Player player, Entity target) {
    }
}
