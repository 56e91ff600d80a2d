// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.AttributeSupplier): only what is called.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> defaults;

    AttributeSupplier(Map<Attribute, Double> defaults) { this.defaults = Map.copyOf(defaults); }

    public AttributeInstance m_22250_(Attribute attribute) {
        Double base = defaults.get(attribute);
        if (base == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(base);
        return instance;
    }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> builder = new LinkedHashMap<>();

        public Builder() { }

        public Builder m_22266_(Attribute attribute) { builder.put(attribute, attribute.m_22082_()); return this; }
        public Builder m_22268_(Attribute attribute, double value) { builder.put(attribute, value); return this; }
        /**
         * Vanilla freezes the builder here, so later additions throw; this one keeps accepting
         * them.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(builder); }
    }
}
