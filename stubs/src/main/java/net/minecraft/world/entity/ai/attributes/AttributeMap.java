// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.AttributeMap): only what is called.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.Multimap;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance m_22146_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, supplier::m_22250_);
    }


    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    /** removeAttributeModifiers: takes these modifiers off (an item leaving its slot). */
    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) instance.m_22130_(modifier);
        });
    }

    /** addTransientAttributeModifiers: puts these modifiers on, each in place of one with its id (an item entering its slot). */
    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = m_22146_(attribute);
            if (instance != null) { instance.m_22130_(modifier); instance.m_22118_(modifier); }
        });
    }
}
