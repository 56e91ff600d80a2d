/*
 * Draws a fading effect for RedTornadoEffectEntity out of thin tubes and flat rings, and the
 * entity's kind picks the shape. The render override turns the entity's age into a fraction of its
 * life and draws nothing once that fraction reaches 1. For kinds 3, 5, 7 and 8 it first shifts the
 * drawing to a point on the owner, then calls geometry. geometry builds each shape from tube, ring
 * and wake. All of these end in quad and vertex, so every shape goes out as groups of four
 * vertices that share the same three fixed values and differ only in alpha.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.milator.RedTornadoEffectEntity;

public final class RedTornadoEffectRenderer extends EntityRenderer<RedTornadoEffectEntity> {
	public RedTornadoEffectRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(RedTornadoEffectEntity entity) {
		return RedTornadoClient.SKIN;
	}

	@Override
	public void m_7392_(RedTornadoEffectEntity entity, float yaw, float partialTick, PoseStack pose,
			MultiBufferSource buffers, int light) {
		float age = entity.age(partialTick);
		// The fraction of life used so far. For example, age 10 with life 40 gives 0.25. The
		// fraction is capped at 1, so the check below ends drawing once the life is over.
		float fraction = Math.min(1.0F, age / entity.life());
		if (fraction >= 1.0F) {
			return;
		}
		pose.m_85836_();
		Vec3 vector = entity.vector();
		// These kinds follow their owner instead of staying where they were spawned
		if (entity.kind() == 3 || entity.kind() == 7 || entity.kind() == 8 || entity.kind() == 5) {
			Entity owner = entity.m_9236_().m_6815_(entity.ownerId());
			if (owner != null) {
				// The offset is the owner's interpolated position, raised by 1.0 (or by half of
				// m_20206_ for kind 5), minus the entity's own interpolated position. The shape is
				// therefore drawn around the owner rather than where the entity was spawned.
				Vec3 offset = owner.m_20318_(partialTick)
						.m_82520_(0.0, entity.kind() == 5 ? owner.m_20206_() * 0.5 : 1.0,
								0.0)
						.m_82546_(entity.m_20318_(partialTick));
				pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
				if (entity.kind() == 5) {
					Vec3 velocity = owner.m_20184_();
					// For kind 5 the trail vector is rebuilt from the owner and scaled by -1.8. It
					// uses m_20184_ when its m_82556_ is above 0.01 and falls back to m_20154_
					// otherwise.
					vector = (velocity.m_82556_() > 0.01 ? velocity.m_82541_() : owner.m_20154_()).m_82490_(-1.8);
				}
			}
		}
		// Opacity stays at 1 until fraction reaches 0.8 and then falls linearly to 0. For example,
		// fraction 0.9 gives 0.5.
		float opacity = Math.min(1.0F, (1.0F - fraction) * 5.0F);
		geometry(entity.kind(), vector, age, fraction, opacity, pose,
				buffers.m_6299_(RenderType.m_110502_()));
		pose.m_85849_();
	}

	static void geometry(int kind, Vec3 vector, float age, float fraction, float opacity, PoseStack pose,
			VertexConsumer consumer) {
		if (kind == 7 || kind == 8) {
			// For kind 7 the ring climbs from -1 to 1 over the life, so fraction 0.5 puts it at 0.
			// Kind 8 instead bobs within ±0.9 as age grows.
			double y = kind == 7 ? -1.0F + 2.0F * fraction : Math.sin(age * 0.1) * 0.9;
			ring(consumer, pose, new Vec3(0.0, y, 0.0), 0.65, 0.025, opacity * 0.8F);
			ring(consumer, pose, new Vec3(0.0, -0.98, 0.0), 0.85, 0.035, opacity * 0.5F);
			for (int i = 0; i < 12; ++i) {
				// Twelve short posts are spaced π/6 apart and slowly turn with age.
				double angle = i * Math.PI / 6.0 + age * 0.025;
				Vec3 from = new Vec3(Math.cos(angle) * 0.55, y, Math.sin(angle) * 0.55);
				tube(consumer, pose, from, from.m_82520_(0.0, 0.16, 0.0), 0.018, opacity * 0.7F);
			}
		} else if (kind == 1) {
			Vec3 axis = vector.m_82541_();
			// The helper axis switches to (1,0,0) when the axis's y component exceeds 0.9 in
			// magnitude, so the helper is never close to parallel with the axis.
			Vec3 side = axis.m_82537_(
					Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_();
			Vec3 up = axis.m_82537_(side);
			for (int arm = 0; arm < 3; ++arm) {
				Vec3 previous = Vec3.f_82478_;
				// There are three arms 120° apart, each with 24 segments starting from the origin.
				// The radius widens from 0.1 to 0.8 along vector.
				for (int i = 1; i <= 24; ++i) {
					double t = i / 24.0;
					double angle = t * 12.0 - age * 0.35 + arm * Math.PI * 2.0 / 3.0;
					double radius = 0.1 + t * 0.7;
					Vec3 point = vector.m_82490_(t).m_82549_(side.m_82490_(Math.cos(angle) * radius))
							.m_82549_(up.m_82490_(Math.sin(angle) * radius));
					tube(consumer, pose, previous, point, 0.04, opacity * 0.6F);
					previous = point;
				}
			}
		} else if (kind == 5) {
			// A vector that is almost zero is replaced by (0,-1.5,0), so wake always has an axis.
			wake(pose, consumer, vector.m_82556_() > 0.001 ? vector : new Vec3(0.0, -1.5, 0.0), age, opacity * 0.5F);
		} else if (kind == 4 || kind == 6 || kind == 3) {
			// Height and width by kind: kind 4 is 6 and 3, kind 6 is 5 and 7, kind 3 is 3 and 2.
			// openFraction reaches full size at fraction 0.25 for kind 6 and at 0.125 for the
			// others.
			double height = kind == 4 ? 6.0 : kind == 6 ? 5.0 : 3.0;
			double maxRadius = kind == 4 ? 3.0 : kind == 6 ? 7.0 : 2.0;
			double openFraction = kind == 6
					? Math.min(1.0F, fraction * 4.0F)
					: Math.min(1.0F, fraction * 8.0F);
			for (int arm = 0; arm < 4; ++arm) {
				Vec3 previous = null;
				for (int i = 0; i <= 48; ++i) {
					double t = i / 48.0;
					// The kind 3 radius follows a sine, so it is pinched at both ends. Its points
					// are also lowered by 1.
					double radius = (kind == 3 ? Math.sin(t * Math.PI) * maxRadius : 0.18 + t * maxRadius)
							* openFraction;
					double angle = t * Math.PI * 5.0 - age * 0.16 + arm * Math.PI / 2.0;
					Vec3 point = new Vec3(Math.cos(angle) * radius, t * height - (kind == 3 ? 1 : 0),
							Math.sin(angle) * radius);
					if (previous != null) {
						tube(consumer, pose, previous, point, 0.045, opacity * (kind == 3 ? 0.24F : 0.5F));
					}
					previous = point;
				}
			}
		} else {
			// Any other kind draws three stacked rings. Each one grows from 2 to 6 over the life,
			// minus 0.3 per level.
			for (int ring = 0; ring < 3; ++ring) {
				ring(consumer, pose, new Vec3(0.0, 0.1 + ring * 0.35, 0.0), 2.0F + 4.0F * fraction - ring * 0.3,
						0.045, opacity * 0.6F);
			}
		}
	}

	static void wake(PoseStack pose, VertexConsumer consumer, Vec3 axis, float age, float opacity) {
		Vec3 normal = axis.m_82541_();
		Vec3 side = normal.m_82537_(
				Math.abs(normal.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_();
		Vec3 up = normal.m_82537_(side);
		// There are two strands half a turn apart. Their radius swells from 0.09 to 0.19 at
		// mid-length. The width thins to 35%, and alpha ramps up over the first eighth and reaches
		// 0 at the tip.
		for (int strand = 0; strand < 2; ++strand) {
			Vec3 previous = null;
			for (int i = 0; i <= 24; ++i) {
				double t = i / 24.0;
				double angle = t * Math.PI * 3.0 - age * 0.22 + strand * Math.PI;
				double radius = 0.09 + 0.1 * Math.sin(t * Math.PI);
				Vec3 point = axis.m_82490_(t).m_82549_(side.m_82490_(Math.cos(angle) * radius))
						.m_82549_(up.m_82490_(Math.sin(angle) * radius));
				if (previous != null) {
					tube(consumer, pose, previous, point, 0.014 * (1.0 - t * 0.65),
							opacity * (float) (1.0 - t) * (float) Math.min(1.0, t * 8.0));
				}
				previous = point;
			}
		}
	}

	static void vertex(VertexConsumer consumer, PoseStack pose, Vec3 point, float alpha) {
		consumer.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
				.m_85950_(1.0F, 0.64F, 0.66F, alpha)
				.m_5752_();
	}

	static void quad(VertexConsumer consumer, PoseStack pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
		vertex(consumer, pose, a, alpha);
		vertex(consumer, pose, b, alpha);
		vertex(consumer, pose, c, alpha);
		vertex(consumer, pose, d, alpha);
	}

	/**
	 * Draws two crossed quads of half-width width. Segments with m_82556_ below 0.00001 are
	 * skipped, so they never need a direction.
	 */
	static void tube(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to, double width, float alpha) {
		Vec3 delta = to.m_82546_(from);
		if (delta.m_82556_() < 0.00001) {
			return;
		}
		Vec3 axis = delta.m_82541_();
		Vec3 first = axis
				.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0))
				.m_82541_().m_82490_(width);
		Vec3 second = axis.m_82537_(first);
		quad(consumer, pose, from.m_82549_(first), from.m_82546_(first), to.m_82546_(first), to.m_82549_(first), alpha);
		quad(consumer, pose, from.m_82549_(second), from.m_82546_(second), to.m_82546_(second), to.m_82549_(second),
				alpha);
	}

	/**
	 * Draws 48 flat segments of π/24 each at the centre's height, spanning radius minus width to
	 * radius plus width.
	 */
	static void ring(VertexConsumer consumer, PoseStack pose, Vec3 center, double radius, double width, float alpha) {
		for (int i = 0; i < 48; ++i) {
			double first = Math.PI * i / 24.0;
			double second = Math.PI * (i + 1) / 24.0;
			quad(consumer, pose,
					center.m_82520_(Math.cos(first) * (radius - width), 0.0, Math.sin(first) * (radius - width)),
					center.m_82520_(Math.cos(first) * (radius + width), 0.0, Math.sin(first) * (radius + width)),
					center.m_82520_(Math.cos(second) * (radius + width), 0.0, Math.sin(second) * (radius + width)),
					center.m_82520_(Math.cos(second) * (radius - width), 0.0, Math.sin(second) * (radius - width)),
					alpha);
		}
	}
}
