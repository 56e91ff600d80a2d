// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.goal.FloatGoal): only what is called.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
    }

    @Override public boolean m_8036_() { return mob.m_20069_(); }
    /**
     * Vanilla jumps on a random 80% of ticks.
     */
    @Override public void m_8037_() { mob.m_6862_(true); }
    @Override public void m_8041_() { mob.m_6862_(false); }
}
