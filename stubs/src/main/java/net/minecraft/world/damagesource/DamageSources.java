// Stand-in for Minecraft's DamageSources (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/**
 * Each call builds a fresh DamageSource from a default-namespace type id, whereas Minecraft's
 * DamageSources shares one instance per entity-free source.
 */
public class DamageSources {
    public DamageSource generic() { return source("generic", "generic", null); }
    public DamageSource genericKill() { return source("generic_kill", "genericKill", null); }
    public DamageSource fall() { return source("fall", "fall", null); }
    public DamageSource fellOutOfWorld() { return source("out_of_world", "outOfWorld", null); }
    public DamageSource inFire() { return source("in_fire", "inFire", null); }
    public DamageSource onFire() { return source("on_fire", "onFire", null); }
    public DamageSource lava() { return source("lava", "lava", null); }
    public DamageSource magic() { return source("magic", "magic", null); }
    public DamageSource mobAttack(LivingEntity mob) { return source("mob_attack", "mob", mob); }
    public DamageSource sonicBoom(Entity source) { return source("sonic_boom", "sonic_boom", source); }

    private static DamageSource source(String type, String msgId, @Nullable Entity causingEntity) {
        return new DamageSource(Identifier.withDefaultNamespace(type), msgId, causingEntity);
    }
}
