// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.AttributeInstance): only what is called.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanentModifiers = new HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() { return baseValue; }
    public void m_22100_(double value) { this.baseValue = value; }

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    private void addModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void m_22118_(AttributeModifier modifier) { addModifier(modifier); }
    public void m_22125_(AttributeModifier modifier) { addModifier(modifier); permanentModifiers.add(modifier); }

    public void m_22130_(AttributeModifier modifier) {
        modifiers.remove(modifier.m_22209_());
        permanentModifiers.remove(modifier);
    }

    public void m_22120_(UUID id) {
        AttributeModifier modifier = modifiers.get(id);
        if (modifier != null) m_22130_(modifier);
    }

    public Collection<AttributeModifier> permanentModifiers() { return permanentModifiers; }

    /**
     * Recomputed on every call with no cache; vanilla caches the result and, on any change to
     * modifiers or base value, marks the instance dirty so its map can sync it.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0 + m.m_22218_();
        return attribute.m_6740_(value);
    }
}
