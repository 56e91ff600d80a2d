// Stand-in for Palladium (net.threetag.palladium.power.energybar.EnergyBar): only what is called.
package net.threetag.palladium.power.energybar;

import net.minecraft.nbt.CompoundTag;
import net.threetag.palladium.power.IPowerHolder;

public class EnergyBar {
    private final IPowerHolder holder;
    private final EnergyBarConfiguration configuration;
    private int value;
    private int max;
    private Integer overriddenMaxValue;
    private int ticks;

    public EnergyBar(IPowerHolder holder, EnergyBarConfiguration configuration) {
        this.holder = holder;
        this.configuration = configuration;
        this.max = configuration.getMaxValue();
    }

    public EnergyBarConfiguration getConfiguration() {
        return this.configuration;
    }

    public int get() {
        return this.value;
    }

    public EnergyBar set(int value) {
        this.value = Math.max(0, Math.min(value, this.getMax()));
        return this;
    }

    public EnergyBar add(int amount) {
        return this.set(this.value + amount);
    }

    public int getMax() {
        return this.overriddenMaxValue != null ? this.overriddenMaxValue : this.max;
    }

    public EnergyBar setMax(int max) {
        this.max = max;
        this.set(this.value);
        return this;
    }

    public EnergyBar setOverriddenMaxValue(Integer max) {
        this.overriddenMaxValue = max;
        this.set(this.value);
        return this;
    }

    public void tick() {
        int increase = this.configuration.getAutoIncrease();
        if (increase != 0 && ++this.ticks % this.configuration.getAutoIncreaseInterval() == 0) this.add(increase);
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Value", this.value);
        tag.m_128405_("MaxValue", this.max);
        if (this.overriddenMaxValue != null) tag.m_128405_("OverriddenMaxValue", this.overriddenMaxValue);
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        if (tag.m_128441_("MaxValue")) this.max = tag.m_128451_("MaxValue");
        this.overriddenMaxValue = tag.m_128441_("OverriddenMaxValue") ? tag.m_128451_("OverriddenMaxValue") : null;
        this.set(tag.m_128451_("Value"));
    }
}
