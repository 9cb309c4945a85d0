/*
 * Registers a portal entity type and a projectile entity type under etg_engineering through a
 * deferred register. EntityType.Builder.build here takes a ResourceKey, so each type has a key
 * built by hand whose namespace and path repeat the name given to register; both must stay in step
 * when either is renamed.
 */
package com.weldatra.engineering.registry;

import com.weldatra.engineering.entity.KalaProjectile;
import com.weldatra.engineering.entity.LimitedParallelPortalEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "etg_engineering");

    /**
     * The path strings in these keys must equal the register names below, or the built type
     * carries a key that differs from its registry entry.
     */
    private static final ResourceKey<EntityType<?>> LIMITED_PARALLEL_PORTAL_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("etg_engineering", "limited_parallel_portal"));
    private static final ResourceKey<EntityType<?>> KALA_PROJECTILE_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("etg_engineering", "kala_projectile"));

    /**
     * The hitbox is 2.6 blocks wide and 3.6 tall. Clients within 10 chunks track it, and
     * updateInterval 1 sends position updates every tick. fireImmune stops fire damage, and
     * noSummon keeps /summon from creating it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LimitedParallelPortalEntity>>
            LIMITED_PARALLEL_PORTAL = ENTITY_TYPES.register("limited_parallel_portal", () -> EntityType.Builder.of(
                            LimitedParallelPortalEntity::new, MobCategory.MISC)
                    .sized(2.6F, 3.6F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build(LIMITED_PARALLEL_PORTAL_KEY));

    /**
     * A 0.35-block cube hitbox, tracked by clients up to 32 chunks away and synced every tick;
     * unlike the portal it is not marked fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KalaProjectile>>
            KALA_PROJECTILE = ENTITY_TYPES.register("kala_projectile", () -> EntityType.Builder.of(
                            KalaProjectile::new, MobCategory.MISC)
                    .sized(0.35F, 0.35F)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(KALA_PROJECTILE_KEY));

    private ModEntityTypes() {
    }
}
