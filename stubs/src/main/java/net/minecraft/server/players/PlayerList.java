// Stand-in for Minecraft's PlayerList (no registry serves it): the players on the server, operators, and
// saved player data read from <world>/playerdata.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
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
    private final Set<UUID> ops = new HashSet<>();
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
    public boolean isOp(NameAndId player) { return ops.contains(player.id()); }
    public void op(NameAndId player) { ops.add(player.id()); }
    public PlayerDataStorage getPlayerIo() { return playerIo; }

    public Optional<CompoundTag> loadPlayerData(NameAndId player) {
        Path file = playerDataFolder().resolve(player.id() + ".dat");
        if (!Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }
    public void addWorldborderListener(ServerLevel level) {}
}
