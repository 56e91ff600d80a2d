/*
 * Registers the throwing dagger item and the projectile entity type in SidewaysMod's registries;
 * calling the empty init loads the class, which runs these static registrations.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

public final class BullseyeContent {
  public static final RegistryObject<Item> DAGGER =
      SidewaysMod.ITEMS.register("throwing_dagger", ThrowingDaggerItem::new);

  /**
   * A 0.2 by 0.2 hitbox, tracked to range 64 and updated every tick.
   */
  public static final RegistryObject<EntityType<BullseyeProjectile>> THROW =
      SidewaysMod.ENTITIES.register("bullseye_throw", () ->
      EntityType.Builder
          .<BullseyeProjectile>m_20704_(BullseyeProjectile::new,
              MobCategory.MISC)
          .m_20699_(.2F, .2F).m_20702_(64).m_20717_(1)
          .m_20712_("sbs:bullseye_throw"));

  public static void init() {}
}
