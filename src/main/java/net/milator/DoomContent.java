/*
 * Registers the Doombot entity type in SidewaysMod.ENTITIES under "doombot", and supplies its
 * attribute set when EntityAttributeCreationEvent fires on the bus given to init. The listener
 * reads BOT.get(), so registration must already have completed when the event fires.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class DoomContent {
  /**
   * The hitbox is 0.65 wide and 1.95 tall, in the MISC category.
   */
  public static final RegistryObject<EntityType<DoomBot>> BOT = SidewaysMod.ENTITIES.register("doombot", () -> EntityType.Builder.<DoomBot>m_20704_(DoomBot::new, MobCategory.MISC).m_20699_(.65f, 1.95f).m_20702_(80).m_20717_(2).m_20719_().m_20712_("sbs:doombot"));
  /**
   * Without this call on the bus that fires the event, BOT has no attribute set registered.
   */
  public static void init(IEventBus bus) { bus.addListener((EntityAttributeCreationEvent event) -> event.put(BOT.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 50).m_22268_(Attributes.f_22284_, 14).m_22268_(Attributes.f_22285_, 4).m_22268_(Attributes.f_22279_, .3).m_22268_(Attributes.f_22277_, 32).m_22268_(Attributes.f_22281_, 8).m_22265_())); }
}
