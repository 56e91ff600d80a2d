// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ambient.Bat): only what is called.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    private boolean resting;

    /**
     * Starts not resting, unlike the game, whose constructor makes a server-side bat rest.
     */
    public Bat(EntityType<? extends Bat> type, Level level) { super(type, level); }

    public void m_27456_(boolean resting) { this.resting = resting; }
}
