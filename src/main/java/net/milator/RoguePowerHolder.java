/*
 * Wraps a power borrowed from another entity's holder in a weakened form. The constructor records
 * the source's unlocked abilities and a cap for each energy bar. fromNBT and every tick clamp bar
 * values to those caps, and the holder turns invalid once RogueService.borrows refuses the power.
 */
package net.milator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.IPowerValidator;

public final class RoguePowerHolder extends DefaultPowerHolder {
    final RogueService.Echo echo; final Set<String> unlocked=new HashSet<>(); final Map<String,Integer> caps=new HashMap<>(); final CompoundTag original;
    /**
     * Caps are 60 percent of each source bar's maximum, rounded up and at least 1, so a maximum of
     * 25 gives a cap of 15.
     */
    RoguePowerHolder(RogueService.Echo e, IPowerHolder p, CompoundTag saved){super(e.owner,p.getPower(),(ent,pow)->RogueService.borrows(ent,pow.getId())); echo=e; original=saved.m_6426_(); p.getAbilities().forEach((k,a)->{if(a.isUnlocked())unlocked.add(k);}); p.getEnergyBars().forEach((k,b)->caps.put(k,Math.max(1,(int)Math.ceil(b.getMax()*.6))));}
    @Override public void fromNBT(CompoundTag t){var bars=t.m_128469_("_EnergyBars"); getEnergyBars().forEach((k,b)->{if(bars.m_128441_(k))b.setMax(bars.m_128469_(k).m_128451_("MaxValue"));}); super.fromNBT(t); cap(); }
    public void switchValidator(IPowerValidator v){}
    public boolean isInvalid(){return getPower().isInvalid()||!RogueService.borrows(getEntity(),getPower().getId());}
    @Override public CompoundTag toNBT(boolean limited){return limited?original.m_6426_():super.toNBT(false);}
    public boolean unlocked(String id){return unlocked.contains(id)&&RogueService.safeMove(getPower().getId(),id);}
    /**
     * Bars without a recorded cap are held to 60; Ascendant bars and Aerokenesis mastery are left
     * unclamped.
     */
    void cap(){if(!getPower().getId().equals(AscendantService.POWER))for(var b:getEnergyBars().entrySet()) { if (getPower().getId().equals(AerokenesisService.POWER) && b.getKey().equals("mastery")) { continue; } b.getValue().set(Math.min(b.getValue().get(),caps.getOrDefault(b.getKey(),60)));} }
    @Override public void tick(){super.tick(); cap();}
}
