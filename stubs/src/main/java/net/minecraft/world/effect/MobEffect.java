// Stand-in for Minecraft 1.20.1 (net.minecraft.world.effect.MobEffect): only what is called.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private final String name;

    protected MobEffect(MobEffectCategory category, int color) { this(category, color, null); }

    MobEffect(MobEffectCategory category, int color, String name) {
        this.category = category;
        this.color = color;
        this.name = name;
        // A vanilla effect (made with its id by MobEffects) joins the built-in registry under minecraft:<id>.
        if (name != null) net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.f_256974_, new net.minecraft.resources.ResourceLocation("minecraft", name), this);
    }

    public void m_6742_(LivingEntity entity, int amplifier) { }
    public boolean m_6584_(int duration, int amplifier) { return false; }

    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    /**
     * The key comes from the name passed at construction, so an effect made with the protected
     * constructor gets "effect.unregistered" even once registered, where the game looks up its
     * registry key.
     */
    public String m_19481_() { return name == null ? "effect.unregistered" : "effect.minecraft." + name; }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }

    public void m_6385_(LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance != null) instance.m_22120_(e.getValue().m_22209_());
        }
    }

    public void m_6386_(LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance != null) {
                AttributeModifier m = e.getValue();
                instance.m_22120_(m.m_22209_());
                instance.m_22125_(new AttributeModifier(m.m_22209_(), m_19481_() + " " + amplifier, m.m_22218_() * (amplifier + 1), m.m_22217_()));
            }
        }
    }

    @Override public String toString() { return name == null ? super.toString() : "minecraft:" + name; }
}
