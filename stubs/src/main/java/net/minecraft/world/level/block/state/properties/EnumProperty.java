// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.EnumProperty): only what is called.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Two values sharing a serialized name pass here; Minecraft's constructor throws.
     */
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    @Override public Collection<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.m_7912_(); }
    @Override public Optional<T> m_6215_(String value) {
        for (T t : values) if (t.m_7912_().equals(value)) return Optional.of(t);
        return Optional.empty();
    }
}
