// Stand-in for Palladium (net.threetag.palladium.power.DefaultPowerHolder): only what is called.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.power.energybar.EnergyBarConfiguration;

public class DefaultPowerHolder implements IPowerHolder {
    private final LivingEntity entity;
    private final Power power;
    private IPowerValidator validator;
    private final Map<String, AbilityInstance> abilities = new LinkedHashMap<>();
    private final Map<String, EnergyBar> energyBars = new LinkedHashMap<>();

    public DefaultPowerHolder(LivingEntity entity, Power power, IPowerValidator validator) {
        this.entity = entity;
        this.power = power;
        this.validator = validator;
        for (AbilityConfiguration configuration : power.getAbilities())
            this.abilities.put(configuration.getId(), new AbilityInstance(configuration, this));
        for (EnergyBarConfiguration configuration : power.getEnergyBars())
            this.energyBars.put(configuration.getName(), new EnergyBar(this, configuration));
    }

    @Override
    public Power getPower() {
        return this.power;
    }

    @Override
    public LivingEntity getEntity() {
        return this.entity;
    }

    @Override
    public Map<String, AbilityInstance> getAbilities() {
        return this.abilities;
    }

    @Override
    public Map<String, EnergyBar> getEnergyBars() {
        return this.energyBars;
    }

    @Override
    public void tick() {
        for (EnergyBar bar : this.energyBars.values()) bar.tick();
        for (AbilityInstance ability : this.abilities.values()) ability.tick(this.entity, this);
    }

    @Override
    public void firstTick() {
    }

    @Override
    public void lastTick() {
        for (AbilityInstance ability : this.abilities.values()) {
            if (ability.isEnabled()) ability.getConfiguration().getAbility().lastTick(this.entity, ability, this, false);
        }
    }

    @Override
    public void switchValidator(IPowerValidator validator) {
        this.validator = validator;
    }

    @Override
    public CompoundTag toNBT(boolean toDisk) {
        CompoundTag tag = new CompoundTag();
        for (var entry : this.abilities.entrySet()) tag.m_128365_(entry.getKey(), entry.getValue().toNBT(toDisk));
        CompoundTag bars = new CompoundTag();
        for (var entry : this.energyBars.entrySet()) bars.m_128365_(entry.getKey(), entry.getValue().toNBT());
        tag.m_128365_("_EnergyBars", bars);
        return tag;
    }

    @Override
    public void fromNBT(CompoundTag tag) {
        for (var entry : this.abilities.entrySet()) {
            if (tag.m_128441_(entry.getKey())) entry.getValue().fromNBT(tag.m_128469_(entry.getKey()));
        }
        CompoundTag bars = tag.m_128469_("_EnergyBars");
        for (var entry : this.energyBars.entrySet()) {
            if (bars.m_128441_(entry.getKey())) entry.getValue().fromNBT(bars.m_128469_(entry.getKey()));
        }
    }

    @Override
    public boolean isInvalid() {
        return this.power.isInvalid() || !this.validator.stillValid(this.entity, this.power);
    }
}
