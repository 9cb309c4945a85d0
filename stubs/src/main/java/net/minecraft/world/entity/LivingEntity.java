// Stand-in for Minecraft's LivingEntity (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.jspecify.annotations.Nullable;

/**
 * Living entity with health, absorption, effects, equipment and on-demand attributes; damage goes
 * through NeoForge events but skips Minecraft's armor and invulnerability ticks.
 */
public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private float absorption;
    private @Nullable InteractionHand usingHand;
    private int useTicks;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) { health = input.getFloatOr("Health", getMaxHealth()); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putFloat("Health", health); }

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    @Override public boolean isPickable() { return isAlive(); }
    @Override public void kill(ServerLevel level) { health = 0; discard(); }
    /**
     * Absorption soaks damage first: absorption 4 and damage 6 leave health 20 - 2 = 18.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || !isAlive()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, incoming.getAmount())).getNewDamage();
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        setHealth(health - (damage - absorbed));
        if (health <= 0) die(source);
        return true;
    }
    @Override public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.tick());
        if (usingHand != null) useTicks++;
    }

    /**
     * Removes the entity at once; Minecraft keeps it for its death animation and drops loot.
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        discard();
    }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    /**
     * An attribute the entity lacks is created at its default here, such as 20 for max health,
     * where Minecraft returns null.
     */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    /**
     * Empty, so no push is applied, unlike Minecraft.
     */
    public void knockback(double strength, double x, double z) {}
    public boolean isFallFlying() { return false; }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
        if (instance.getEffect() == MobEffects.ABSORPTION) absorption = Math.max(absorption, 4 * (instance.getAmplifier() + 1));
        return true;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void startUsingItem(InteractionHand hand) { usingHand = hand; useTicks = 0; }
    public boolean isUsingItem() { return usingHand != null; }
    public ItemStack getUseItem() { return usingHand == null ? ItemStack.EMPTY : getItemInHand(usingHand); }
    public int getTicksUsingItem() { return useTicks; }
}
