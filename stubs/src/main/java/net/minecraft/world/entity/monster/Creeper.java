// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Creeper): only what sbs calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    /** createAttributes: the game's defaults for this mob. */
    public static AttributeSupplier.Builder m_32318_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25);
    }

    public void m_32283_(int dir) { this.swellDir = dir; }
}
