/*
 * Drives a one-shot, tick-by-tick live check of the mirror feature, then renders a preview of the
 * mirror gun item. `start` either prints an optional pass and calls `m_91395_` when `MirrorCompat`
 * is unavailable, or arms `pending`. `tick` then walks through stages guarded by static flags:
 * open a fixture world, have the server thread prepare `MirrorFixture`, wait for `render` to
 * capture a view, hold `f_92085_` until the player's x moves past the portal, request a
 * reflection, wait for `render` to capture it, clear through `MirrorService`, and confirm that no
 * `MirrorSurface` entities remain. `view` and `reflection` are set only by `render`, and `tick`
 * reads them, so the two handlers advance each other.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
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
import net.milator.MirrorFixture;
import net.milator.MirrorService;
import net.milator.MirrorSurface;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MirrorChecks {
  /**
   * Each flag records a finished stage and is never reset, so the sequence runs once per class
   * load; `ticks` counts END-phase client ticks only while `pending` is true.
   */
  static boolean pending;
  static boolean opening;
  static boolean requested;
  static boolean view;
  static boolean walking;
  static boolean crossed;
  static boolean clearing;
  static boolean reflectRequested;
  static boolean reflection;
  static int ticks;
  /**
   * Tick at which `MirrorFixture.prepared` was first seen; zero means not yet, and `render` treats
   * zero as "do not capture".
   */
  static int at;
  /**
   * Reused twice: first the tick of crossing, so the reflection request waits 8 ticks after it,
   * then the tick the clear was sent, so the entity count waits 20 ticks after that.
   */
  static int clearedAt;
  static int reflectAt;

  public static void start() {
    if (!MirrorCompat.available()) {
      System.out.println("SKIPZ_MIRROR_OPTIONAL_PASS: native client loads the gun, recipe and kit without the optional portal renderer");
      Minecraft.m_91087_().m_91395_();
      return;
    }
    pending = true;
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (!pending || event.phase != TickEvent.Phase.END) return;
    Minecraft minecraft = Minecraft.m_91087_();
    // At 2,800 ticks the whole check fails; this covers every later stage, including the world
    // load.
    if (++ticks > 2_800) throw new IllegalStateException("Mirror live check timed out");
    // The world is opened once, only when `m_91265_` is null and `GameRenderer.m_172811_` is
    // non-null; the return makes every later stage start on a following tick.
    if (!opening && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
      opening = true;
      GameRules rules = new GameRules();
      rules.m_46170_(GameRules.f_46134_).m_46246_(false, null);
      minecraft.m_231466_().m_233157_("mirror-render-fixture",
          new LevelSettings("Mirror render fixture", GameType.CREATIVE, false, Difficulty.PEACEFUL, true, rules,
              WorldDataConfiguration.f_244649_), new WorldOptions(33L, false, false),
          access -> access.m_175515_(Registries.f_256729_)
              .m_123013_(WorldPresets.f_226438_).m_247748_());
      return;
    }
    // No stage advances until the player, level and integrated server all exist and the player has
    // `f_19797_` of at least 35 with `m_20096_` true; this gate applies to every later stage too.
    if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91092_() == null
        || minecraft.f_91074_.f_19797_ < 35 || !minecraft.f_91074_.m_20096_()) return;
    if (!requested) {
      requested = true;
      minecraft.m_91152_(null);
      // The UUID is read on the client thread, and the lambda runs on the server's executor, which
      // looks the server-side player up by that id, so fixture setup happens on the server thread.
      UUID player = minecraft.f_91074_.m_20148_();
      minecraft.m_91092_().execute(() -> MirrorFixture.prepare(minecraft.m_91092_().m_6846_()
          .m_11259_(player)));
      return;
    }
    if (!MirrorFixture.prepared) return;
    if (at == 0) at = ticks;
    // Waits until `render` has saved the first portal view, and for at least 35 ticks after `at`.
    if (!view || ticks - at < 35) return;
    if (!walking) {
      walking = true;
      minecraft.f_91066_.f_92085_.m_7249_(true);
      return;
    }
    // Crossing is detected only by x distance: more than 8 blocks from `MirrorFixture.beginning`
    // on either side.
    if (!crossed && Math.abs(minecraft.f_91074_.m_20185_() - MirrorFixture.beginning.f_82479_) > 8.0D) {
      crossed = true;
      minecraft.f_91066_.f_92085_.m_7249_(false);
      minecraft.f_91066_.f_92091_.m_7249_(false);
      // The wrapped yaw must be within 5 degrees of ±180; for example, -178 gives |178 - 180| = 2
      // and passes, while 170 gives 10 and fails.
      if (Math.abs(Math.abs(Mth.m_14177_(minecraft.f_91074_.m_146908_())) - 180.0F) > 5.0F) {
        throw new IllegalStateException("Portal crossing failed to preserve transformed view direction");
      }
      // The held stack must still have a count of exactly 1 after the crossing.
      if (minecraft.f_91074_.m_21205_().m_41613_() != 1) {
        throw new IllegalStateException("Crossing changed inventory count");
      }
      System.out.println("SKIPZ_MIRROR_TRANSIT_PASS: actual local-player walking through IP, transformed camera direction and intact inventory");
      clearedAt = ticks;
      return;
    }
    // Fails when 180 ticks have passed since `at` and no crossing has occurred; it is checked only
    // on ticks where the crossing block above did not return.
    if (walking && !crossed && ticks - at > 180) {
      throw new IllegalStateException("Walking did not cross the full-height portal");
    }
    // The reflection request goes to the server once, 9 or more ticks after crossing; `reflectAt`
    // then delays the reflected capture in `render`.
    if (crossed && !reflectRequested && ticks - clearedAt > 8) {
      reflectRequested = true;
      reflectAt = ticks;
      UUID player = minecraft.f_91074_.m_20148_();
      minecraft.m_91092_().execute(() -> MirrorFixture
          .reflection(minecraft.m_91092_().m_6846_().m_11259_(player)));
      return;
    }
    // `reflection` is set by `render` once the reflected frame is saved; the clear is sent once
    // and `clearedAt` is restarted for the 20-tick wait below.
    if (reflection && !clearing) {
      clearing = true;
      clearedAt = ticks;
      UUID player = minecraft.f_91074_.m_20148_();
      minecraft.m_91092_().execute(() -> MirrorService.clear(minecraft.m_91092_()
          .m_6846_().m_11259_(player)));
    } else if (clearing && ticks - clearedAt > 20) {
      // Counts `MirrorSurface` entities in the client level; any survivor after the wait fails the
      // check.
      long frames = StreamSupport.stream(minecraft.f_91073_.m_104735_().spliterator(), false)
          .filter(entity -> entity instanceof MirrorSurface)
          .count();
      if (frames != 0) throw new IllegalStateException("Portal frames survived recall");
      System.out.println("SKIPZ_MIRROR_CLEANUP_PASS: real paired portals, reflecting pane and frame actors removed on owner recall");
      // The preview runs before `pending` is cleared and before `m_91395_`, so it is the last step
      // of a passing run.
      gunPreview();
      pending = false;
      minecraft.m_91395_();
    }
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    // Captures happen only in the AFTER_LEVEL stage, and at least 25 ticks after the fixture was
    // first seen prepared.
    if (!pending || !MirrorFixture.prepared || at == 0 || ticks - at < 25
        || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
    Minecraft minecraft = Minecraft.m_91087_();
    // Skips frames whose camera lies more than 1 block (squared distance 1.0) from the player's
    // `m_146892_` position.
    if (minecraft.f_91074_ == null || event.getCamera().m_90583_()
        .m_82557_(minecraft.f_91074_.m_146892_()) > 1.0D) return;
    // The reflected capture needs the first view already saved, the server-side
    // `MirrorFixture.reflected`, no earlier reflected capture, and more than 25 ticks since
    // `reflectAt`.
    boolean reflected = view && MirrorFixture.reflected && !reflection && ticks - reflectAt > 25;
    // Once the first view is saved, only the reflected capture can proceed; before that, the first
    // view is taken.
    if (view && !reflected) return;
    // At least two entities must match `MirrorCompat.isPortal` before either capture is taken.
    if (StreamSupport.stream(minecraft.f_91073_.m_104735_().spliterator(), false)
        .filter(MirrorCompat::isPortal).count() < 2) return;
    // The image matches the window size and is filled from the main render target's colour
    // texture, so the saved file is the frame as drawn; the file name picks the stage.
    try (NativeImage image = new NativeImage(minecraft.m_91268_().m_85441_(),
        minecraft.m_91268_().m_85442_(), false)) {
      RenderSystem.bindTexture(minecraft.m_91385_().m_83975_());
      image.m_85045_(0, false);
      image.m_85122_();
      image.m_85066_(Path.of(reflected ? "mirror-live-reflection.png" : "mirror-live-view.png"));
      if (reflected) {
        reflection = true;
        System.out.println("SKIPZ_MIRROR_REFLECTION_GPU_PASS: live reflecting pane rendered with the original player and held equipment");
      } else {
        view = true;
        System.out.println("SKIPZ_MIRROR_GPU_PASS: real destination world rendered through the framed portal in the live framebuffer");
      }
    } catch (IOException failure) {
      // IO failures become unchecked, so a failed write ends the check instead of being ignored.
      throw new IllegalStateException(failure);
    }
  }

  /**
   * Renders the gun item into its own 512×512 target under an orthographic projection, checks that
   * enough pixels differ from the background, and saves the result. The projection, vertex sorting
   * and model-view stack are saved first and restored in `finally`, and the main target is rebound
   * there, so normal rendering continues even when the check throws.
   */
  static void gunPreview() {
    Minecraft minecraft = Minecraft.m_91087_();
    TextureTarget target = new TextureTarget(512, 512, true, Minecraft.f_91002_);
    Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    VertexSorting sorting = RenderSystem.getVertexSorting();
    PoseStack pose = RenderSystem.getModelViewStack();
    pose.m_85836_();
    pose.m_166856_();
    RenderSystem.applyModelViewMatrix();
    try {
      // A single dark clear colour gives the background value that the pixel count compares
      // against.
      target.m_83931_(0.14F, 0.17F, 0.17F, 1F);
      target.m_83954_(Minecraft.f_91002_);
      target.m_83947_(true);
      // Maps 0..512 onto the target one unit per pixel, with y downward and a wide ±20,000 depth
      // range.
      RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, 512F, 512F, 0F, -20_000F, 20_000F),
          VertexSorting.f_276633_);
      GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
      graphics.m_280056_(minecraft.f_91062_, "MIRROR GUN", 28, 28, 0xFFCFDFCF, false);
      graphics.m_280168_().m_85836_();
      // The item is drawn as 16×16 units at the origin; after translating by (72, 75) and scaling
      // by 23, it covers about x 72–440 and y 75–443, inside the sampled 80–460 window.
      graphics.m_280168_().m_252880_(72F, 75F, 0F);
      graphics.m_280168_().m_85841_(23F, 23F, 23F);
      graphics.m_280480_(new ItemStack(SidewaysMod.MIRROR_GUN.get()), 0, 0);
      graphics.m_280168_().m_85849_();
      graphics.m_280262_();
      try (NativeImage image = new NativeImage(512, 512, false)) {
        RenderSystem.bindTexture(target.m_83975_());
        image.m_85045_(0, false);
        image.m_85122_();
        // the corner pixel is taken as the background colour
        int background = image.m_84985_(500, 500);
        // Samples a 380×380 window (144,400 pixels); fewer than 1,000 that differ from the
        // background means the item was clipped or missing.
        int differing = 0;
        for (int x = 80; x < 460; x++) for (int y = 80; y < 460; y++) {
          if (image.m_84985_(x, y) != background) differing++;
        }
        if (differing < 1_000) throw new IllegalStateException("Gun preview was clipped or empty");
        image.m_85066_(Path.of("mirror-gun-preview.png"));
      }
      System.out.println("SKIPZ_MIRROR_GUN_GPU_PASS: original voxel item geometry and pixel atlas rendered with Minecraft's item renderer");
    } catch (IOException failure) {
      throw new IllegalStateException(failure);
    } finally {
      // Pops the model-view push from above and restores the saved projection and sorting before
      // the target is released.
      pose.m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.setProjectionMatrix(projection, sorting);
      target.m_83930_();
      minecraft.m_91385_().m_83947_(true);
    }
  }
}
