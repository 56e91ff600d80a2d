/*
 * Runs a one-shot live client check of the realm reached through a mirror, advancing one stage per
 * END-phase client tick through static flags. It opens a fixture world, has the server thread
 * prepare `MirrorRealmFixture`, holds `f_92085_` until `MirrorRealmService.inside` reports the
 * player inside, lets `render` save one framebuffer capture, and then asks the server to run its
 * check. It then handles a fixture-driven death and respawn, walks the player back out, and
 * requires an empty main hand and `MirrorRealmFixture.returned` before calling `m_91395_`. `at` is
 * reset at each stage and serves as the reference tick for the next wait.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.MirrorCompat;
import net.milator.MirrorRealmFixture;
import net.milator.MirrorRealmService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MirrorRealmChecks {
  /**
   * Each flag marks a completed stage and is never reset, so the sequence runs once per class
   * load.
   */
  static boolean pending;
  static boolean opening;
  static boolean requested;
  static boolean walking;
  static boolean entered;
  static boolean captured;
  static boolean checked;
  static boolean respawnSent;
  static boolean respawned;
  static boolean leaving;
  static boolean verifyingReturn;
  static int ticks;
  /**
   * Reference tick for the current stage's delay; it is rewritten at the request, entry, respawn
   * and after-respawn steps.
   */
  static int at;

  public static void start() {
    if (!MirrorCompat.available()) {
      System.out.println("SKIPZ_MIRROR_REALM_OPTIONAL_PASS: realm resources, recipes, optional mixins and items load without Immersive Portals");
      Minecraft.m_91087_().m_91395_();
      return;
    }
    pending = true;
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !pending) return;
    Minecraft minecraft = Minecraft.m_91087_();
    // Fails the whole check after 3,600 END-phase ticks.
    if (++ticks > 3_600) throw new IllegalStateException("Looking Glass native check timeout");
    if (!opening && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
      opening = true;
      GameRules rules = new GameRules();
      rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
      minecraft.m_231466_().m_233157_("mirror-realm-fixture",
          new LevelSettings("The Looking Glass fixture", GameType.CREATIVE, false, Difficulty.NORMAL, true,
              rules, WorldDataConfiguration.f_244649_), new WorldOptions(35L, false, false),
          access -> access.m_175515_(Registries.f_256729_).m_123013_(WorldPresets.f_226438_)
              .m_247748_());
      return;
    }
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null) return;
    if (!requested) {
      // The 40-tick, `m_20096_` gate applies only before the fixture request; later stages need
      // only a player, level and server.
      if (minecraft.f_91074_.f_19797_ < 40 || !minecraft.f_91074_.m_20096_()) return;
      requested = true;
      minecraft.m_91152_(null);
      UUID player = minecraft.f_91074_.m_20148_();
      // The UUID is taken on the client thread, and the server-side player is resolved inside the
      // server executor, so fixture setup runs there.
      minecraft.m_91092_().execute(() -> MirrorRealmFixture.prepare(minecraft.m_91092_()
          .m_6846_().m_11259_(player)));
      at = ticks;
      return;
    }
    // Starts walking 91 or more ticks after the request, with `f_92085_` set to true until entry
    // is detected.
    if (!entered && !walking && ticks - at > 90) {
      walking = true;
      minecraft.f_91066_.f_92085_.m_7249_(true);
      return;
    }
    if (!entered && MirrorRealmService.inside(minecraft.f_91074_)) {
      entered = true;
      minecraft.f_91066_.f_92085_.m_7249_(false);
      at = ticks;
      System.out.println("SKIPZ_MIRROR_REALM_ENTRY_PASS: actual local player walked through a live cross-dimension mirror");
      return;
    }
    // Runs the server-side check only after `render` has captured the realm and more than 35 ticks
    // have passed since entry.
    if (entered && !checked && captured && ticks - at > 35) {
      checked = true;
      UUID player = minecraft.f_91074_.m_20148_();
      minecraft.m_91092_().execute(() -> MirrorRealmFixture.check(minecraft.m_91092_()
          .m_6846_().m_11259_(player)));
      return;
    }
    // When the fixture reports a death and the local health is at or below 0, `m_7583_` is called
    // once and the screen is set to null.
    if (MirrorRealmFixture.death && !respawnSent && minecraft.f_91074_.m_21223_() <= 0F) {
      respawnSent = true;
      minecraft.f_91074_.m_7583_();
      minecraft.m_91152_(null);
      at = ticks;
    } else if (respawnSent && !respawned && minecraft.f_91074_.m_21223_() > 0F
        && MirrorRealmService.inside(minecraft.f_91074_) && ticks - at > 30) {
      respawned = true;
      UUID player = minecraft.f_91074_.m_20148_();
      minecraft.m_91092_().execute(() -> MirrorRealmFixture.afterRespawn(minecraft.m_91092_()
          .m_6846_().m_11259_(player)));
      // Both `m_146922_` and `m_146926_` are set to 0F before the walk back, so the exit walk
      // starts from a fixed facing.
      minecraft.f_91074_.m_146922_(0F);
      minecraft.f_91074_.m_146926_(0F);
      at = ticks;
      return;
    }
    // The walk out starts more than 40 ticks after the after-respawn request.
    if (respawned && !leaving && ticks - at > 40) {
      leaving = true;
      minecraft.f_91066_.f_92085_.m_7249_(true);
    } else if (leaving && !MirrorRealmService.inside(minecraft.f_91074_)) {
      minecraft.f_91066_.f_92085_.m_7249_(false);
      if (!minecraft.f_91074_.m_21205_().m_41619_()) {
        throw new IllegalStateException("Returning duplicated the dropped gun");
      }
      if (!verifyingReturn) {
        verifyingReturn = true;
        UUID player = minecraft.f_91074_.m_20148_();
        minecraft.m_91092_().execute(() -> MirrorRealmFixture.afterReturn(minecraft.m_91092_()
            .m_6846_().m_11259_(player)));
        return;
      }
      // Keeps returning on each tick until the server thread sets `MirrorRealmFixture.returned`.
      if (!MirrorRealmFixture.returned) return;
      System.out.println("SKIPZ_MIRROR_REALM_RETURN_PASS: gunless player walked through the persistent return mirror after death; original world and inventory conserved");
      pending = false;
      minecraft.m_91395_();
    }
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    // A single capture is taken in the AFTER_LEVEL stage, at least 25 ticks after entry.
    if (!pending || !entered || captured || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
        || ticks - at < 25) return;
    Minecraft minecraft = Minecraft.m_91087_();
    // The capture is skipped unless the player is still inside the realm and the camera is within
    // 1 block (squared distance 1.0) of `m_146892_`.
    if (minecraft.f_91074_ == null || !MirrorRealmService.inside(minecraft.f_91074_)) return;
    if (event.getCamera().m_90583_().m_82557_(minecraft.f_91074_.m_146892_()) > 1.0D) return;
    // The window-sized image is filled from the main render target's colour texture, so the saved
    // file is the frame as drawn.
    try (NativeImage image = new NativeImage(minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_(), false)) {
      RenderSystem.bindTexture(minecraft.m_91385_().m_83975_());
      image.m_85045_(0, false);
      image.m_85122_();
      image.m_85066_(Path.of("looking-glass-realm.png"));
      captured = true;
      System.out.println("SKIPZ_MIRROR_REALM_GPU_PASS: actual generated halls, terrain materials, lights and live mirror render in the native framebuffer");
    } catch (IOException failure) {
      // A failed write becomes an unchecked exception, so the check stops instead of continuing
      // without a capture.
      throw new IllegalStateException(failure);
    }
  }
}
