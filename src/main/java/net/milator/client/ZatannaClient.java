/*
 * Keeps client-only visual state for the Zatanna effects and draws it: network handlers store
 * per-player state tags and timed effect packets, the client tick advances a local clock, and the
 * render pass reads both. Entries are timed against the shared clock counter, and all three
 * collections are wiped by prepare whenever the level object changes, so every entry point calls
 * prepare or checks the level first. Flight wakes are sampled each tick and drawn as twin fading
 * ribbons, while casting state also bends the model arm and shifts the first-person hand.
 */
package net.milator.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.FlightVisualState;
import net.milator.ZatannaContent;
import net.milator.ZatannaNetwork;

/** Только транзиентные локальные визуалы: сеть поставляет состояние и FX. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ZatannaClient {
  /**
   * An effect packet paired with the clock tick it arrived on; its age is clock minus start.
   */
  record Visual(ZatannaNetwork.Fx effect, int start) {}
  /**
   * A trail point and the clock tick it was recorded on, used to fade and expire it.
   */
  record Sample(Vec3 at, int tick) {}
  /**
   * The level seen last, compared by reference only to detect a level switch.
   */
  static Object world;
  static int clock;
  static final Map<UUID, CompoundTag> STATES = new HashMap<>();
  static final List<Visual> FX = new ArrayList<>();
  /**
   * Newest sample is first in each deque; insertion order bounds tracking to 24 players.
   */
  static final Map<UUID, Deque<Sample>> WAKES = new LinkedHashMap<>();

  /**
   * Resetting the clock together with the maps matters because ward_end and cast_end are absolute
   * clock values from the previous level.
   */
  static void prepare() {
    var local = Minecraft.m_91087_().f_91073_;
    if (world != local) {
      world = local;
      clock = 0;
      STATES.clear();
      FX.clear();
      WAKES.clear();
    }
  }

  public static void state(ZatannaNetwork.State packet) {
    prepare();
    var data = packet.data().m_6426_();
    // Durations become absolute end ticks: at clock 200 with ward 40, ward_end is 240.
    data.m_128405_("ward_end", clock + data.m_128451_("ward"));
    data.m_128405_("cast_end", clock + data.m_128451_("casting"));
    STATES.put(packet.player(), data);
  }

  public static void effect(ZatannaNetwork.Fx packet) {
    prepare();
    // Effects outside 1 to 100 ticks are dropped before any other handling.
    if (packet.ticks() < 1 || packet.ticks() > 100) return;
    // A release ends any bind visual on the same target before the release itself is queued.
    if (packet.kind().equals("release"))
      FX.removeIf(visual -> visual.effect.target() == packet.target() && visual.effect.kind().equals("bind"));
    // With 64 queued, the oldest entry is dropped.
    if (FX.size() >= 64) FX.remove(0);
    FX.add(new Visual(packet, clock));
  }

  static boolean casting(LivingEntity living) {
    var data = STATES.get(living.m_20148_());
    return data != null && data.m_128471_("active") && clock < data.m_128451_("cast_end");
  }

  public static void pose(HumanoidModel<?> model, LivingEntity living) {
    if (!casting(living)) return;
    // The main arm is chosen when the main hand holds the wand or the off hand does not; only a
    // wand held solely in the off hand switches to the other arm.
    var arm = (living.m_21205_().m_150930_(ZatannaContent.WAND.get()) || !living.m_21206_().m_150930_(ZatannaContent.WAND.get()))
      ? living.m_5737_() : living.m_5737_().m_20828_();
    var part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
    // The sway phase restarts every 100 ticks; sin(time * 0.2) gives a swing of 0.035 around 0.06,
    // mirrored for the left arm.
    float time = clock % 100;
    // The arm follows the head's pitch and yaw so it points where the player looks.
    part.f_104203_ = -1.5393804F + model.f_102808_.f_104203_;
    part.f_104204_ = model.f_102808_.f_104204_;
    part.f_104205_ = (arm == HumanoidArm.RIGHT ? 1 : -1) * (0.06F + (float)Math.sin(time * 0.2) * 0.035F);
  }

  @SubscribeEvent public static void hand(RenderHandEvent event) {
    var player = Minecraft.m_91087_().f_91074_;
    if (player == null || !casting(player)) return;
    // Same hand rule as pose, so the shifted first-person hand matches the raised model arm.
    var main = player.m_21205_().m_150930_(ZatannaContent.WAND.get())
      || !player.m_21206_().m_150930_(ZatannaContent.WAND.get());
    if (event.getHand() == (main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND))
      event.getPoseStack().m_85837_(0, 0.09, -0.13);
  }

  @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    prepare();
    var client = Minecraft.m_91087_();
    // The clock stops while there is no level or m_91104_ is true, which also freezes fades and
    // expiries.
    if (client.f_91073_ == null || client.m_91104_()) return;
    clock++;
    FX.removeIf(visual -> clock - visual.start >= visual.effect.ticks());
    WAKES.keySet().removeIf(id -> {
      var player = client.f_91073_.m_46003_(id);
      return player == null || !flying(player);
    });
    // State entries for absent players are swept only every 100 ticks.
    if (clock % 100 == 0) STATES.keySet().removeIf(id -> client.f_91073_.m_46003_(id) == null);
    for (var player : client.f_91073_.m_6907_()) {
      // Players past 6400 (80 squared) from the local player get no new samples.
      if (!flying(player) || client.f_91074_ != null && player.m_20280_(client.f_91074_) >= 6400) continue;
      Deque<Sample> trail = WAKES.get(player.m_20148_());
      if (trail == null) {
        if (WAKES.size() >= 24) continue;
        trail = new ArrayDeque<>();
        WAKES.put(player.m_20148_(), trail);
      }
      Vec3 origin = player.m_20182_().m_82520_(0, player.m_20206_() * 0.6, 0);
      // A jump over 8 blocks (64 squared) restarts the trail instead of drawing a long segment.
      if (!trail.isEmpty() && trail.peekFirst().at.m_82557_(origin) > 64) trail.clear();
      // A point is added only after moving more than 0.03 squared, so a hovering player builds no
      // samples.
      if (trail.isEmpty() || trail.peekFirst().at.m_82557_(origin) > 0.03)
        trail.addFirst(new Sample(origin, clock));
      while (!trail.isEmpty() && (trail.size() > 10 || clock - trail.peekLast().tick > 12)) trail.removeLast();
    }
  }

  /**
   * Needs the state flags, m_20145_ false, and FlightVisualState agreeing, so wakes vanish as soon
   * as any of them drops.
   */
  static boolean flying(Player player) {
    var data = STATES.get(player.m_20148_());
    return data != null && data.m_128471_("active") && data.m_128471_("flight")
      && !player.m_20145_() && FlightVisualState.active(player);
  }

  @SubscribeEvent public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
    var client = Minecraft.m_91087_();
    if (client.f_91073_ == null) return;
    Vec3 camera = event.getCamera().m_90583_();
    var pose = event.getPoseStack();
    var buffers = client.m_91269_().m_110104_();
    var builder = buffers.m_6299_(YakaTrailRenderType.LINE);
    float partialTick = event.getPartialTick();
    for (var visual : FX) {
      var packet = visual.effect;
      float age = clock - visual.start + partialTick;
      // Fades linearly over the last 9 ticks: ticks 20 at age 15 gives 5 / 9, about 0.56.
      float alpha = Math.min(1f, Math.max(0f, (packet.ticks() - age) / 9f));
      var from = packet.from();
      var to = packet.to();
      var target = client.f_91073_.m_6815_(packet.target());
      if (packet.kind().equals("bind") && target != null) {
        // A bind follows the live target but is skipped once the target is dead or over 36 blocks
        // (1296) from the packet origin.
        if (!target.m_6084_() || target.m_20182_().m_82557_(from) > 1296) continue;
        from = target.m_20318_(partialTick);
        to = from.m_82520_(0, target.m_20206_(), 0);
      }
      if (packet.kind().equals("heal") && target != null) {
        if (!target.m_6084_()) continue;
        to = target.m_20318_(partialTick).m_82520_(0, target.m_20206_() * 0.5, 0);
      }
      // Beams with both ends past 80 blocks are culled; ward packets are never drawn here, since
      // wards come from ward_end.
      if (from.m_82557_(camera) > 6400 && to.m_82557_(camera) > 6400 || packet.kind().equals("ward")) continue;
      ZatannaMagic.draw(packet.kind(), from, to, camera, pose, builder, age, alpha);
    }
    int drawn = 0;
    for (var player : client.f_91073_.m_6907_()) {
      // At most 32 active players get ward and star visuals per frame.
      if (!player.m_6084_() || player.m_20238_(camera) > 6400 || drawn >= 32) continue;
      var data = STATES.get(player.m_20148_());
      if (data == null || !data.m_128471_("active")) continue;
      drawn++;
      Vec3 position = player.m_20318_(partialTick);
      float spin = player.f_19797_ + partialTick;
      if (clock + partialTick < data.m_128451_("ward_end"))
        ZatannaMagic.ward(position.m_82520_(0, player.m_20206_() * 0.55, 0), camera, pose, builder, spin, 1f);
      if (!ZatannaContent.hat(player)) continue;
      int pieces = data.m_128451_("routine");
      for (int piece = 0; piece < pieces; piece++) {
        // Stars sit 120 degrees apart, so a routine of three circles evenly above the head; larger
        // counts overlap.
        double angle = spin * 0.035 + piece * Math.PI * 2 / 3;
        Vec3 star = position.m_82520_(Math.cos(angle) * 0.34, player.m_20206_() + 0.42 + Math.sin(angle * 2) * 0.035,
          Math.sin(angle) * 0.34);
        ZatannaMagic.star(pose, builder, star, ZatannaMagic.frame(camera.m_82546_(star)), camera,
          0.06, 0.75f, 0xE8C88B, spin * 0.02);
      }
    }
    for (var wake : WAKES.entrySet()) {
      var player = client.f_91073_.m_46003_(wake.getKey());
      if (player == null || !flying(player) || player.m_20238_(camera) > 6400) continue;
      ArrayList<Sample> samples = new ArrayList<>(wake.getValue());
      // For the local player under that camera check the two newest samples are skipped.
      int start = player == client.f_91074_ && client.f_91066_.m_92176_().m_90612_() ? 2 : 0;
      for (int index = start; index + 1 < samples.size(); index++) {
        var point = samples.get(index);
        var next = samples.get(index + 1);
        // Alpha falls to zero 12 ticks after a sample, scaled to at most 0.4: age 6 gives 0.2.
        float alpha = Math.max(0f, 1 - (clock + partialTick - point.tick) / 12f) * 0.4f;
        var frame = ZatannaMagic.frame(point.at.m_82546_(next.at));
        for (int side : new int[]{-1, 1}) {
          Vec3 shoulder = frame.right().m_82490_(side * 0.3);
          ZatannaMagic.line(pose, builder, point.at.m_82549_(shoulder), next.at.m_82549_(shoulder),
            camera, 0.012, alpha, 0x91D5F4);
          // A sparkle marks every third segment on both ribbons.
          if (index % 3 == 0) ZatannaMagic.star(pose, builder, next.at.m_82549_(shoulder),
            ZatannaMagic.frame(camera.m_82546_(next.at)), camera, 0.065, alpha, 0xF6F8FF, 0);
        }
      }
    }
    // The line batch is flushed before the remaining buffers so it is submitted within this stage.
    buffers.m_109912_(YakaTrailRenderType.LINE);
    buffers.m_109911_();
  }
}
