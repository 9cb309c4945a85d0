// Stand-in for the loader's event hooks; no listener of the mod takes these, so they answer neutrally.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;

public final class EventHooks {
    private EventHooks() {}

    public static void firePlayerLoadingEvent(Player player, PlayerList playerList, String uuid) {}

    public static boolean onPlayerSpawnSet(Player player, ServerPlayer.RespawnConfig config) { return false; }
}
