// Stand-in for Palladium (net.threetag.palladium.power.IPowerHolder): only what is called.
package net.threetag.palladium.power;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

public interface IPowerHolder {
    Power getPower();

    LivingEntity getEntity();

    Map<String, AbilityInstance> getAbilities();

    Map<String, EnergyBar> getEnergyBars();

    void tick();

    void firstTick();

    void lastTick();

    void switchValidator(IPowerValidator validator);

    CompoundTag toNBT(boolean toDisk);

    void fromNBT(CompoundTag tag);

    boolean isInvalid();
}
