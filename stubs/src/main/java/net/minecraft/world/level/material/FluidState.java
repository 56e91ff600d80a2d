// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.FluidState): only what is called.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, false);

    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }

    public boolean m_76170_() { return source; }
    public boolean m_76178_() { return type == Fluid.EMPTY; }
    /**
     * An empty state matches no tag here, while the game asks the fluid's registry holder.
     */
    public boolean m_205070_(TagKey<Fluid> tag) { return !m_76178_() && TagKey.contains(tag, type.id()); }
}
