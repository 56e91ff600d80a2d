/*
 * A thrown antidote vial cures whatever living entity it hits directly, then cures nearby
 * biological entities that have line of sight to the impact point. The server side handles all
 * effects and removes the vial on impact, after 200 ticks, or below the world's minimum height.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public final class AntidoteVial extends ThrowableItemProjectile {
    public AntidoteVial(EntityType<? extends AntidoteVial> type, Level level) { super((EntityType) type, level); }
    protected Item m_7881_() { return PathogenContent.ANTIDOTE.get(); }
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        Vec3 end = result.m_82450_();
        // A block hit moves the splash point 0.1 out along the hit face's normal, so the splash is
        // not inside the block.
        if (result instanceof BlockHitResult block) end = end.m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.1));
        if (result instanceof EntityHitResult entity && entity.m_82443_() instanceof LivingEntity living) PathogenService.cure(living, 600, true);
        splash(end); m_146870_();
    }
    void splash(Vec3 end) {
        // The search box reaches 2 blocks from the impact in each direction and takes at most 32
        // entities. Only those whose centre lies within 2 blocks (squared distance 4) and that
        // PathogenService.sight accepts are cured, which can cure a direct target a second time.
        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, new AABB(end, end).m_82400_(2), PathogenService::biological).stream().limit(32).toList()) {
            if (target.m_20191_().m_82399_().m_82557_(end) <= 4 && PathogenService.sight((ServerLevel) m_9236_(), end, target.m_20191_().m_82399_())) PathogenService.cure(target, 600, true);
        }
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new DustParticleOptions(new Vector3f(0.5f,1,0.85f),0.9f),end.f_82479_,end.f_82480_,end.f_82481_,25,0.65,0.3,0.65,0.04);
            level.m_5594_(null,BlockPos.m_274446_(end),SoundEvents.f_12436_,SoundSource.PLAYERS,0.7f,1.25f);
        }
    }
    @Override public void m_8119_() { super.m_8119_(); if (!m_9236_().f_46443_ && (f_19797_>200 || m_20186_()<m_9236_().m_141937_())) m_146870_(); }
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
