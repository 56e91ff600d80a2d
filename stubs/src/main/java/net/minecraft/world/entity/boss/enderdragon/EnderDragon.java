// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.boss.enderdragon.EnderDragon): only what is called.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final double[][] f_31092_ = new double[64][3];   // positions
    public int f_31093_ = -1;                               // posPointer
    private final EnderDragonPart[] subEntities;
    public final EnderDragonPart f_31080_;                   // head

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        this.subEntities = new EnderDragonPart[]{f_31080_, new EnderDragonPart(this, "neck", 3.0F, 3.0F), new EnderDragonPart(this, "body", 5.0F, 3.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
                new EnderDragonPart(this, "wing", 4.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F)};
        m_20242_(true);
    }

    public EnderDragonPart[] m_31156_() { return subEntities; }

    /**
     * Only fills the ring and moves all parts to one shared point; the game also runs flight
     * phases and gives each part its own offset.
     */
    @Override public void m_8107_() {
        if (f_31093_ < 0) for (double[] p : f_31092_) { p[0] = m_146908_(); p[1] = m_20186_(); }
        if (++f_31093_ == f_31092_.length) f_31093_ = 0;
        f_31092_[f_31093_][0] = m_146908_();
        f_31092_[f_31093_][1] = m_20186_();
        super.m_8107_();
        for (EnderDragonPart part : subEntities) part.m_146884_(m_20182_());
    }
}
