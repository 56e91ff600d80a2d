/*
 * A projectile fired by a ServerPlayer: on each tick it steps along its velocity, stops at the
 * first block in its path, and damages the nearest eligible living entity whose padded box the
 * step crosses before that block. launch sets the owner, damage, position, velocity and rotation,
 * and the per-tick hit logic runs only on the branch where f_46443_ is false. Damage is saved and
 * loaded under the "damage" key.
 */
package net.milator;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RavenSoulEntity extends Projectile {
    /**
     * Default damage, used until launch or a loaded "damage" tag replaces it.
     */
    float damage = 14.0F;

    public RavenSoulEntity(EntityType<? extends RavenSoulEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override protected void m_8097_() {}

    public void launch(ServerPlayer owner, float soulDamage) {
        m_5602_(owner);
        damage = soulDamage;
        m_146884_(owner.m_146892_());
        // The owner's direction goes through m_82541_ and is scaled by 1.05, which fixes how far
        // each tick's step reaches.
        m_20256_(owner.m_20154_().m_82541_().m_82490_(1.05));
        m_146922_(owner.m_146908_()); m_146926_(owner.m_146909_());
        // f_19859_ and f_19860_ receive the rotation just applied, so both pairs start out equal.
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }

    @Override public void m_141965_(ClientboundAddEntityPacket p) {
        super.m_141965_(p);
        // After the superclass handles the packet, its three values are reapplied and the
        // f_19859_/f_19860_ pair is synced the same way launch does it.
        m_20334_(p.m_131503_(), p.m_131504_(), p.m_131505_());
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // On this side the entity only moves by its velocity and returns, skipping all hit logic.
        if (m_9236_().f_46443_){m_146884_(m_20182_().m_82549_(m_20184_())); return;}
        // The projectile is removed once the owner is not a ServerPlayer, RavenService.ready
        // rejects the owner, or f_19797_ exceeds 45, which caps its lifetime.
        if (!(m_19749_() instanceof ServerPlayer owner) || !RavenService.ready(owner) || f_19797_ > 45) {
            m_146870_(); return;
        }

        Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 limit = block.m_82450_();
        LivingEntity target = null;
        // Squared distance to the block point plus a small margin, so only entities hit at or
        // before the block win. A block 4 away gives 16.001.
        double best = start.m_82557_(limit) + .001;
        // nearest eligible entity whose slightly enlarged box the step passes through, before any block
        for (LivingEntity ent : m_9236_().m_6443_(LivingEntity.class, new AABB(start, limit).m_82400_(.65), e -> RavenService.eligible(owner, e))) {
            // Target boxes are padded by 0.30, on top of the 0.65 widening of the search box.
            AABB grown = ent.m_20191_().m_82400_(.30);
            // A step that starts inside the padded box counts as a hit at distance zero. Otherwise
            // the entry point on the segment is used.
            Optional<Vec3> hit = grown.m_82390_(start) ? Optional.of(start) : grown.m_82371_(start, limit);
            if (hit.isPresent() && start.m_82557_(hit.get()) < best) {target = ent; best = start.m_82557_(hit.get());}
        }
        if (target != null) {
            // The owner is passed as both arguments of the damage source, so the hit is tied to
            // the player.
            target.m_6469_(owner.m_269291_().m_269104_(owner, owner), damage);
            RavenService.fx(owner, "soul_hit", target.m_20191_().m_82399_(), target.m_20182_(), 25);
            m_146870_(); return;
        }
        // With no entity hit, the projectile moves to the block point, which is the step end when
        // nothing was clipped.
        m_146884_(limit);
        // Only an actual block hit shows the effect and removes the projectile; a miss keeps it
        // flying.
        if (block.m_6662_() != HitResult.Type.MISS) {RavenService.fx(owner, "soul_hit", limit, limit, 20); m_146870_();}
    }

    @Override public boolean m_142391_() {return false;}
    @Override protected void m_7380_(CompoundTag tag) {super.m_7380_(tag); tag.m_128350_("damage", damage);}
    @Override protected void m_7378_(CompoundTag tag) {super.m_7378_(tag); damage = tag.m_128457_("damage");}
}
