// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.AttributeMap): only what sbs calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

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
}
