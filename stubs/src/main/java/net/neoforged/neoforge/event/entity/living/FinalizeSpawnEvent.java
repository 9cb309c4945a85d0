// Stand-in for the loader's finalize spawn event; written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

public class FinalizeSpawnEvent extends MobSpawnEvent {
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) { super(mob, level, spawnType); }

    /**
     * The flag is only stored; in NeoForge a cancelled spawn is never added to the world.
     */
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

}
