// Stand-in for Palladium (net.threetag.palladium.power.IPowerHandler): only what is called.
package net.threetag.palladium.power;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface IPowerHandler {
    Map<ResourceLocation, IPowerHolder> getPowerHolders();

    void tick();

    void setPowerHolder(Power power, IPowerHolder holder);

    void removePowerHolder(Power power);

    void removePowerHolder(ResourceLocation power);

    IPowerHolder getPowerHolder(Power power);

    CompoundTag toNBT();

    void fromNBT(CompoundTag tag);
}
