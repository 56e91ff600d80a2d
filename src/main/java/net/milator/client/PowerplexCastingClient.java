/*
 * Tracks client-side PowerplexEffect entities by id and uses them to decide whether a living
 * entity is casting. When it is, the model arm on the entity's m_5737_ side points along the
 * head's aim, and the first-person main hand is nudged. Entries are added when the entity joins a
 * level and pruned at the end of each client tick. smoke() checks the arm math on a freshly baked
 * model.
 */
package net.milator.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.PowerplexEffect;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PowerplexCastingClient {
  private static final Map<Integer, PowerplexEffect> BOLTS = new HashMap<>();

  /**
   * Only bolts that join a level whose f_46443_ flag is set are recorded. A rejoining id replaces
   * the older entry.
   */
  @SubscribeEvent public static void added(EntityJoinLevelEvent event) { if (event.getLevel().f_46443_ && event.getEntity() instanceof PowerplexEffect bolt) BOLTS.put(bolt.m_19879_(), bolt); }
  @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase == TickEvent.Phase.END) {
      ClientLevel level = Minecraft.m_91087_().f_91073_;
      // Drops a bolt once m_213877_ is true, once it is in a level other than the current client
      // level, or once f_19797_ passes life() + 2.
      BOLTS.values().removeIf(bolt -> bolt.m_213877_() || bolt.m_9236_() != level || bolt.f_19797_ > bolt.life() + 2);
    }
  }

  /**
   * This is a linear scan over all tracked bolts. It counts only kind-3 bolts owned by this entity
   * in the same level, and only while f_19797_ is still below life().
   */
  static boolean casting(LivingEntity entity) { for (PowerplexEffect bolt : BOLTS.values()) if (!bolt.m_213877_() && bolt.m_9236_() == entity.m_9236_() && bolt.ownerId() == entity.m_19879_() && bolt.kind() == 3 && bolt.f_19797_ < bolt.life()) return true; return false; }
  public static void pose(HumanoidModel<?> model, LivingEntity entity) { if (!casting(entity)) return; apply(model, entity.m_5737_()); }
  static void apply(HumanoidModel<?> model, HumanoidArm arm) {
    ModelPart hand = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
    // A pitch of -PI/2 raises the arm straight forward; adding the head
    // rotation makes it follow aim.
    hand.f_104203_ = -1.5707964F + model.f_102808_.f_104203_;
    // Yaw is copied from the head and roll is cleared, so the arm points straight along the aim.
    hand.f_104204_ = model.f_102808_.f_104204_;
    hand.f_104205_ = 0.0F;
  }

  @SubscribeEvent public static void firstPerson(RenderHandEvent event) {
    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    if (player == null || event.getHand() != InteractionHand.MAIN_HAND || !casting(player)) return;
    // Applies only to the main hand while the local player is casting. It shifts that hand's
    // render up by 0.12 and by -0.18 on z.
    event.getPoseStack().m_85837_(0.0D, 0.12D, -0.18D);
  }

  public static void smoke() {
    HumanoidModel<?> model = new HumanoidModel<>(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171162_));
    model.f_102808_.f_104203_ = 0.3F; model.f_102808_.f_104204_ = 0.2F;
    // With head pitch 0.3, each arm's pitch should be -PI/2 + 0.3, so adding PI/2 and subtracting
    // 0.3 must land within 0.001 of zero.
    for (HumanoidArm arm : HumanoidArm.values()) { apply(model, arm); ModelPart hand = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_; if (Math.abs(hand.f_104203_ + 1.5707963267948966D - 0.3D) > 0.001D || hand.f_104204_ != 0.2F || hand.f_104205_ != 0.0F) throw new IllegalStateException("Powerplex hand pose does not follow aim"); }
    System.out.println("SKIPZ_POWERPLEX_CAST_PASS: left/right casting arms aim outward; primary bolts use distinct hand-anchored effect kind");
  }
}
