/*
 * Shows short-lived visual traces for rays received from `MirrorNetwork`. `ray` appends each one
 * with the current client clock, and `tick` advances that clock, drops traces older than 14 ticks,
 * and clears everything when the level object changes. `render` draws the traces within 128 blocks
 * after particles as camera-relative lines through `ScarletClient.line`, fading them by age.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.MirrorNetwork;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MirrorClient {
  record Visual(MirrorNetwork.Ray ray, int born) {}
  /**
   * Holds at most 96 entries; `ray` removes the oldest when the list is full.
   */
  static final List<Visual> RAYS = new ArrayList<>();
  /**
   * Compared by identity against `f_91073_`, so a new or null level clears all traces and restarts
   * the clock.
   */
  static Object world;
  static int clock;

  public static void ray(MirrorNetwork.Ray ray) {
    if (RAYS.size() >= 96) RAYS.remove(0);
    RAYS.add(new Visual(ray, clock));
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    Minecraft minecraft = Minecraft.m_91087_();
    if (world != minecraft.f_91073_) {
      world = minecraft.f_91073_;
      RAYS.clear();
      clock = 0;
    }
    // The clock stops while there is no level or `m_91104_` is true, so traces do not age during
    // that time.
    if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
    clock++;
    // A ray born at clock 5 is still drawn at clock 19 (age 14) and removed at clock 20 (age 15).
    RAYS.removeIf(visual -> clock - visual.born > 14);
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    Minecraft minecraft = Minecraft.m_91087_();
    if (minecraft.f_91073_ == null) return;
    Vec3 camera = event.getCamera().m_90583_();
    var buffer = minecraft.m_91269_().m_110104_();
    VertexConsumer lines = buffer.m_6299_(RenderType.m_110502_());
    for (Visual visual : RAYS) {
      // Compares squared distances, so 128 blocks becomes 16,384.
      if (visual.ray.start().m_82557_(camera) < 128.0D * 128.0D) {
        // Adding the partial tick makes the age, and so the fade, change smoothly between ticks.
        draw(event.getPoseStack(), lines, visual.ray, camera, clock - visual.born + event.getPartialTick());
      }
    }
    buffer.m_109912_(RenderType.m_110502_());
  }

  public static void draw(PoseStack stack, VertexConsumer lines, MirrorNetwork.Ray ray, Vec3 camera, float age) {
    // Alpha falls linearly from 1 to 0 over 14 ticks; an age of 7 gives 0.5, and any age of 14 or
    // more gives 0.
    float alpha = Math.max(0F, 1F - age / 14F);
    Vec3 start = ray.start();
    Vec3 end = ray.end();
    // Kinds below 2 become three parallel lines offset in y by -0.012, 0 and +0.012; the middle
    // one is thinner and brighter, the outer two wider and faint.
    if (ray.kind() < 2) {
      for (int blade = 0; blade < 3; blade++) {
        Vec3 edge = new Vec3(0D, (blade - 1) * 0.012D, 0D);
        ScarletClient.line(stack, lines, start.m_82549_(edge), end.m_82549_(edge), camera,
            blade == 1 ? 0.012D : 0.028D, alpha * (blade == 1 ? 0.9F : 0.2F),
            blade == 0 ? 0xE8BC6B : blade == 1 ? 0xE7F4E9 : 0x84D8C1);
      }
      return;
    }
    // Any other kind becomes 24 motes spaced π/12 (15°) apart around the start point, spreading
    // 0.08 per tick in x and y, with a z offset from sin(mote·2.1), each drawn as a short tilted
    // streak.
    for (int mote = 0; mote < 24; mote++) {
      double angle = mote * Math.PI / 12D;
      Vec3 point = start.m_82520_(Math.cos(angle) * age * 0.08D, Math.sin(angle) * age * 0.08D,
          Math.sin(mote * 2.1D) * age * 0.035D);
      ScarletClient.line(stack, lines, point, point.m_82520_(Math.cos(angle + 0.8D) * .15D, .12D,
          Math.sin(angle + 0.8D) * .15D), camera, .02D, alpha,
          mote % 2 == 0 ? 0x8CCFC4 : 0xE3C5EC);
    }
  }
}
