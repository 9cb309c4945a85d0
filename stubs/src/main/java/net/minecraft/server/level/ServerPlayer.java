// Stand-in for Minecraft's ServerPlayer (no registry serves it): a player on the stand-in server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final MinecraftServer server;
    private RespawnConfig respawnConfig;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel level() { return (ServerLevel) super.level(); }

    public CommandSourceStack createCommandSourceStack() {
        // Every op gets level 4 here, whereas Minecraft uses the level stored in the player's op
        // entry.
        PermissionSet permissions = server.getPlayerList().isOp(nameAndId()) ? PermissionSet.forLevel(4) : PermissionSet.forLevel(0);
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions,
                getGameProfile().name(), Component.literal(getGameProfile().name()), server, this);
    }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    /**
     * showMessage is ignored; Minecraft tells the player when the spawn point is set.
     */
    public void setRespawnPosition(RespawnConfig config, boolean showMessage) { respawnConfig = config; }
    public void hasChangedDimension() {}
    public void doTick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /**
     * Messages to the player are dropped, whereas Minecraft sends them to the client.
     */
    @Override public void sendSystemMessage(Component message) {}
    public void sendOverlayMessage(Component message) {}

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
        public boolean isSamePosition(RespawnConfig other) {
            return other != null && respawnData.dimension().equals(other.respawnData.dimension()) && respawnData.pos().equals(other.respawnData.pos());
        }
    }

    public record SavedPosition(Optional<ResourceKey<Level>> dimension, Optional<Vec3> position, Optional<Vec2> rotation) {
        public static final SavedPosition EMPTY = new SavedPosition(Optional.empty(), Optional.empty(), Optional.empty());
        public static final MapCodec<SavedPosition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::identifier).optionalFieldOf("Dimension").forGetter(SavedPosition::dimension),
                Codec.DOUBLE.listOf().xmap(l -> new Vec3(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z)).optionalFieldOf("Pos").forGetter(SavedPosition::position),
                Codec.FLOAT.listOf().xmap(l -> new Vec2(l.get(0), l.get(1)), v -> List.of(v.x, v.y)).optionalFieldOf("Rotation").forGetter(SavedPosition::rotation)
        ).apply(i, SavedPosition::new));
    }
}
