/*
 * Registers the "ultron_construct" entity type on SidewaysMod.ENTITIES, and init adds a listener
 * that gives it a fixed base attribute set when attribute creation fires.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class UltronContent {
  public static final RegistryObject<EntityType<UltronConstruct>> CONSTRUCT =
      SidewaysMod.ENTITIES.register("ultron_construct", () -> EntityType.Builder.m_20704_(UltronConstruct::new, MobCategory.MISC)
          .m_20699_(0.7F, 1.9F).m_20702_(96).m_20717_(2)
          .m_20712_("sbs:ultron_construct"));

  public static void init(IEventBus bus) {
    // CONSTRUCT.get() is resolved inside the listener, so init only needs the bus; without init on
    // a bus posting EntityAttributeCreationEvent the type gets none of these attributes.
    bus.addListener((EntityAttributeCreationEvent event) -> event.put(CONSTRUCT.get(),
        Mob.m_21552_().m_22268_(Attributes.f_22276_, 36D).m_22268_(Attributes.f_22284_, 10D)
            .m_22268_(Attributes.f_22285_, 2D).m_22268_(Attributes.f_22279_, 0.28D).m_22268_(Attributes.f_22280_, 0.65D)
            .m_22268_(Attributes.f_22277_, 32D).m_22268_(Attributes.f_22281_, 4D).m_22265_()));
  }
}
