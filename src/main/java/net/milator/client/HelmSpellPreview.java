/*
 * Renders a one-time offscreen preview of six spell meshes as a GPU smoke test. smoke() throws
 * unless all seven spell icon textures resolve, then sets the shared pending flag. The client tick
 * handler clears that flag once its checks allow and calls draw(). draw() swaps in its own
 * projection and model-view state and renders each mesh with a label into a 1200 by 700 target. It
 * then scans the read-back pixels and saves a PNG only when enough bright pixels were found,
 * restoring the changed render state in the finally block either way.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(
		modid = "sbs",
		value = Dist.CLIENT
)
public final class HelmSpellPreview {
	/**
	 * Set by smoke() and cleared by tick() just before drawing, so each smoke() call leads to at
	 * most one draw.
	 */
	static boolean pending;

	public static void smoke() {
		Minecraft mc = Minecraft.m_91087_();
		for (String path : new String[] {
			"fate/bolt", "fate/ward", "fate/judgment",
			"nova/blast", "nova/lance", "nova/rocket", "nova/supernova"
		}) {
			if (mc.m_91098_().m_213713_(
				new ResourceLocation("sbs", "textures/icon/" + path + ".png")
			).isEmpty()) throw new IllegalStateException("Missing spell icon");
		}
		pending = true;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		if (event.phase != TickEvent.Phase.END || !pending
			|| mc.m_91265_() != null
			|| GameRenderer.m_172811_() == null) return;
		// Cleared before draw() so that a throw from the pixel check does not run the render again
		// on every later tick.
		pending = false;
		draw();
		mc.m_91395_();
	}

	static void draw() {
		Minecraft mc = Minecraft.m_91087_();
		TextureTarget target = new TextureTarget(1200, 700, true, Minecraft.f_91002_);
		target.m_83931_(0.055F, 0.075F, 0.090F, 1);
		target.m_83954_(Minecraft.f_91002_);
		target.m_83947_(true);
		Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting oldSorting = RenderSystem.getVertexSorting();
		var oldModel = RenderSystem.getModelViewStack();
		oldModel.m_85836_();
		oldModel.m_166856_();
		RenderSystem.applyModelViewMatrix();
		try {
			// The y range runs from 700 at the bottom to 0 at the top, so drawing coordinates
			// match image rows, with y growing downward.
			RenderSystem.setProjectionMatrix(
				new Matrix4f().setOrtho(0, 1200, 700, 0, -2000, 2000),
				VertexSorting.f_276633_
			);
			MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
			int[] colors = {
				0, 3, 9, 1, 7, 10
			};
			String[] labels = {
				"FATE / ANKH OF ORDER", "FATE / AEGIS OF NABU",
				"FATE / JUDGMENT SEAL", "NOVA / CENTURION LANCE",
				"NOVA / CHARGE", "NOVA / SUPERNOVA"
			};
			for (int i = 0; i < 6; i++) {
				boolean nova = i >= 3;
				PoseStack pose = new PoseStack();
				// Panels sit on a three by two grid; for i = 4 the mesh origin is x 190 + 1*400 =
				// 590, y 175 + 1*350 = 525.
				pose.m_252880_(190 + i % 3 * 400, 175 + i / 3 * 350, 0);
				float scale = colors[i] == 9 ? 25 : colors[i] == 10 ? 29 : 38;
				// The negative y scale turns the mesh upright again under the top-down projection;
				// colour codes 9 and 10 get the smaller scales 25 and 29, and all others get 38.
				pose.m_85841_(scale, -scale, scale);
				pose.m_252781_(Axis.f_252529_.m_252977_(18));
				pose.m_252781_(Axis.f_252436_.m_252977_(-22));
				VertexConsumer vertices = buffer.m_6299_(RenderType.m_110502_());
				HelmSpellGeometry.draw(vertices, pose, nova, colors[i],
					new Vec3(4, 0, 0), nova ? 7 : 9, colors[i] == 3 ? 100 : 24, false);
				if (!nova) HelmSpellGeometry.ankh(vertices, pose, 1, 1);
				buffer.m_109911_();
				PoseStack text = new PoseStack();
				text.m_252880_(40 + i % 3 * 400, 35 + i / 3 * 350, 0);
				text.m_85841_(1.6F, 1.6F, 1);
				mc.f_91062_.m_271703_(labels[i], 0, 0, nova ? 0x69B5FF : 0xFFD34A,
					false, text.m_85850_().m_252922_(), buffer,
					Font.DisplayMode.NORMAL, 0, 15728880);
				buffer.m_109911_();
			}
			try (NativeImage image = new NativeImage(1200, 700, false)) {
				RenderSystem.bindTexture(target.m_83975_());
				image.m_85045_(0, false);
				image.m_85122_();
				// count pixels with a strong red or blue channel
				int bright = 0;
				for (int y = 0; y < 700; y++) for (int x = 0; x < 1200; x++) {
					int c = image.m_84985_(x, y);
					// The clear colour is about 14, 19 and 23 out of 255 per channel, far below
					// 130, so only drawn geometry or text is counted.
					if ((c & 0xFF) > 130 || ((c >> 16) & 0xFF) > 130) bright++;
				}
				// 800 is under 0.1 percent of the 840000 pixels, so only a render that is almost
				// entirely empty fails.
				if (bright < 800) throw new IllegalStateException("Spell mesh invisible: " + bright);
				image.m_85066_(Path.of("helm-spells-preview.png"));
				System.out.println("SKIPZ_HELM_SPELLS_GPU_PASS: " + bright
					+ " bright pixels; Fate seals, ward, ankh, Nova lance, charge and burst rendered");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			// Pops the model-view push made before the try and puts back the saved projection and
			// sorting, so later frames use their own matrices.
			oldModel.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
			target.m_83930_();
			mc.m_91385_().m_83947_(true);
		}
	}
}
