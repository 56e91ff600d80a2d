// Stand-in for Palladium's power parsing (abilities and their conditions from JSON).
package net.threetag.palladium.power;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.condition.PalladiumConditions;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.Abilities;

final class PowerLoading {
    private PowerLoading() {}

    static AbilityConfiguration ability(String key, JsonObject json) {
        Abilities.init();
        PalladiumConditions.init();
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        Ability ability = Ability.REGISTRY.get(type);
        if (ability == null) throw new IllegalArgumentException("Unknown ability type " + type);
        AbilityConfiguration configuration = new AbilityConfiguration(key, ability, json);
        if (json.has("conditions")) {
            JsonObject conditions = json.getAsJsonObject("conditions");
            conditions(conditions.get("unlocking"), configuration, false);
            conditions(conditions.get("enabling"), configuration, true);
        }
        for (Condition condition : configuration.getEnablingConditions()) {
            if (condition.needsKey()) configuration.setCooldownType(condition.getCooldownType());
        }
        return configuration;
    }

    private static void conditions(JsonElement element, AbilityConfiguration configuration, boolean enabling) {
        if (element == null) return;
        JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        if (element.isJsonObject()) array.add(element);
        for (JsonElement entry : array) {
            JsonObject json = entry.getAsJsonObject();
            ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
            ConditionSerializer serializer = ConditionSerializer.REGISTRY.get(type);
            if (serializer == null) throw new IllegalArgumentException("Unknown condition type " + type);
            Condition condition = serializer.make(json);
            (enabling ? configuration.getEnablingConditions() : configuration.getUnlockingConditions()).add(condition);
        }
    }
}
