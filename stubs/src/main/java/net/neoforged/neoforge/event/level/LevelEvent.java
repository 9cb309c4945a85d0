// Stand-in for the loader's level events; written from the mod's calls.
package net.neoforged.neoforge.event.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) { this.level = level; }

    public LevelAccessor getLevel() { return level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }

    public static class PotentialSpawns extends LevelEvent implements ICancellableEvent {
        private final MobCategory mobCategory;
        private final BlockPos pos;
        private final List<Weighted<MobSpawnSettings.SpawnerData>> spawns;

        public PotentialSpawns(LevelAccessor level, MobCategory category, BlockPos pos, List<Weighted<MobSpawnSettings.SpawnerData>> spawns) {
            super(level);
            this.mobCategory = category;
            this.pos = pos;
            this.spawns = new ArrayList<>(spawns);
        }

        public MobCategory getMobCategory() { return mobCategory; }

        public BlockPos getPos() { return pos; }


        /**
         * Additions go into a private copy nothing here reads back; the loader's spawning uses the
         * event's list.
         */
        public void addSpawnerData(Weighted<MobSpawnSettings.SpawnerData> data) { spawns.add(data); }
    }
}
