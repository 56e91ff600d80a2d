// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.projectile.Projectile): only what is called.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity implements net.minecraft.world.entity.TraceableEntity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void m_5602_(Entity owner) {
        if (owner != null) { ownerUUID = owner.m_20148_(); cachedOwner = owner; }
        else { ownerUUID = null; cachedOwner = null; }
    }

    @Override public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel server) {
            cachedOwner = server.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        if (inaccuracy > 0) {
            java.util.Random r = new java.util.Random();
            dir = dir.m_82520_(r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy);
        }
        Vec3 motion = dir.m_82490_(velocity);
        m_20256_(motion);
        double h = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) (Math.atan2(motion.f_82479_, motion.f_82481_) * (180F / Math.PI)));
        m_146926_((float) (Math.atan2(motion.f_82480_, h) * (180F / Math.PI)));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    public void m_37251_(Entity shooter, float pitch, float yaw, float roll, float velocity, float inaccuracy) {
        float x = -(float) Math.sin(yaw * (Math.PI / 180F)) * (float) Math.cos(pitch * (Math.PI / 180F));
        float y = -(float) Math.sin((pitch + roll) * (Math.PI / 180F));
        float z = (float) Math.cos(yaw * (Math.PI / 180F)) * (float) Math.cos(pitch * (Math.PI / 180F));
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0 : shooterMotion.f_82480_, shooterMotion.f_82481_));
    }

    /** Runs the hit unless a ProjectileImpactEvent listener cancels it. */
    protected void hitUnlessCancelled(HitResult hit) {
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) return;
        if (MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) return;
        m_6532_(hit);
    }

    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) result);
        else if (result.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) result);
    }

    protected void m_5790_(EntityHitResult result) { }
    protected void m_8060_(BlockHitResult result) { }

    protected boolean m_5603_(Entity target) {
        if (!target.m_6084_() || target.m_5833_() || !target.m_6087_()) return false;
        Entity owner = m_19749_();
        // The owner becomes hittable after two ticks here; the game instead waits until the
        // projectile has left the owner's box and otherwise only spares entities riding with the
        // owner.
        return owner == null || target != owner || f_19797_ > 2;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) { ownerUUID = tag.m_128342_("Owner"); cachedOwner = null; }
    }

    /**
     * Gives no spawn packet, unlike the game, which sends one carrying the owner's id.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return null; }
}
