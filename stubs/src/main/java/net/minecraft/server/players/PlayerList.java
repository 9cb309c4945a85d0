// Stand-in for Minecraft's PlayerList (no registry serves it): online players, operators, saved player data.
package net.minecraft.server.players;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerIo = new PlayerDataStorage(playerDataFolder());
    }

    private Path playerDataFolder() { return server.getWorldPath(LevelResource.ROOT).resolve("playerdata"); }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    /** The stand-in server keeps no operator list; the console is the operator. */
    public boolean isOp(NameAndId player) { return false; }
    public PlayerDataStorage getPlayerIo() { return playerIo; }

    public Optional<CompoundTag> loadPlayerData(NameAndId player) { return playerIo.load(player); }

    /**
     * Unlike Minecraft, this only attaches the connection, lists the player, adds it to its level
     * and posts the login event; no saved data is loaded and no join packets are sent.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
    /**
     * Unlike Minecraft, the player's data is not saved here.
     */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.level().removeEntity(player);
    }
    public void addWorldborderListener(ServerLevel level) {}
}
