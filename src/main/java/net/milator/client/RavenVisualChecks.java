/*
 * Runs geometry checks without producing a preview: eleven effects at three values each, the soul
 * mesh at three wing ages, twenty soul headings and the wake sample bound. Any failure throws
 * IllegalStateException. After every check passes it prints a marker and calls m_91395_().
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class RavenVisualChecks {
	static void run() {
		int effects = 0;
		Vec3 camera = new Vec3(4, 3, 8);
		// 11 effects × 3 values make effects equal 33 in the marker line.
		for (String effect : new String[]{"grasp","ward","empathy","meditate","blink",
				"realm","nova","white","calm","soul_hit","ward_hit"})
			for (float progress : new float[]{1f,10f,20f}) {
				BufferBuilder buffer = new BufferBuilder(262144);
				buffer.m_166779_(VertexFormat.Mode.QUADS,
						DefaultVertexFormat.f_85815_);
				RavenClient.draw(effect, Vec3.f_82478_, new Vec3(1,2,4), camera,
						new PoseStack(), buffer, progress, 1f);
				BufferBuilder.RenderedBuffer built = buffer.m_231175_();
				// This buffer uses f_85815_, not the f_85812_ used for models, so finite() is
				// given the format whose stride matches.
				finite(built, DefaultVertexFormat.f_85815_);
				built.m_231200_();
				effects++;
			}
		ModelPart soul = RavenModels.soul();
		float[] ages = {0f, 8f, 16f};
		for (float age : ages) {
			RavenModels.wings(soul, age);
			BufferBuilder buffer = new BufferBuilder(1 << 16);
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
			soul.m_104301_(new PoseStack(), buffer, 15728880, OverlayTexture.f_118083_);
			BufferBuilder.RenderedBuffer built = buffer.m_231175_();
			finite(built, DefaultVertexFormat.f_85812_);
			built.m_231200_();
		}
		// After heading and the -1 model scale, the mesh's -Z axis must follow the velocity.
		for (float yaw : new float[]{0f, 90f, 180f, 270f})
			for (float pitch : new float[]{-90f,-60f,0f,60f,90f}) {
				Vec3 direction = Vec3.m_82498_(pitch, yaw);
				PoseStack stack = new PoseStack();
				RavenRenderers.SoulRenderer.heading(stack, direction);
				stack.m_85841_(1f, -1f, -1f);
				Vector3f tail = stack.m_85850_().m_252922_().transformDirection(
						new Vector3f(0f, 0f, -1f));
				if (new Vec3(tail.x, tail.y, tail.z).m_82557_(direction) > 1.0E-8d)
					throw new IllegalStateException("Soul mesh points away from velocity");
			}
		ArrayDeque wake = new ArrayDeque<>();
		// 100 samples one unit apart must leave at most 10 entries in the deque.
		for (int i = 0; i < 100; i++) RavenClient.sample(wake, new Vec3(i,0,0), i);
		if (wake.size() > 10)
			throw new IllegalStateException("Unbounded Raven wake");
		// A jump from x 99 to x 300 must reduce the deque to only the new sample.
		RavenClient.sample(wake, new Vec3(300,0,0), 100);
		if (wake.size() != 1)
			throw new IllegalStateException("Raven teleport wake stretches across the world");
		System.out.println("SKIPZ_RAVEN_REFRESH_CLIENT_PASS: " + effects +
				" finite effect meshes, animated soul model, 20 headings including vertical shots, bounded teleport-safe wake; no preview generated");
		Minecraft.m_91087_().m_91395_();
	}

	/**
	 * Requires at least 4 vertices (one quad) and checks only the first three floats of each
	 * vertex. With stride s, vertex 2 reads bytes 2s, 2s+4 and 2s+8.
	 */
	static void finite(BufferBuilder.RenderedBuffer buffer, VertexFormat format) {
		int vertices = buffer.m_231198_().f_85734_();
		if (vertices < 4) throw new IllegalStateException("Empty Raven geometry");
		ByteBuffer data = buffer.m_231196_();
		for (int vertex=0; vertex<vertices; vertex++) for (int coordinate=0;
				coordinate<3; coordinate++) if (!Float.isFinite(data.getFloat(
						vertex*format.m_86020_() + coordinate*4)))
			throw new IllegalStateException("Nonfinite Raven geometry");
	}
}
