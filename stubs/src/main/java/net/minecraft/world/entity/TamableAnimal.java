// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.TamableAnimal): only what is called.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean m_21824_() { return tame; }
    @Override public UUID m_21805_() { return owner; }
    public boolean m_21830_(LivingEntity entity) { return entity == m_269323_(); }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Only a UUID owner is read; vanilla also converts an owner saved as a player name.
        if (tag.m_128403_("Owner")) { owner = tag.m_128342_("Owner"); tame = true; }
        orderedToSit = tag.m_128471_("Sitting");
    }
}
