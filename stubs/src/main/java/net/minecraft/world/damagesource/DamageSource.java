// Stand-in for Minecraft's DamageSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final String msgId;
    private final @Nullable Entity causingEntity;

    public DamageSource(String msgId, @Nullable Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }
    public DamageSource(String msgId) { this(msgId, null); }

    public boolean is(TagKey<DamageType> tag) { return false; }
    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
