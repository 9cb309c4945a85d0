// Stand-in for Minecraft's GameRules (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import org.jspecify.annotations.Nullable;

public class GameRules {
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    /**
     * The server is ignored here; Minecraft notifies it of the change.
     */
    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) { values.put(rule, value); }
}
