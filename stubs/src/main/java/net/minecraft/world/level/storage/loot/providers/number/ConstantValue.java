// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.providers.number.ConstantValue): only what is called.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public final class ConstantValue implements NumberProvider {
    final float f_165690_;

    ConstantValue(float value) { this.f_165690_ = value; }

    public static ConstantValue m_165692_(float value) { return new ConstantValue(value); }

    @Override public float m_142688_(LootContext context) { return f_165690_; }
}
