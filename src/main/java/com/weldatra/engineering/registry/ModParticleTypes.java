/*
 * Registers five simple particle types for a creative portal effect family under the
 * etg_engineering namespace through one deferred register. Each is a SimpleParticleType created as
 * an empty anonymous subclass, with its override-limiter flag set to false. A holder resolves only
 * after the register has been attached to the mod event bus and the particle registry has fired.
 */
package com.weldatra.engineering.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All ETG particle types are registered here. */
public final class ModParticleTypes {
    /**
     * All five holders below share this register.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "etg_engineering");

    private ModParticleTypes() {
    }

    /**
     * The false flag leaves the particles subject to the client's particle setting, so on reduced
     * settings some may not spawn. The four variants below repeat this exact construction.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CREATIVE_PORTAL =
            PARTICLE_TYPES.register("creative_portal",
                    () -> new SimpleParticleType(false) {
                    });

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CREATIVE_PORTAL_GROWTH =
            PARTICLE_TYPES.register("creative_portal_growth",
                    () -> new SimpleParticleType(false) {
                    });

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CREATIVE_PORTAL_CREATURES =
            PARTICLE_TYPES.register("creative_portal_creatures",
                    () -> new SimpleParticleType(false) {
                    });

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CREATIVE_PORTAL_MONSTERS =
            PARTICLE_TYPES.register("creative_portal_monsters",
                    () -> new SimpleParticleType(false) {
                    });

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CREATIVE_PORTAL_NATURAL =
            PARTICLE_TYPES.register("creative_portal_natural",
                    () -> new SimpleParticleType(false) {
                    });
}
