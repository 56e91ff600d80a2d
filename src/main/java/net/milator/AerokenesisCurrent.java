/*
 * Runs a short-lived, gravity-free air shot that the server moves and collides each tick while the
 * client only smooths and draws it. Kind 0 stops at its first creature, kind 1 sweeps through
 * several, and kind 2 bursts into an area blast on contact. The hit set keeps one current from
 * striking the same target twice.
 */
package net.milator;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Bounded server-authored air impulse. */
public final class AerokenesisCurrent extends Projectile {
  static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(AerokenesisCurrent.class, EntityDataSerializers.f_135028_);
  static final EntityDataAccessor<Float> POWER = SynchedEntityData.m_135353_(AerokenesisCurrent.class, EntityDataSerializers.f_135029_);
  final Set<UUID> hit = new HashSet<>();

  public AerokenesisCurrent(EntityType<? extends AerokenesisCurrent> type, Level level) {
    super(type, level); m_20242_(true);
  }

  public int kind() { return f_19804_.m_135370_(KIND); }
  public float power() { return f_19804_.m_135370_(POWER); }

  public void configure(ServerPlayer owner, int kind, float power, Vec3 origin, Vec3 velocity) {
    m_5602_(owner); f_19804_.m_135381_(KIND, kind); f_19804_.m_135381_(POWER, power);
    m_146884_(origin); m_20256_(velocity); m_146922_(owner.m_146908_()); m_146926_(owner.m_146909_());
  }

  @Override protected void m_8097_() { f_19804_.m_135372_(KIND, 0); f_19804_.m_135372_(POWER, 1f); }
  @Override public boolean m_142391_() { return false; }

  Vec3 lerp; int lerpTicks;
  public final ArrayDeque<Vec3> trail = new ArrayDeque<>();
  /**
   * Stores the server's position update as a target reached over 1 to 3 ticks instead of snapping
   * to it.
   */
  @Override public void m_6453_(double x,double y,double z,float yaw,float pitch,int ticks,boolean teleport) {
    lerp = new Vec3(x,y,z); lerpTicks = Math.min(3, Math.max(1, ticks)); m_146922_(yaw); m_146926_(pitch);
  }

  double travelled;
  @Override public void m_8119_() {
    super.m_8119_();
    if (m_9236_().f_46443_) {
      // Interpolate between authoritative packets and keep a client-side visible tail.
      if (lerpTicks > 0) { m_146884_(m_20182_().m_165921_(lerp, 1d / lerpTicks)); lerpTicks--; }
      else m_146884_(m_20182_().m_82549_(m_20184_()));
      // A jump of more than 8 blocks (squared 64) clears the trail so no streak spans the gap;
      // only the latest 10 positions are kept.
      if (!trail.isEmpty() && trail.peekLast().m_82557_(m_20182_()) > 64) trail.clear();
      trail.addLast(m_20182_()); while (trail.size() > 10) trail.removeFirst();
      return;
    }
    // Expires when the owner is gone or not ready, after 48 ticks, or once total distance passes
    // the owner's reach.
    if (!(m_19749_() instanceof ServerPlayer owner) || !AerokenesisService.ready(owner) || f_19797_ > 48 || travelled > AerokenesisService.reach(owner)) { m_146870_(); return; }
    Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
    // Stops before stepping into an unloaded chunk or outside the world border.
    if (!m_9236_().m_46805_(BlockPos.m_274446_(end)) || !m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(end))) { m_146870_(); return; }
    BlockHitResult block = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    Vec3 stop = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : end;
    // Widens the collision tube per kind: 1.35 for sweep, .55 for burst, .35 for gust.
    double inflate = kind() == 1 ? 1.35 : kind() == 2 ? .55 : .35;
    // Candidates must be new to this current, valid targets, touched by the widened segment and in
    // clear view; the nearest 8 to the segment start are handled.
    for (LivingEntity entity : m_9236_().m_6443_(LivingEntity.class, new AABB(start, stop).m_82400_(inflate),
      e -> !hit.contains(e.m_20148_()) && ShowtimePower.target(owner, e) && e.m_20191_().m_82400_(inflate).m_82371_(start, stop).isPresent()
        && ShowtimePower.clear(owner, start, e.m_20191_().m_82399_())).stream()
        .sorted(Comparator.comparingDouble(e -> e.m_20238_(start))).limit(8).toList()) {
      hit.add(entity.m_20148_());
      if (kind() == 2) { burst(owner, entity.m_20182_()); return; }
      // Sweeps pass 14 and .85, gusts 10 and 1.1, along with the flight direction and the
      // current's power.
      AerokenesisService.hit(owner, entity, kind() == 1 ? 14 : 10, m_20184_().m_82541_(),
        kind() == 1 ? .85 : 1.1, kind() == 1 ? "sweep" : "gust", power());
      // A gust ends at its first victim; a sweep ends once 8 distinct creatures have been hit over
      // its whole flight.
      if (kind() == 0 || hit.size() >= 8) { AerokenesisNetwork.fx(owner, 0, stop, stop.m_82549_(m_20184_().m_82541_()), 16); m_146870_(); return; }
    }
    travelled += start.m_82554_(stop); m_146884_(stop);
    // On a block a burst shot blasts at the impact point; any other kind shows an effect along the
    // struck face's normal and ends.
    if (block.m_6662_() == HitResult.Type.BLOCK) {
      if (kind() == 2) burst(owner, stop);
      else { AerokenesisNetwork.fx(owner, 0, stop, stop.m_82520_(block.m_82434_().m_122429_(), block.m_82434_().m_122430_(), block.m_82434_().m_122431_()), 16); m_146870_(); }
    }
  }

  /**
   * Hits each target AerokenesisService.targets finds within 3.5 of center, pushing each from the
   * center toward its own box center, then shows effect 6 and ends the current.
   */
  void burst(ServerPlayer owner, Vec3 center) {
    for (LivingEntity entity : AerokenesisService.targets(owner, center, 3.5))
      AerokenesisService.hit(owner, entity, 26, center.m_82505_(entity.m_20191_().m_82399_()).m_82541_(), 1.6, "sphere", power());
    AerokenesisNetwork.fx(owner, 6, center, center, 32); m_146870_();
  }

  @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
  /**
   * Loading from save discards the entity, so a current never outlives a reload.
   */
  @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146870_(); }
  @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
  @Override public void m_142687_(Entity.RemovalReason reason) { super.m_142687_(reason); if (!m_9236_().f_46443_) AerokenesisService.CURRENTS.remove(this); }
}
