// Stand-in for Minecraft's EntityType (no registry serves it); written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * Types hold only a factory, category and size; each vanilla constant but PLAYER registers under
 * the default namespace when the class loads.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.animal.pig.Pig> PIG = vanilla("pig", net.minecraft.world.entity.animal.pig.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<Mob> COW = vanilla("cow", Mob::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Mob> SHEEP = vanilla("sheep", Mob::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Mob> CHICKEN = vanilla("chicken", Mob::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Mob> ZOMBIE = vanilla("zombie", Mob::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Mob> SKELETON = vanilla("skeleton", Mob::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Mob> SPIDER = vanilla("spider", Mob::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Mob> CREEPER = vanilla("creeper", Mob::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>(null, MobCategory.MISC, EntityDimensions.scalable(0.6F, 1.8F));

    @FunctionalInterface
    @SuppressWarnings("rawtypes")
    public interface EntityFactory<T extends Entity> { T create(EntityType type, Level level); }

    private final @Nullable EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    private EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float w, float h) {
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.scalable(w, h));
        BuiltInRegistries.ENTITY_TYPE.registerValue(Identifier.withDefaultNamespace(name), type);
        return type;
    }

    /**
     * The spawn reason is ignored here.
     */
    public @Nullable T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        /**
         * These four builder options are dropped, while Minecraft's builder records them.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> fireImmune() { return this; }
        public Builder<T> noSummon() { return this; }
        /**
         * The key is ignored, unlike Minecraft, which keeps it on the built type.
         */
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, dimensions); }
    }
}
