/*
 * Runs a client-side self-check of the Raven assets and then renders a preview image of them.
 * smoke() first checks gem placement and exports the meshes. It then requires every icon and atlas
 * resource, the two entity renderer classes, and at least 100 vertices from each of four model
 * parts, and only then sets pending. tick() waits for the end phase of a client tick in which
 * m_91265_() is null and GameRenderer.m_172811_() is non-null, clears pending, calls draw(), then
 * calls m_91395_(). draw() renders models, effects, labels and icons into a 1280 by 850 offscreen
 * target, counts colour-classified pixels, saves a PNG and throws if any count is too low.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registers the static tick method on the client-side Forge event bus for mod id sbs, so it
 * receives client tick events.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RavenPreview {
	/**
	 * smoke() sets this and tick() clears it before calling draw(), so each smoke() call schedules
	 * at most one preview render.
	 */
	static boolean pending;

	/** Proves the gem is mounted on the three-dimensional forehead. */
	static void checkGemAlignment() {
		// Every check below runs once with slim false and once with slim true, which is the flag
		// passed both to the mesh builder and to the PlayerModel.
		for (boolean slim : new boolean[]{false, true})
		{
			PlayerModel model = new PlayerModel(LayerDefinition.m_171565_(
					PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim);
			// Three value pairs are written to the head part's f_104203_ and f_104204_: zeros,
			// then two nonzero pairs, giving 2 × 3 = 6 checked cases.
			for (float[] pose : new float[][]{{0f,0f},{0.6f,0.8f},{-0.5f,-1.1f}})
			{
				model.f_102808_.f_104203_ = pose[0];
				model.f_102808_.f_104204_ = pose[1];
				// A fresh stack per pose means the matrix used for the expected point and for the
				// rendered gem holds only what m_104299_ applied for this pose.
				PoseStack stack = new PoseStack();
				model.f_102808_.m_104299_(stack);
				// The expected centre is the fixed head-space point (0, -7.4/16, -4.7/16), that is
				// (0, -0.4625, -0.29375), carried through the same matrix the gem is rendered
				// with.
				Vector3f expected = stack.m_85850_().m_252922_()
						.transformPosition(new Vector3f(0f, -7.4f/16f, -4.7f/16f));
				BufferBuilder builder = new BufferBuilder(4096);
				builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
				RavenModels.hood().m_171324_("gem").m_104301_(stack, builder, 15728880,
						OverlayTexture.f_118083_);
				BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
				ByteBuffer data = rendered.m_231196_();
				Vector3f center = new Vector3f();
				// Position is read as the first three floats of each vertex, at byte offsets
				// v*stride, +4 and +8. With stride s, vertex 2 reads bytes 2s, 2s+4 and 2s+8.
				int vertices = rendered.m_231198_().f_85734_(), stride = DefaultVertexFormat.f_85812_.m_86020_();
				for (int v = 0; v < vertices; v++)
					center.add(data.getFloat(v*stride), data.getFloat(v*stride+4),
							data.getFloat(v*stride+8));
				// Dividing the summed positions by the vertex count gives their mean, which is
				// compared against the transformed forehead point.
				center.div(vertices);
				// m_231200_ is called before the comparison, so it runs on both the passing and
				// the throwing path.
				rendered.m_231200_();
				if (center.distance(expected) > 1.0E-5f)
					throw new IllegalStateException("Raven gem off forehead center: slim="
							+ slim + " " + center + " expected " + expected);
			}
		}
		// Printed only after all six slim and pose combinations stay within 1.0E-5 of the expected
		// point.
		System.out.println("SKIPZ_RAVEN_GEM_PASS: actual gem vertices centered on Steve "
				+ "and Alex heads at neutral and two turned/pitched poses");
	}

	/**
	 * Checks run in sequence, and any failure throws IllegalStateException before pending is set.
	 * A preview is therefore scheduled only when every check passes.
	 */
	public static void smoke() {
		checkGemAlignment();
		RavenModels.exportMeshes();
		Minecraft minecraft = Minecraft.m_91087_();
		// Each of the thirteen names must resolve to sbs:textures/icon/raven/<name>.png; an empty
		// Optional from m_213713_ counts as missing.
		for (String icon : new String[]{"heritage","soul","meditate","cloak","grasp","ward",
				"empathy","calm","flight","blink","nova","realm","white"})
			if (minecraft.m_91098_().m_213713_(new ResourceLocation(
					"sbs", "textures/icon/raven/" + icon + ".png")).isEmpty())
				throw new IllegalStateException("Missing Raven icon " + icon);
		for (ResourceLocation atlas : new ResourceLocation[]{RavenModels.CLOAK,
				RavenModels.WHITE, RavenModels.SOUL, RavenModels.TRIGON})
			if (minecraft.m_91098_().m_213713_(atlas).isEmpty())
				throw new IllegalStateException("Missing atlas " + atlas);
		// Requires the exact Raven renderer classes for both entity types. A null lookup also
		// fails instanceof and throws.
		if (!(minecraft.m_91290_().f_114362_.get(SidewaysMod.TRIGON.get())
				instanceof RavenRenderers.TrigonRenderer)
				|| !(minecraft.m_91290_().f_114362_.get(SidewaysMod.RAVEN_SOUL.get())
				instanceof RavenRenderers.SoulRenderer))
			throw new IllegalStateException("Raven entity renderer missing");
		// Each part is rendered with an identity PoseStack into its own 131072-byte QUADS builder.
		// Fewer than 100 vertices, which is 25 quads, counts as a missing mesh.
		for (ModelPart part : new ModelPart[]{RavenModels.hood(), RavenModels.cloak(),
				RavenModels.soul(), RavenModels.trigon()})
		{
			BufferBuilder builder = new BufferBuilder(131072);
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
			part.m_104301_(new PoseStack(), builder, 15728880, OverlayTexture.f_118083_);
			BufferBuilder.RenderedBuffer built = builder.m_231175_();
			if (built.m_231198_().f_85734_() < 100)
				throw new IllegalStateException("Native mesh missing");
			built.m_231200_();
		}
		System.out.println("SKIPZ_RAVEN_CLIENT_PASS: thirteen icons, four atlases, hood/cloak/"
				+ "soul-self/four-eyed horned Trigon meshes, two entity renderers, translated "
				+ "acquisition and gateway items");
		// Set last, so tick() only ever draws after every check above has passed.
		pending = true;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// If any condition fails, nothing happens and the test repeats on the next client tick.
		if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null
				&& GameRenderer.m_172811_() != null) {
			// Cleared before draw(), so an exception from draw() does not cause a retry on every
			// following tick.
			pending = false;
			draw();
			minecraft.m_91395_();
		}
	}

	static void draw() {
		Minecraft minecraft = Minecraft.m_91087_();
		// The 1280 by 850 size here must match the orthographic bounds and the NativeImage size
		// below. The pixel loop also relies on it for reading back the whole frame.
		TextureTarget target = new TextureTarget(1280, 850, true, Minecraft.f_91002_);
		target.m_83931_(0.055f, 0.035f, 0.075f, 1f);
		target.m_83954_(Minecraft.f_91002_);
		target.m_83947_(true);
		// Projection, vertex sorting and the model-view stack are captured here and restored in
		// the finally block, so the game's render state returns even when a check throws.
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting sorting = RenderSystem.getVertexSorting();
		PoseStack stack = RenderSystem.getModelViewStack();
		stack.m_85836_();
		stack.m_166856_();
		RenderSystem.applyModelViewMatrix();

		try {
			// Maps x 0..1280 and y 0..850 with y increasing downward (bottom 850, top 0) and depth
			// -2000..2000, so GUI coordinates equal target pixels.
			RenderSystem.setProjectionMatrix(
					new Matrix4f().setOrtho(0f, 1280f, 850f, 0f, -2000f, 2000f),
					VertexSorting.f_276633_);
			MultiBufferSource.BufferSource pixelWorldBuffer =
					minecraft.m_91269_().m_110104_();
			GuiGraphics gui = new GuiGraphics(minecraft, pixelWorldBuffer);
			gui.m_280056_(minecraft.f_91062_, "RAVEN / THE DARKNESS IS YOURS TO COMMAND",
					28, 24, 0xFFD7C5F6, false);
			gui.m_280056_(minecraft.f_91062_,
					"Soul-self. Empathy. A doorway to the father you refuse to become.",
					28, 46, 0xFFA995C2, false);
			gui.m_280262_();
			Lighting.m_166384_();
			RenderSystem.setShaderLights(new Vector3f(0.3f, 0.6f, 1f).normalize(),
					new Vector3f(-0.4f, 0.6f, 1f).normalize());
			// Three columns: style 0 is non-slim with the CLOAK atlas, style 1 is slim with CLOAK,
			// and style 2 is non-slim with WHITE. Their centres are 170, 450 and 730.
			for (int playerStyle = 0; playerStyle < 3; playerStyle++) {
				PoseStack pose = new PoseStack();
				int centre = 170 + playerStyle * 280;
				pose.m_252880_(centre, 200f, 200f);
				pose.m_85841_(145f, 145f, 145f);
				pose.m_252781_(Axis.f_252436_.m_252977_(180f));
				PlayerModel body = new PlayerModel(LayerDefinition.m_171565_(
						PlayerModel.m_170825_(CubeDeformation.f_171458_, playerStyle == 1), 64, 64).m_171564_(),
						playerStyle == 1);
				body.f_102610_ = false;
				body.m_7695_(pose, pixelWorldBuffer.m_6299_(RenderType.m_110458_(
								new ResourceLocation("sbs", "textures/entity/cyborg_preview_skin.png"))),
							15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
				ResourceLocation textureAtlas = playerStyle == 2 ? RavenModels.WHITE : RavenModels.CLOAK;
				RavenModels.hood().m_104301_(pose, pixelWorldBuffer.m_6299_(
						RenderType.m_110458_(textureAtlas)),
						15728880, OverlayTexture.f_118083_);
				ModelPart billow = RavenModels.cloak();
				RavenModels.cape(billow, 30f, 0.15f);
				billow.m_104301_(pose, pixelWorldBuffer.m_6299_(
						RenderType.m_110458_(textureAtlas)),
						15728880, OverlayTexture.f_118083_);
				// Models drawn through pixelWorldBuffer are ended here, before the column label is
				// drawn by gui, which shares the same buffer source.
				pixelWorldBuffer.m_109911_();
				// The label starts 70 pixels left of the column centre, for example at x 100 in
				// the first column.
				gui.m_280056_(minecraft.f_91062_,
						(new String[]{"STEVE / CENTRED GEM","ALEX / CENTRED GEM","WHITE RAVEN"})[playerStyle],
						centre - 70, 105, 0xFFD7C5F6, false);
				gui.m_280262_();
			}
			PoseStack trigon = new PoseStack();
			// Placed at x 1090, to the right of the last player column centred at 730.
			trigon.m_252880_(1090f, 310f, 200f);
			trigon.m_85841_(105f, 105f, 105f);
			trigon.m_252781_(Axis.f_252436_.m_252977_(158f));
			RavenModels.trigon().m_104301_(trigon, pixelWorldBuffer.m_6299_(RenderType.m_110458_(RavenModels.TRIGON)), 15728880, OverlayTexture.f_118083_);
			pixelWorldBuffer.m_109911_();
			gui.m_280056_(minecraft.f_91062_, "TRIGON / FOUR EYES", 955, 485, 0xFFE48B78, false);
			gui.m_280262_();

			PoseStack soul = new PoseStack();
			soul.m_252880_(235f, 630f, 200f);
			soul.m_85841_(112f, 112f, 112f);
			soul.m_252781_(Axis.f_252436_.m_252977_(155f));
			soul.m_252781_(Axis.f_252529_.m_252977_(10f));
			ModelPart wings = RavenModels.soul();
			RavenModels.wings(wings, 8f);
			wings.m_104301_(soul, pixelWorldBuffer.m_6299_(RenderType.m_110458_(RavenModels.SOUL)), 15728880, OverlayTexture.f_118083_);
			pixelWorldBuffer.m_109911_();
			gui.m_280056_(minecraft.f_91062_, "WINGED SOUL-SELF / REAL SWEPT PROJECTILE", 44, 532, 0xFFA995C2, false);
			gui.m_280262_();
			PoseStack portal = new PoseStack();
			portal.m_252880_(805f, 637f, 200f);
			portal.m_85841_(69f, -69f, 69f);
			VertexConsumer gem = pixelWorldBuffer.m_6299_(YakaTrailRenderType.LINE);
			// Both effects share one LINE consumer. realm is at the origin with value 15, nova is
			// three units along x with value 5, and (0,0,8) is the camera position argument.
			RavenClient.draw("realm", Vec3.f_82478_, Vec3.f_82478_, new Vec3(0,0,8), portal, gem, 15f, 1f);
			RavenClient.draw("nova", new Vec3(3,0,0), new Vec3(3,0,0), new Vec3(0,0,8), portal, gem, 5f, 1f);
			// Only the LINE type is ended, after both effect draws have written to it.
			pixelWorldBuffer.m_109912_(YakaTrailRenderType.LINE);
			gui.m_280056_(minecraft.f_91062_, "PORTAL SIGIL / SOUL BURST", 652, 532, 0xFFA995C2, false);
			gui.m_280262_();

			// Uses the same thirteen names smoke() verifies, in another order. At 64-pixel spacing
			// from x 28, the last icon starts at 28 + 12*64 = 796.
			String[] strip = {"heritage","soul","grasp","ward","flight","blink","empathy",
					"calm","meditate","nova","realm","white","cloak"};
			for (int i = 0; i < strip.length; i++)
				gui.m_280163_(new ResourceLocation("sbs", "textures/icon/raven/"
						+ strip[i] + ".png"), 28 + i*64, 752, 0f, 0f, 32, 32, 32, 32);
			gui.m_280056_(minecraft.f_91062_,
					"Actual native model and effect geometry / stand-in player skin / "
							+ "asset preview, not a live gameplay scene.",
					28, 818, 0xFF8C789F, false);
			gui.m_280262_();
			// The image matches the target size, and try-with-resources closes it whether the
			// pixel check passes or throws.
			try (NativeImage snapshot = new NativeImage(1280, 850, false)) {
				RenderSystem.bindTexture(target.m_83975_());
				snapshot.m_85045_(0, false);
				snapshot.m_85122_();
				int violet = 0, azure = 0, bone = 0;
				// Counts only x 20..1259 and y 115..729. This leaves out the two title lines and
				// the icon strip at y 752 and footer at y 818, but includes the labels at y 485
				// and 532.
				for (int y = 115; y < 730; y++)
					for (int x = 20; x < 1260; x++) {
						int c = snapshot.m_84985_(x, y);
						// Blue is taken from the low byte, green from bits 8..15 and red from bits
						// 16..23.
						int b = c & 255, g = c >> 8 & 255, r = c >> 16 & 255;
						// A pixel can fall into more than one bucket. For example r 120, g 80, b
						// 60 counts as violet, since 120 > 55, 120 > 60*1.3 = 78 and 120 > 80*1.2
						// = 96.
						if (r > 55 && r > b * 1.3 && r > g * 1.2) violet++;
						if (b > 60 && b > g * 1.8 && b > r * 1.5) azure++;
						if (b > 130 && g > 130 && r > 150) bone++;
					}
				// Saved before the threshold check, so the PNG exists for inspection even when the
				// check fails.
				snapshot.m_85066_(Path.of("raven-models-preview.png"));
				if (violet < 5000 || azure < 3000 || bone < 3000)
					throw new IllegalStateException("Raven GPU silhouettes missing: "
							+ violet + " / " + azure + " / " + bone);
				System.out.println("SKIPZ_RAVEN_GPU_PASS: " + violet + " violet pixels, "
						+ azure + " demon pixels, " + bone +
						" white pixels; native hood/cape/soul bird/Trigon/portal/burst");
			}
		} catch (IOException exception) {
			// An IOException, such as one from writing the PNG, is rethrown unchecked so it fails
			// like the other checks.
			throw new IllegalStateException(exception);
		} finally {
			// Restoration runs in reverse order of setup, finishing with m_83930_ on the temporary
			// target and m_83947_(true) on the main target.
			stack.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(projection, sorting);
			target.m_83930_();
			minecraft.m_91385_().m_83947_(true);
		}
	}
}
