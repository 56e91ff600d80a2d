/*
 * Supplies client renderers for the Trigon and Raven soul entities. TrigonModel poses a
 * RavenModels.trigon() root from the look angles and the entity's attack value. TrigonRenderer
 * draws that model and adds a layer that renders the four head eye parts again with another render
 * type on the TRIGON texture. SoulRenderer orients RavenModels.soul() along the entity's velocity,
 * draws a wake, animated wings and two eye parts, then calls the superclass.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.RavenSoulEntity;
import net.milator.TrigonEntity;

public final class RavenRenderers {
	public static final class TrigonModel extends EntityModel<TrigonEntity> {
		public final ModelPart root = RavenModels.trigon();
		@Override
		public void m_6973_(TrigonEntity entity, float walk, float join, float age,
				float yaw, float pitch) {
			// 0.0174533 is π/180, which converts the degree angles to radians.
			root.m_171324_("head").f_104204_ = yaw*0.0174533f;
			root.m_171324_("head").f_104203_ = pitch*0.0174533f;
			for (int side : new int[]{-1,1}) {
				// Names come from string concatenation, giving "arm-1" and "arm1".
				ModelPart arm = root.m_171324_("arm" + side);
				// attack 1 and 2 give fixed values. Any other attack gives a small sway: at age
				// 35, sin(35*0.045) = sin(1.575) ≈ 1, so about 0.035.
				arm.f_104203_ = entity.attack()==1 ? -0.85f
						: entity.attack()==2 ? -0.35f : (float)Math.sin(age*0.045)*0.035f;
				// Mirrored per side: side -1 gets +0.55 or +0.08 and side 1 gets the negative,
				// with 0.55 only for attack 3.
				arm.f_104205_ = -side * (entity.attack()==3 ? 0.55f : 0.08f);
			}
		}
		@Override
		public void m_7695_(PoseStack stack, VertexConsumer buffer, int light, int overlay,
				float r, float g, float b, float a) {
			root.m_104306_(stack, buffer, light, overlay, r, g, b, a);
		}
	}

	public static final class TrigonRenderer extends MobRenderer<TrigonEntity, TrigonModel> {
		public TrigonRenderer(EntityRendererProvider.Context context) {
			super(context, new TrigonModel(), 1.4f);
			this.m_115326_(new RenderLayer<>(this) {
				@Override
				public void m_6494_(PoseStack stack, MultiBufferSource source,
						int light, TrigonEntity entity, float p1, float p2, float p3,
						float age, float yaw, float pitch) {
					ModelPart head = m_117386_().root.m_171324_("head");
					stack.m_85836_();
					head.m_104299_(stack);
					VertexConsumer glow = source.m_6299_(
							RenderType.m_110488_(RavenModels.TRIGON));
					// The two loops give four part names: "eye-10", "eye-11", "eye10" and "eye11".
					for (int side : new int[]{-1,1}) for (int i = 0; i < 2; i++)
						head.m_171324_("eye" + side + i).m_104301_(stack, glow, 15728880,
								OverlayTexture.f_118083_);
					stack.m_85849_();
				}
			});
		}
		@Override
		protected void m_7546_(TrigonEntity entity, PoseStack stack, float age) {
			stack.m_85837_(0, 1.0642d, 0);
			stack.m_85841_(1.7f, 1.7f, 1.7f);
		}
		@Override
		public ResourceLocation m_5478_(TrigonEntity entity) {
			return RavenModels.TRIGON;
		}
	}

	public static final class SoulRenderer extends EntityRenderer<RavenSoulEntity> {
		final ModelPart mesh = RavenModels.soul();
		public SoulRenderer(EntityRendererProvider.Context context) {
			super(context);
			this.f_114477_ = 0f;
		}
		@Override
		public ResourceLocation m_5478_(RavenSoulEntity entity) {
			return RavenModels.SOUL;
		}
		/**
		 * Turns about one axis by atan2(f_82479_, f_82481_), then about another by
		 * -atan2(f_82480_, horizontal). For direction (0,1,0), the first angle is 0 and the second
		 * is -atan2(1,0) = -π/2. When m_82556_() is below 1e-8 the stack is left unchanged.
		 */
		static void heading(PoseStack stack, Vec3 direction) {
			if (direction.m_82556_() < 1.0E-8d) return;
			stack.m_252781_(Axis.f_252436_.m_252961_(
					(float)Math.atan2(direction.f_82479_, direction.f_82481_)));
			double horizontal = Math.sqrt(direction.f_82479_*direction.f_82479_
					+ direction.f_82481_*direction.f_82481_);
			stack.m_252781_(Axis.f_252529_.m_252961_(
					(float)-Math.atan2(direction.f_82480_, horizontal)));
		}
		@Override
		public void m_7392_(RavenSoulEntity entity, float yaw, float tick, PoseStack stack,
				MultiBufferSource source, int light) {
			// Adding the tick argument to f_19797_ gives a fractional age, so the wake and wings
			// animate between ticks.
			float age = entity.f_19797_ + tick;
			stack.m_85836_();
			heading(stack, entity.m_20184_());
			// The wake is drawn before the flip below, so it uses the heading orientation without
			// the -1 factors.
			RavenMagic.soulWake(stack, source.m_6299_(YakaTrailRenderType.LINE), age);
			// After this flip the mesh's -Z axis follows the velocity.
			stack.m_85841_(1f, -1f, -1f);
			RavenModels.wings(mesh, age);
			mesh.m_104301_(stack, source.m_6299_(RenderType.m_110458_(RavenModels.SOUL)),
					15728880, OverlayTexture.f_118083_);
			VertexConsumer eye = source.m_6299_(RenderType.m_110488_(RavenModels.SOUL));
			for (int side : new int[]{-1,1})
				mesh.m_171324_("eye" + side).m_104301_(stack, eye, 15728880,
						OverlayTexture.f_118083_);
			stack.m_85849_();
			// The superclass runs after the pose is restored, so it does not see the heading or
			// flip.
			super.m_7392_(entity, yaw, tick, stack, source, light);
		}
	}
}
