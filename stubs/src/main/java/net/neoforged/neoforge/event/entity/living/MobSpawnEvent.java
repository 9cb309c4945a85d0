// Stand-in for the loader's mob spawn events; written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final EntitySpawnReason spawnType;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) {
        super(mob);
        this.level = level;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    public EntitySpawnReason getSpawnType() { return spawnType; }

    public static class PositionCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        /**
         * Listeners can set this result, but nothing here reads it back, so it has no effect; the
         * loader's event exposes it through getResult.
         */
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) { super(mob, level, spawnType); }


        public void setResult(Result result) { this.result = result; }
    }

    public static class SpawnPlacementCheck extends Event {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, EntitySpawnReason spawnType, BlockPos pos) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() { return entityType; }

        public ServerLevelAccessor getLevel() { return level; }

        public EntitySpawnReason getSpawnType() { return spawnType; }

        public BlockPos getPos() { return pos; }


        public void setResult(Result result) { this.result = result; }
    }
}
