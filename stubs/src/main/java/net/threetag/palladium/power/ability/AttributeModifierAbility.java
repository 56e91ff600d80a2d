// Stand-in for Palladium (net.threetag.palladium.power.ability.AttributeModifierAbility): puts its attribute modifier on
// the entity while the ability is enabled, and takes it off when it is not (or when the power goes).
package net.threetag.palladium.power.ability;

import java.util.UUID;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.PalladiumProperty;

public class AttributeModifierAbility extends Ability {
    public static final PalladiumProperty<Attribute> ATTRIBUTE = new PalladiumProperty<>("attribute") {
        @Override public Attribute fromJSON(JsonElement json) { return ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(json.getAsString())); }
    };
    public static final PalladiumProperty<Double> AMOUNT = new PalladiumProperty<>("amount") {
        @Override public Double fromJSON(JsonElement json) { return json.getAsDouble(); }
    };
    public static final PalladiumProperty<Integer> OPERATION = new PalladiumProperty<>("operation") {
        @Override public Integer fromJSON(JsonElement json) { return json.getAsInt(); }
    };
    public static final PalladiumProperty<UUID> UUID_PROPERTY = new PalladiumProperty<>("uuid") {
        @Override public UUID fromJSON(JsonElement json) { return UUID.fromString(json.getAsString()); }
    };

    public AttributeModifierAbility() {
        this.withProperty(ATTRIBUTE, null).withProperty(AMOUNT, 0.0D).withProperty(OPERATION, 0).withProperty(UUID_PROPERTY, null);
    }

    /** The server adds the modifier (again, if its amount or operation changed) each tick the ability is enabled. */
    @Override
    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        if (!enabled) {
            this.lastTick(entity, entry, holder, false);
            return;
        }
        AttributeInstance instance = instance(entity, entry);
        if (instance == null) return;
        UUID id = entry.getConfiguration().get(UUID_PROPERTY);
        double amount = entry.getConfiguration().get(AMOUNT);
        var operation = AttributeModifier.Operation.values()[entry.getConfiguration().get(OPERATION)];
        AttributeModifier modifier = instance.m_22111_(id);
        if (modifier != null && modifier.m_22218_() == amount && modifier.m_22217_() == operation) return;
        instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, entry.getConfiguration().getDisplayName().getString(), amount, operation));
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
        AttributeInstance instance = instance(entity, entry);
        if (instance != null) instance.m_22120_(entry.getConfiguration().get(UUID_PROPERTY));
    }

    private static AttributeInstance instance(LivingEntity entity, AbilityInstance entry) {
        Attribute attribute = entry.getConfiguration().get(ATTRIBUTE);
        if (entity.m_9236_().f_46443_ || attribute == null || entry.getConfiguration().get(UUID_PROPERTY) == null) return null;
        return entity.m_21051_(attribute);
    }
}
