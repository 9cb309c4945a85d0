// Stand-in for Minecraft's DamageSource (no registry serves it); written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final String msgId;
    private final @Nullable Entity causingEntity, directEntity;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }
    public DamageSource(String msgId) { this(msgId, null, null); }

    public String getMsgId() { return msgId; }
    public @Nullable Entity getEntity() { return causingEntity; }
    public @Nullable Entity getDirectEntity() { return directEntity; }
    public @Nullable Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }
    public boolean is(net.minecraft.tags.TagKey<DamageType> tag) { return false; }
    public boolean isDirect() { return causingEntity == directEntity; }
    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
