/*
 * Models a spore projectile launched from a player's eyes that advances by its motion once per
 * tick. On the server it removes itself when its owner is gone or not ready, when it has lived too
 * long or when it has passed its range. Otherwise it clips the step against blocks and recruits
 * the first living entity hit before that stop point. Clients only draw dust, and a spore loaded
 * from saved data is discarded.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/** Short-lived spore projectile that recruits the first living entity it hits; it is never saved. */
public final class StarroSpore extends Entity {
    UUID owner; Vec3 start = Vec3.f_82478_; double range;
    public StarroSpore(EntityType<? extends StarroSpore> type, Level level) { super(type, level); m_20242_(true); }
    /**
     * The spore spawns 0.35 ahead of the eyes along the look vector and moves 0.9 times that
     * vector each tick. It returns false if the entity can't be created, and otherwise returns the
     * level's add result.
     */
    public static boolean fire(ServerPlayer player, double range) {
        StarroSpore spore = StarroContent.SPORE.get().m_20615_(player.m_9236_()); if (spore == null) return false;
        spore.owner = player.m_20148_(); spore.range = range;
        spore.start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.35));
        spore.m_146884_(spore.start); spore.m_20256_(player.m_20154_().m_82490_(0.9));
        return player.m_284548_().m_7967_(spore);
    }
    @Override public void m_8119_() {
        super.m_8119_(); Vec3 next = m_20182_().m_82549_(m_20184_());
        if (!m_9236_().f_46443_) {
            Player ownerPlayer = owner == null ? null : m_9236_().m_46003_(owner);
            // Range is compared squared: with range 20, the spore is removed once the measure from
            // start to the next position exceeds 400.
            if (!(ownerPlayer instanceof ServerPlayer sp) || !StarroService.ready(sp) || f_19797_ > 45 || start.m_82557_(next) > range * range) { m_146870_(); return; }
            // Clip this step against blocks before checking entity hits.
            BlockHitResult block = m_9236_().m_45547_(new ClipContext(m_20182_(), next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Ending the entity search at the block hit keeps targets behind a wall from being
            // recruited.
            Vec3 stop = block.m_6662_() == HitResult.Type.MISS ? next : block.m_82450_();
            EntityHitResult hit = ProjectileUtil.m_37304_(m_9236_(), this, m_20182_(), stop,
                    m_20191_().m_82369_(m_20184_()).m_82400_(0.4),
                    e -> e != ownerPlayer && e instanceof LivingEntity && e.m_6084_());
            if (hit != null && hit.m_82443_() instanceof LivingEntity living) {
                StarroService.recruit(sp, living); m_146870_(); return;
            }
            // This runs after the entity check, so a target hit in the same step as a wall is
            // still recruited.
            if (block.m_6662_() != HitResult.Type.MISS) { m_146870_(); return; }
        }
        // Dust is spawned only on even ticks.
        if (m_9236_().f_46443_ && f_19797_ % 2 == 0) m_9236_().m_7106_(
                new DustParticleOptions(new Vector3f(0.38f, 0.48f, 0.85f), 0.65f), m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        m_146884_(next);
    }
    @Override protected void m_8097_() {}
    /**
     * Discarding on load means a spore read from saved data never stays in the world.
     */
    @Override protected void m_7378_(CompoundTag tag) { m_146870_(); }
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public boolean m_142391_() { return false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
