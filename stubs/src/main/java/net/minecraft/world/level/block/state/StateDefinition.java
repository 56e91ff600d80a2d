// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.StateDefinition): only what is called.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** Holds an owner's properties and one canonical state per combination of values (states are made on demand). */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final S defaultState;

    protected StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner; this.properties = Collections.unmodifiableMap(properties); this.factory = factory;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, (Comparable<?>) p.m_6908_().iterator().next());
        this.defaultState = state(values);
    }

    synchronized S state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        S s = states.get(key);
        if (s == null) {
            s = factory.apply(owner, key);
            s.definition = this;
            states.put(key, s);
        }
        return s;
    }

    /** Every combination of property values, in property order. */
    public List<S> m_61056_() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos)
                for (Object v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, (Comparable<?>) v);
                    next.add(m);
                }
            combos = next;
        }
        List<S> out = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) out.add(state(c));
        return Collections.unmodifiableList(out);
    }

    public S m_61090_() { return defaultState; }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public StateDefinition.Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                // Only repeated names are rejected; Minecraft's builder also throws for a property
                // or value name outside lowercase letters, digits and underscores, or a property
                // with fewer than two values.
                if (properties.containsKey(p.m_61708_())) throw new IllegalArgumentException(owner + " has duplicate property: " + p.m_61708_());
                properties.put(p.m_61708_(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
