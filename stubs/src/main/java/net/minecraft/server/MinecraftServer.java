// Stand-in for Minecraft's MinecraftServer (no registry serves it): levels by key, world folder, players, commands, ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return Optional.of(BuiltInRegistries.registry(key));
        }
    };
    private final WorldData worldData = new WorldData();
    private final WorldGenSettings worldGenSettings = new WorldGenSettings(new WorldOptions(0L));
    private final ServerClockManager clockManager = new ServerClockManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private int tickCount;

    /** Starts a server on the given world folder, with an overworld, then loads the data packs (and their dimensions' levels). */
    public MinecraftServer(Path worldFolder) {
        Bootstrap.bootStrap();
        this.worldFolder = worldFolder;
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        DataPackLoader.load(this);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() { return levels; }
    public void markWorldsDirty() {}

    public WorldData getWorldData() { return worldData; }
    public WorldGenSettings getWorldGenSettings() { return worldGenSettings; }
    public ServerClockManager clockManager() { return clockManager; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public LevelData.RespawnData getRespawnData() { return worldData.overworldData().getRespawnData(); }
    public ServerLevel findRespawnDimension() {
        ServerLevel level = getLevel(getRespawnData().dimension());
        return level != null ? level : overworld();
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public int getAbsoluteMaxWorldSize() { return 29999984; }
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) { return false; }
    /**
     * Spins until the condition holds without running queued server tasks, unlike Minecraft, which
     * runs pending tasks while it waits, so a condition that needs such a task to finish never
     * becomes true.
     */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) Thread.onSpinWait();
    }

    /** One server tick: advances the tick count and ticks every level's block entities and entities. */
    public void tickServer() {
        tickCount++;
        // Each level is ticked only through tickBlockEntities; none of the rest of Minecraft's
        // server tick runs.
        for (ServerLevel level : List.copyOf(levels.values())) level.tickBlockEntities();
    }

    /** Writes every level's saved data to the world folder. */
    public void stopServer() {
        for (ServerLevel level : levels.values()) level.save(null, true, false);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, PermissionSet.ALL_PERMISSIONS, "Server", Component.literal("Server"), this, null);
    }

    /**
     * Prints to standard output, whereas Minecraft's server writes the message to its log.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
}
