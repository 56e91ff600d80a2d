// Stand-in for Palladium (net.threetag.palladium.util.property.PalladiumProperty): only what is called.
package net.threetag.palladium.util.property;

import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;

import net.minecraft.world.entity.Entity;

public abstract class PalladiumProperty<T> {
    /** Values stored on entities (Palladium's EntityPropertyHandler), keyed by entity. */
    private static final Map<Entity, Map<PalladiumProperty<?>, Object>> ENTITY_VALUES = new WeakHashMap<>();

    private final String key;
    private String description;
    private T entityDefault;

    public PalladiumProperty(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public PalladiumProperty<T> configurable(String description) {
        this.description = description;
        return this;
    }

    PalladiumProperty<T> entityDefault(T value) {
        this.entityDefault = value;
        return this;
    }

    public abstract T fromJSON(JsonElement json);

    @SuppressWarnings("unchecked")
    public T get(Entity entity) {
        synchronized (ENTITY_VALUES) {
            var values = ENTITY_VALUES.get(entity);
            return values != null && values.containsKey(this) ? (T) values.get(this) : this.entityDefault;
        }
    }

    /**
     * Values live only in this in-memory map, so they are not saved with the entity, unlike
     * Palladium, whose entity property handler writes them to the entity's data.
     */
    public void set(Entity entity, T value) {
        synchronized (ENTITY_VALUES) {
            ENTITY_VALUES.computeIfAbsent(entity, e -> new java.util.HashMap<>()).put(this, value);
        }
    }

    @Override
    public String toString() {
        return this.key;
    }
}
