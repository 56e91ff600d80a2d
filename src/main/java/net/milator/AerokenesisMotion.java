/*
 * Computes flight velocity from held movement keys and checks a proposed move against the level
 * before it is applied. step is pure: it blends the current velocity toward a target built from
 * yaw, pitch, mastery and the floor height that floor returns.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AerokenesisMotion {
  public static final int FORWARD = 1, BACK = 2, LEFT = 4, RIGHT = 8, JUMP = 16, SNEAK = 32, SPRINT = 64;

  /** Pure, bounded movement step from the held keys and the current velocity. */
  public static Vec3 step(int mode, int keys, float yaw, float pitch, Vec3 current, int mastery,
                          double groundY, double vanilla, double scale) {
    double radians = yaw * 0.017453292F;
    Vec3 forward = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    Vec3 strafe = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
    double side = (((keys & LEFT) != 0) ? 1 : 0) - (((keys & RIGHT) != 0) ? 1 : 0);
    int backInput = (keys & BACK) != 0 ? 1 : 0;
    int sprintInput = (keys & SPRINT) != 0 ? 1 : 0;
    double progress = Math.max(0d, Math.min(1d, mastery / 10000d));
    if (mode == 2) {
      double lift = (keys & JUMP) != 0 ? .28 : (keys & SNEAK) != 0 ? -.24 : 0;
      // Push down once the player is further above the floor than their mastery allows.
      boolean safe = !(Double.isFinite(groundY) && vanilla > groundY + Math.min(18d, 8d + mastery / 600d));
      if (!safe) lift = Math.min(lift, -.12);
      return current.m_165921_(forward.m_82490_((keys & FORWARD)!=0 ? .16 : backInput!=0 ? -.12 : 0)
        .m_82549_(strafe.m_82490_(side * .12)).m_82520_(0, lift, 0), .22);
    }
    // Base speed grows with mastery: outside modes 1 and 2, mastery 5000 gives .72 + .24 = .96, or
    // 1.248 sprinting at scale 1.
    double zero = mode == 1 ? .52 + .18*progress : .72 + .48*progress;
    double speed = zero * (sprintInput!=0 ? 1.30 : 1) * scale;
    if (backInput != 0 || ((keys & SNEAK) != 0 && mode == 1)) speed *= .18;
    // Back does not reverse the heading; it only cuts speed to 18% while the direction stays
    // forward plus a partial strafe.
    Vec3 horizontal = forward.m_82549_(strafe.m_82490_(side * .65)).m_82541_();
    double y;
    if (mode == 1) {
      // Steers toward .75 above the floor at no more than .35 per tick; with no floor it sinks .04
      // faster per tick down to -.35.
      y = Double.isFinite(groundY) ? Mth.m_14008_((groundY + .75 - vanilla) * .38, -.35, .35) : Math.max(-.35, current.f_82480_ - .04);
      if ((keys & JUMP)!=0) y = Math.max(y, .34);
    } else {
      y = Mth.m_14008_(-Math.sin(pitch * 0.017453292F) * speed * .65
        + ((keys & JUMP)!=0 ? .38 : 0) - ((keys & SNEAK)!=0 ? .38 : 0), -.65, .65);
      if (backInput!=0) y *= .40;
    }
    // Blends toward the target by .22 when gliding, .25 when backing and .105 otherwise, then caps
    // the length at 2.5 (squared 6.25).
    Vec3 next = current.m_165921_(horizontal.m_82490_(speed).m_82520_(0, y, 0), mode==1 ? .22 : backInput!=0 ? .25 : .105);
    return next.m_82556_() > 6.25 ? next.m_82541_().m_82490_(2.5) : next;
  }

  /**
   * Casts down depth blocks from .35 above the feet and returns the hit height, or NaN when
   * nothing solid is found.
   */
  public static double floor(Player player, int depth) {
    Vec3 start = player.m_20182_().m_82520_(0, .35, 0), end = start.m_82520_(0, -depth, 0);
    BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    return hit.m_6662_()==HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ : Double.NaN;
  }

  public static boolean safe(Player player, Vec3 move) {
    AABB target = player.m_20191_().m_82369_(move).m_82400_(.04);
    // Rejects moves of 3 blocks or more, non-finite moves, boxes within a block of the build
    // limits, outside the world border or over unloaded chunks.
    return Double.isFinite(move.m_82556_()) && move.m_82556_() < 9 && target.f_82289_ > player.m_9236_().m_141937_()+1
      && target.f_82292_ < player.m_9236_().m_151558_()-1
      && player.m_9236_().m_6857_().m_61935_(target) && player.m_9236_().m_46832_(
      BlockPos.m_274561_(target.f_82288_,target.f_82289_,target.f_82290_),
      BlockPos.m_274561_(target.f_82291_,target.f_82292_,target.f_82293_));
  }
}
