// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.Rabbit): only what is called.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    private Variant variant = Variant.BROWN;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) { super(type, level); }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_29717_() {
        return net.minecraft.world.entity.Mob.m_21552_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 3.0)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.3F);
    }

    /**
     * EVIL gets no armor, attack goals or name here, unlike the game.
     */
    public void m_28464_(Variant variant) { this.variant = variant; }

    public enum Variant { BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL }
}
