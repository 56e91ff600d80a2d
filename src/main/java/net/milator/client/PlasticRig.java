/*
 * Builds and draws a blocky, softened character rig made of a body box, a head box, an optional
 * neck tube and four curved limb tubes. shape() picks the proportions and limb curves for a
 * numeric id and folds in sway and age-driven motion. Shape.mix and Shape.scale derive new rigs
 * from existing ones. draw() renders a Shape inside its own pushed pose. A bit mask selects which
 * overlay layers are drawn on top of the base parts.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.world.phys.Vec3;

public final class PlasticRig {
  /**
   * Immutable rig description whose four limbs are indexed arm, arm, leg, leg, with even indices
   * on one side and odd on the other.
   */
  public record Shape(Vec3 head, Vec3 headSize, Vec3 body, Vec3 bodySize, PlasticGeometry.Curve[] limbs, double round, double bend, Vec3 neckA, Vec3 neckB, double neckWidth) {
    /**
     * Blends every field toward b, where t=0 gives this shape and t=1 gives b. Both shapes must
     * hold at least four limbs.
     */
    public Shape mix(Shape b, double t) {
      PlasticGeometry.Curve[] mixed = new PlasticGeometry.Curve[4];
      for (int i = 0; i < 4; i++) mixed[i] = limbs[i].mix(b.limbs[i], t);
      return new Shape(head.m_165921_(b.head, t), headSize.m_165921_(b.headSize, t), body.m_165921_(b.body, t), bodySize.m_165921_(b.bodySize, t), mixed, round + (b.round - round) * t, bend + (b.bend - bend) * t, neckA.m_165921_(b.neckA, t), neckB.m_165921_(b.neckB, t), neckWidth + (b.neckWidth - neckWidth) * t);
    }

    /**
     * Only positions, sizes and limbs are scaled; round and bend stay as they are, and neckWidth
     * follows sx alone.
     */
    public Shape scale(double sx, double sy, double sz) {
      PlasticGeometry.Curve[] scaled = new PlasticGeometry.Curve[4];
      for (int i = 0; i < 4; i++) scaled[i] = limbs[i].scale(sx, sy, sz);
      return new Shape(head.m_82542_(sx, sy, sz), headSize.m_82542_(sx, sy, sz), body.m_82542_(sx, sy, sz), bodySize.m_82542_(sx, sy, sz), scaled, round, bend, neckA.m_82542_(sx, sy, sz), neckB.m_82542_(sx, sy, sz), neckWidth * sx);
    }
  }
  static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }

  /**
   * Any id without a case, including 0, returns the base humanoid unchanged.
   */
  public static Shape shape(int id, boolean slim, float age, float phase, float bend) {
    // With phase = PI/2 and bend = 1, sway is 0.28. Paired limbs take opposite signs of it, so one
    // side reaches forward while the other reaches back.
    double sway = Math.sin(phase) * bend * 0.28D;
    PlasticGeometry.Curve[] limbs = {
      PlasticGeometry.curve(v(-0.375D, 1.5D, 0), v(-0.375D, 0.75D, sway), v(-0.025D, 0, -0.03D), slim ? 0.1875D : 0.25D, 0.25D),
      PlasticGeometry.curve(v(0.375D, 1.5D, 0), v(0.375D, 0.75D, -sway), v(0.025D, 0, -0.03D), slim ? 0.1875D : 0.25D, 0.25D),
      PlasticGeometry.curve(v(-0.125D, 0.75D, 0), v(-0.125D, 0.02D, -sway), v(0, 0, sway * 0.2D), 0.25D, 0.25D),
      PlasticGeometry.curve(v(0.125D, 0.75D, 0), v(0.125D, 0.02D, sway), v(0, 0, -sway * 0.2D), 0.25D, 0.25D)
    };
    // neckWidth 0.001 sits below the 0.01 threshold in draw(), so no neck is drawn for this base
    // shape or for id 8, whose scaled width is 0.002.
    Shape s = new Shape(v(0, 1.75D, 0), v(0.5D, 0.5D, 0.5D), v(0, 1.125D, 0), v(0.5D, 0.75D, 0.25D), limbs, 0, 0, v(0, 1.5D, 0), v(0, 1.5D, 0), 0.001D);
    return switch (id) {
      case 8 -> s.scale(2, 2, 2);
      // Only this case gives a neck wide enough to render. Head and neck top share the same slow
      // sideways wobble, so the neck stays attached.
      case 7 -> new Shape(v(Math.sin(age * 0.03D) * 0.06D, 3.72D, 0), v(0.5D, 0.5D, 0.5D), s.body, s.bodySize, limbs, 0, 0, v(0, 1.45D, 0), v(Math.sin(age * 0.03D) * 0.06D, 3.47D, 0), 0.16D);
      // These cases overwrite the shared limbs array in place, which is fine because s itself is
      // not returned here.
      case 6, 5 -> {
        boolean full = id == 6;
        double lift = full ? 0.72D : 0.5D;
        for (int i = 0; i < 4; i++) {
          // Even and odd i give left and right, and i < 2 gives front versus back. For id 6, i = 0
          // becomes sx = -0.35 and sz = -0.299.
          double sx = i % 2 == 0 ? -0.28D : 0.28D;
          double sz = i < 2 ? -0.26D : 0.26D;
          if (full) { sx *= 1.25D; sz *= 1.15D; }
          // Each foot is offset by i in its sine, so the legs twitch out of step.
          limbs[i] = PlasticGeometry.curve(v(sx, lift - 0.03D, sz), v(sx * 1.08D, 0.025D, sz * 1.08D), v(0, 0, Math.sin(age * 0.04D + i) * 0.01D), 0.11D, 0.11D);
        }
        yield new Shape(full ? v(0, 0.61D, -0.39D) : v(0, 0.86D, 0.29D), full ? v(0.35D, 0.25D, 0.09D) : v(0.65D, 0.7D, 0.13D), v(0, lift, 0), full ? v(0.96D, 0.14D, 0.8D) : v(0.72D, 0.13D, 0.65D), limbs, 0.05D, 0, v(0, 0.5D, 0), v(0, 0.5D, 0), 0.001D);
      }
      case 4 -> {
        limbs[0] = PlasticGeometry.curve(v(-0.28D, 0.56D, 0), v(-1.9D, 0.5D, 0.22D), v(-0.12D, 0.12D, -0.1D), 0.92D, 0.1D);
        limbs[1] = PlasticGeometry.curve(v(0.28D, 0.56D, 0), v(1.9D, 0.5D, 0.22D), v(0.12D, 0.12D, -0.1D), 0.92D, 0.1D);
        limbs[2] = PlasticGeometry.curve(v(-0.12D, 0.48D, 0.45D), v(-0.26D, 0.4D, 1.25D), v(-0.03D, 0.03D, 0), 0.16D, 0.1D);
        limbs[3] = PlasticGeometry.curve(v(0.12D, 0.48D, 0.45D), v(0.26D, 0.4D, 1.25D), v(0.03D, 0.03D, 0), 0.16D, 0.1D);
        yield new Shape(v(0, 0.67D, -0.49D), v(0.42D, 0.4D, 0.42D), v(0, 0.53D, 0.13D), v(0.56D, 0.18D, 1.06D), limbs, 0.2D, 0, v(0, 0.5D, -0.3D), v(0, 0.5D, -0.3D), 0.001D);
      }
      case 3 -> {
        for (int i = 0; i < 4; i++) {
          double side = i % 2 == 0 ? -1.0D : 1.0D;
          limbs[i] = PlasticGeometry.curve(v(side * 0.13D, 0.22D, 0.35D + i * 0.1D), v(side * 0.09D, 0.14D, 1.45D + i * 0.04D), v(side * 0.12D, 0, 0.1D), 0.11D, 0.13D);
        }
        yield new Shape(v(0, 0.34D, -0.34D), v(0.42D, 0.38D, 0.42D), v(0, 0.22D, 0.54D), v(0.38D, 0.25D, 1.62D), limbs, 0.65D, 0.11D, v(0, 0.25D, -0.2D), v(0, 0.25D, -0.2D), 0.001D);
      }
      case 2 -> {
        for (int i = 0; i < 4; i++) {
          double side = i % 2 == 0 ? -1.0D : 1.0D;
          limbs[i] = PlasticGeometry.curve(v(side * 0.27D, 0.47D, 0.12D), v(side * 0.16D, 0.2D, 0.25D), v(side * 0.04D, 0, 0), 0.16D, 0.16D);
        }
        yield new Shape(v(0, 0.46D, -0.385D), v(0.36D, 0.33D, 0.1D), v(0, 0.43D, 0), v(0.86D, 0.86D, 0.86D), limbs, 1, 0, v(0, 0.4D, 0), v(0, 0.4D, 0), 0.001D);
      }
      case 1 -> s.scale(1.32D, 0.1D, 1.45D);
      default -> s;
    };
  }

  public static void draw(PoseStack pose, VertexConsumer consumer, Shape shape, boolean slim, int light, float age, float hurt, boolean fat, float yaw, float pitch) {
    draw(pose, consumer, shape, slim, light, age, hurt, fat, yaw, pitch, 63);
  }

  /**
   * visible is a bit mask: bit 0 draws the hat, bit 1 the jacket, and bits 2 to 5 draw the
   * overlays for limbs 0 to 3. The default of 63 sets all six.
   */
  public static void draw(PoseStack pose, VertexConsumer consumer, Shape shape, boolean slim, int light, float age, float hurt, boolean fat, float yaw, float pitch, int visible) {
    pose.m_85836_();
    pose.m_85837_(0, 1.5D, 0);
    // Flips Y on both the pose matrix and the normal matrix, so normals stay consistent with the
    // mirrored geometry.
    pose.m_85850_().m_252922_().scale(1, -1, 1);
    pose.m_85850_().m_252943_().scale(1, -1, 1);
    // For hurt = 15 the factor is 1 - 0.5*0.43 = 0.785, which gives scale (1.0645, 0.785, 1.043).
    // Any hurt of 30 or more bottoms out at 0.57.
    double squash = hurt > 0 ? 1 - Math.min(1, hurt / 30.0F) * 0.43D : 1;
    pose.m_85841_((float) (1 + (1 - squash) * 0.3D), (float) squash, (float) (1 + (1 - squash) * 0.2D));
    Vec3 bodyDim = fat ? shape.bodySize.m_82542_(1.7D, 1, 2.2D) : shape.bodySize;
    PlasticGeometry.box(pose, consumer, shape.body, bodyDim, PlasticGeometry.BODY, fat ? 0.55D : shape.round, shape.bend, age, light, 1);
    // Each overlay is drawn slightly larger than its base part so it sits just outside it.
    if ((visible & 2) != 0) PlasticGeometry.box(pose, consumer, shape.body, bodyDim.m_82520_(0.008D, 0.008D, 0.008D), PlasticGeometry.JACKET, fat ? 0.55D : shape.round, shape.bend, age, light, 1);
    if (shape.neckWidth > 0.01D) PlasticGeometry.tube(pose, consumer, PlasticGeometry.curve(shape.neckA, shape.neckB, v(0.05D, 0, 0.04D), shape.neckWidth, shape.neckWidth), new PlasticGeometry.Skin(40, 24, 4, 4, 4), 18, 0, age, 0, light, 1);
    // Keeps the head's yaw and pitch from reaching the limbs. It is popped before the limb loop.
    pose.m_85836_();
    pose.m_85837_(shape.head.f_82479_, shape.head.f_82480_, shape.head.f_82481_);
    pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
    pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    PlasticGeometry.box(pose, consumer, Vec3.f_82478_, shape.headSize, PlasticGeometry.HEAD, 0, 0, age, light, 1);
    if ((visible & 1) != 0) PlasticGeometry.box(pose, consumer, Vec3.f_82478_, shape.headSize.m_82520_(0.015D, 0.015D, 0.015D), PlasticGeometry.HAT, 0, 0, age, light, 1);
    pose.m_85849_();
    for (int i = 0; i < 4; i++) {
      boolean left = (i % 2) == 1;
      PlasticGeometry.Skin skin = i < 2 ? PlasticGeometry.arm(left, slim, false) : PlasticGeometry.leg(left, false);
      // Only the legs sway when hurt. For hurt = 6 the swing is 0.075*0.5 = 0.0375.
      double swing = i >= 2 && hurt > 0 ? 0.075D * Math.min(1, hurt / 12.0F) : 0;
      PlasticGeometry.tube(pose, consumer, shape.limbs[i], skin, 16, swing, age, 0, light, 1);
      if ((visible & 1 << i + 2) != 0) PlasticGeometry.tube(pose, consumer, shape.limbs[i], i < 2 ? PlasticGeometry.arm(left, slim, true) : PlasticGeometry.leg(left, true), 16, swing, age, 0.004D, light, 1);
    }
    // Balances the first push.
    pose.m_85849_();
  }
}
