// Stand-in for Minecraft's DamageSources (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic"); }
    public DamageSource genericKill() { return new DamageSource("genericKill"); }
    public DamageSource fall() { return new DamageSource("fall"); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }
    public DamageSource inFire() { return new DamageSource("inFire"); }
    public DamageSource onFire() { return new DamageSource("onFire"); }
    public DamageSource lava() { return new DamageSource("lava"); }
    public DamageSource magic() { return new DamageSource("magic"); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }
    public DamageSource sonicBoom(Entity source) { return new DamageSource("sonic_boom", source); }
}
