// Stand-in for Minecraft's SoundEvents (no registry serves it): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent ARROW_SHOOT = register("arrow_shoot");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(register("generic_explode"));
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent TOTEM_USE = register("totem_use");

    private SoundEvents() {}

    /**
     * Nothing is added to a registry here, unlike Minecraft, where each sound event is registered
     * under its id.
     */
    private static SoundEvent register(String name) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)); }
}
