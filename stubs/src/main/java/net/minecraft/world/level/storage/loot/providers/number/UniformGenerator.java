// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.providers.number.UniformGenerator): a number
// drawn evenly between min and max (the "minecraft:uniform" of loot-table JSON), for the loot tables the data holds.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public class UniformGenerator implements NumberProvider {
    final float f_165774_;
    final float f_165775_;

    UniformGenerator(float min, float max) { this.f_165774_ = min; this.f_165775_ = max; }

    public static UniformGenerator m_165780_(float min, float max) { return new UniformGenerator(min, max); }

    @Override public float m_142688_(LootContext context) { return f_165774_ + context.m_230907_().m_188501_() * (f_165775_ - f_165774_); }

    /** An int from min to max, both included. */
    @Override public int m_142683_(LootContext context) {
        int min = Math.round(f_165774_), max = Math.round(f_165775_);
        return min >= max ? min : min + context.m_230907_().m_188503_(max - min + 1);
    }
}
