// Stand-in for Palladium (net.threetag.palladium.power.PowerHandler): only what is called.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.provider.PowerProvider;

public class PowerHandler implements IPowerHandler {
    private final Map<ResourceLocation, IPowerHolder> powers = new LinkedHashMap<>();
    private final LivingEntity entity;
    /** Saved holder data waiting for its power to be granted again. */
    private CompoundTag powerData = new CompoundTag();

    public PowerHandler(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Map<ResourceLocation, IPowerHolder> getPowerHolders() {
        return this.powers;
    }

    /** Holders tick on both sides; only the server drops invalid holders and asks the providers for powers. */
    @Override
    public void tick() {
        if (this.entity.m_9236_().f_46443_) {
            for (IPowerHolder holder : new ArrayList<>(this.powers.values())) holder.tick();
            return;
        }
        List<IPowerHolder> toRemove = new ArrayList<>();
        for (IPowerHolder holder : new ArrayList<>(this.powers.values())) {
            if (holder.isInvalid()) toRemove.add(holder);
            else holder.tick();
        }
        PowerCollector collector = new PowerCollector(this.entity, this, toRemove);
        for (PowerProvider provider : PowerProvider.all()) provider.providePowers(this.entity, this, collector);
        for (IPowerHolder holder : toRemove) {
            if (this.powers.get(holder.getPower().getId()) == holder) this.removePowerHolder(holder.getPower().getId());
        }
    }

    @Override
    public void setPowerHolder(Power power, IPowerHolder holder) {
        IPowerHolder previous = this.powers.put(power.getId(), holder);
        if (previous != null && previous != holder) previous.lastTick();
        holder.firstTick();
    }

    @Override
    public void removePowerHolder(Power power) {
        this.removePowerHolder(power.getId());
    }

    @Override
    public void removePowerHolder(ResourceLocation power) {
        IPowerHolder holder = this.powers.remove(power);
        if (holder != null) {
            this.powerData.m_128365_(power.toString(), holder.toNBT(true));
            holder.lastTick();
        }
    }

    @Override
    public IPowerHolder getPowerHolder(Power power) {
        return this.powers.get(power.getId());
    }

    /** Takes the saved data for a power being granted again, if any. */
    CompoundTag takePowerData(ResourceLocation power) {
        String key = power.toString();
        if (!this.powerData.m_128441_(key)) return null;
        CompoundTag tag = this.powerData.m_128469_(key);
        this.powerData.m_128473_(key);
        return tag;
    }

    @Override
    public CompoundTag toNBT() {
        CompoundTag tag = this.powerData.m_6426_();
        for (var entry : this.powers.entrySet()) tag.m_128365_(entry.getKey().toString(), entry.getValue().toNBT(true));
        return tag;
    }

    @Override
    public void fromNBT(CompoundTag tag) {
        this.powerData = new CompoundTag();
        for (String key : tag.m_128431_()) {
            IPowerHolder holder = this.powers.get(new ResourceLocation(key));
            if (holder != null) holder.fromNBT(tag.m_128469_(key));
            else this.powerData.m_128365_(key, tag.m_128469_(key).m_6426_());
        }
    }
}
