// Stand-in for Palladium (net.threetag.palladium.condition.ConditionSerializer): only what is called.
package net.threetag.palladium.condition;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

import net.minecraft.resources.ResourceLocation;

public abstract class ConditionSerializer {
    public static final PalladiumRegistry<ConditionSerializer> REGISTRY =
            PalladiumRegistry.create(ConditionSerializer.class, new ResourceLocation("palladium", "condition_serializer"));

    private final Map<PalladiumProperty<?>, Object> defaults = new LinkedHashMap<>();

    public <T> ConditionSerializer withProperty(PalladiumProperty<T> property, T defaultValue) {
        this.defaults.put(property, defaultValue);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(JsonObject json, PalladiumProperty<T> property) {
        if (json != null && json.has(property.getKey())) return property.fromJSON(json.get(property.getKey()));
        return (T) this.defaults.get(property);
    }

    public abstract Condition make(JsonObject json);

    public String getDocumentationDescription() {
        return "";
    }
}
