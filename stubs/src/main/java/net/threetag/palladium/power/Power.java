// Stand-in for Palladium (net.threetag.palladium.power.Power): only what is called.
package net.threetag.palladium.power;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.energybar.EnergyBarConfiguration;

public class Power {
    private final ResourceLocation id;
    private final Component name;
    private final List<AbilityConfiguration> abilities = new ArrayList<>();
    private final List<EnergyBarConfiguration> energyBars = new ArrayList<>();
    private Color primaryColor = new Color(210, 190, 60);
    private boolean invalid = false;

    public Power(ResourceLocation id, Component name) {
        this.id = id;
        this.name = name;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public Component getName() {
        return this.name;
    }

    public List<AbilityConfiguration> getAbilities() {
        return this.abilities;
    }

    public List<EnergyBarConfiguration> getEnergyBars() {
        return this.energyBars;
    }

    public Color getPrimaryColor() {
        return this.primaryColor;
    }

    public boolean isInvalid() {
        return this.invalid;
    }

    public void invalidate() {
        this.invalid = true;
    }

    /** Reads a power file in the format Palladium for 1.20.1 documents. */
    public static Power fromJSON(ResourceLocation id, JsonObject json) {
        Power power = new Power(id, component(json.get("name"), id.toString()));
        if (json.has("primary_color")) power.primaryColor = color(json.get("primary_color"), power.primaryColor);
        if (json.has("abilities")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("abilities").entrySet())
                power.abilities.add(PowerLoading.ability(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        if (json.has("energy_bars")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("energy_bars").entrySet()) {
                JsonObject bar = entry.getValue().getAsJsonObject();
                power.energyBars.add(new EnergyBarConfiguration(entry.getKey(),
                        bar.has("max") ? bar.get("max").getAsInt() : 0,
                        bar.has("auto_increase_per_tick") ? bar.get("auto_increase_per_tick").getAsInt() : 0,
                        bar.has("auto_increase_interval") ? bar.get("auto_increase_interval").getAsInt() : 1));
            }
        }
        return power;
    }

    /**
     * Only a plain string, or an object's "translate" or "text" key, is read here, so any styling
     * or extra parts are dropped; Palladium parses a power's name as a full JSON text component.
     */
    static Component component(JsonElement json, String fallback) {
        if (json == null) return Component.m_237113_(fallback);
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        if (json.isJsonObject() && json.getAsJsonObject().has("translate"))
            return Component.m_237115_(json.getAsJsonObject().get("translate").getAsString());
        if (json.isJsonObject() && json.getAsJsonObject().has("text"))
            return Component.m_237113_(json.getAsJsonObject().get("text").getAsString());
        return Component.m_237113_(fallback);
    }

    private static Color color(JsonElement json, Color fallback) {
        try {
            if (json.isJsonArray() && json.getAsJsonArray().size() >= 3) {
                var a = json.getAsJsonArray();
                return new Color(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
            }
            String s = json.getAsString();
            return new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    public String toString() {
        return "Power{" + this.id + "}";
    }
}
