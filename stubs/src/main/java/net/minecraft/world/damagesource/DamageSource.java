// Stand-in for Minecraft's DamageSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final Identifier type;
    private final String msgId;
    private final @Nullable Entity causingEntity;

    /** A source of the damage type with that registry id, as the type's message id names it. */
    public DamageSource(Identifier type, String msgId, @Nullable Entity causingEntity) {
        this.type = type;
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public boolean is(TagKey<DamageType> tag) { return TagLoader.contains(tag, type); }
    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
