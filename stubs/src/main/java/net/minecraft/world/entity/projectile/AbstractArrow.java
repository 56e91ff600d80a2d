// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.projectile.AbstractArrow): only what is called.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    protected boolean inGround;        // f_36703_; the mixin accessor reads it by this name
    protected int f_36704_;            // inGroundTime
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public int f_36706_;               // shakeTime
    private double baseDamage = 2.0;
    private int knockback;
    private int life;
    private boolean critArrow;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) f_36705_ = Pickup.ALLOWED;
    }

    @Override protected void m_8097_() { }

    public void m_36781_(double damage) { this.baseDamage = damage; }
    public double m_36789_() { return baseDamage; }
    public void m_36762_(boolean crit) { this.critArrow = crit; }
    public void m_36767_(byte pierceLevel) { this.pierceLevel = pierceLevel; }

    @Override public void m_8119_() {
        super.m_8119_();
        // An arrow stays stuck here even if its block is removed, and water slows it no more than
        // air, unlike the game.
        if (inGround) {
            f_36704_++;
            if (!m_9236_().f_46443_ && ++life >= 1200) m_146870_();
            return;
        }
        f_36704_ = 0;
        hitUnlessCancelled(ProjectileUtil.m_278158_(this, this::m_5603_));
        if (m_213877_() || inGround) return;
        Vec3 motion = m_20184_();
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_20256_(motion.m_82490_(0.99));
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.05, 0));
    }

    @Override protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        double speed = m_20184_().m_82553_();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, 2.147483647E9)));
        if (critArrow) damage += (int) (Math.random() * (damage / 2 + 2));
        Entity owner = m_19749_();
        DamageSource source = new DamageSource(DamageSources.holder(DamageTypes.f_268739_), this, owner == null ? this : owner);
        // The pierce level never lets an arrow pass through targets here, and a burning arrow sets
        // no target alight, unlike the game.
        if (target.m_6469_(source, damage)) {
            if (target instanceof LivingEntity living && knockback > 0) {
                Vec3 push = m_20184_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(knockback * 0.6);
                if (push.m_82556_() > 0.0) living.m_5997_(push.f_82479_, 0.1, push.f_82481_);
            }
            m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(-0.1));
        }
    }

    @Override protected void m_8060_(BlockHitResult result) {
        Vec3 at = result.m_82450_();
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
        inGround = true;
        f_36706_ = 7;
        critArrow = false;
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128376_("life", (short) life);
        tag.m_128379_("inGround", inGround);
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("crit", critArrow);
        tag.m_128344_("pickup", (byte) f_36705_.ordinal());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        life = tag.m_128448_("life");
        inGround = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) baseDamage = tag.m_128459_("damage");
        critArrow = tag.m_128471_("crit");
        f_36705_ = Pickup.values()[Math.max(0, Math.min(2, tag.m_128445_("pickup")))];
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
