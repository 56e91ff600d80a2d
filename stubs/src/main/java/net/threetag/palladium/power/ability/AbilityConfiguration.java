// Stand-in for Palladium (net.threetag.palladium.power.ability.AbilityConfiguration): only what is called.
package net.threetag.palladium.power.ability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.CooldownType;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AbilityConfiguration {
    private final String id;
    private final Ability ability;
    private final Map<PalladiumProperty<?>, Object> values = new HashMap<>();
    private final List<Condition> unlockingConditions = new ArrayList<>();
    private final List<Condition> enablingConditions = new ArrayList<>();
    private final JsonObject json;
    private Component displayName;
    private CooldownType cooldownType = CooldownType.STATIC;

    public AbilityConfiguration(String id, Ability ability, JsonObject json) {
        this.id = id;
        this.ability = ability;
        this.json = json == null ? new JsonObject() : json;
        for (var property : ability.getPropertyDefaults().entrySet()) {
            Object value = property.getValue();
            if (this.json.has(property.getKey().getKey()))
                value = property.getKey().fromJSON(this.json.get(property.getKey().getKey()));
            this.values.put(property.getKey(), value);
        }
        // If "title" is not a plain string, the display name here is the raw JSON text shown
        // literally, while Palladium reads the title as a JSON text component.
        this.displayName = this.json.has("title") ? Component.m_237113_(this.json.get("title").isJsonPrimitive()
                ? this.json.get("title").getAsString() : this.json.get("title").toString()) : Component.m_237113_(id);
    }

    public String getId() {
        return this.id;
    }

    public Ability getAbility() {
        return this.ability;
    }

    public JsonObject getJson() {
        return this.json;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(PalladiumProperty<T> property) {
        return (T) this.values.get(property);
    }

    public Component getDisplayName() {
        return this.displayName;
    }

    public List<Condition> getUnlockingConditions() {
        return this.unlockingConditions;
    }

    public List<Condition> getEnablingConditions() {
        return this.enablingConditions;
    }

    public CooldownType getCooldownType() {
        return this.cooldownType;
    }

    public void setCooldownType(CooldownType cooldownType) {
        this.cooldownType = cooldownType;
    }

    public boolean needsKey() {
        return this.enablingConditions.stream().anyMatch(Condition::needsKey);
    }
}
