// Stand-in for Minecraft's LootParams (no registry serves it); written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import org.jspecify.annotations.Nullable;

public class LootParams {
    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParams.Param<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(LootContextParams.Param<T> key, T value) { params.put(key, value); return this; }
        public <T> Builder withOptionalParameter(LootContextParams.Param<T> key, @Nullable T value) { if (value != null) params.put(key, value); return this; }
        @SuppressWarnings("unchecked")
        public <T> @Nullable T getOptionalParameter(LootContextParams.Param<T> key) { return (T) params.get(key); }
    }
}
