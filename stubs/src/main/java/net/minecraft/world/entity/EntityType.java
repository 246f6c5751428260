// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a plain replacement written from this program's callers.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

/** A kind of entity: how to make one, its category and its size. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String name;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private int clientTrackingRange = 5;
    private int updateInterval = 3;
    private boolean shouldReceiveVelocityUpdates = true;
    private boolean fireImmune;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /** A new entity of this type in the level, or null if the type cannot be made. */
    public T create(Level level) {
        // Types are not filtered by feature flags here, while Minecraft's create returns null for
        // a type that is not enabled in the level.
        return factory == null ? null : factory.create(this, level);
    }

    /** Whether the type is in the tag (tags are bound with bindTags, as a tag loader would). */
    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    public void bindTags(Collection<TagKey<EntityType<?>>> boundTags) {
        tags.clear();
        tags.addAll(boundTags);
    }

    public MobCategory getCategory() {
        return category;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public boolean trackDeltas() {
        return shouldReceiveVelocityUpdates;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String toShortString() {
        // The name passed to Builder.build is returned here, while Minecraft gives the path of the
        // type's registry id.
        return name;
    }

    @Override
    public String toString() {
        return "EntityType{" + name + "}";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean shouldReceiveVelocityUpdates = true;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> setTrackingRange(int range) {
            return clientTrackingRange(range);
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setUpdateInterval(int interval) {
            return updateInterval(interval);
        }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            this.shouldReceiveVelocityUpdates = value;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(String name) {
            EntityType<T> type = new EntityType<>(factory, category, width, height, name);
            type.clientTrackingRange = clientTrackingRange;
            type.updateInterval = updateInterval;
            type.shouldReceiveVelocityUpdates = shouldReceiveVelocityUpdates;
            type.fireImmune = fireImmune;
            return type;
        }
    }
}
