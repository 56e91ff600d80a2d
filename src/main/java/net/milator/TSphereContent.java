/*
 * Registers the T-Sphere item, its controller item and the t_sphere entity type on SidewaysMod's
 * registers. init() adds a listener that gives DRONE its attribute set. init must be handed the
 * bus that posts EntityAttributeCreationEvent, otherwise that listener never runs.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class TSphereContent {
    public static final RegistryObject<Item> SPHERE = SidewaysMod.ITEMS.register("t_sphere", TSphereItem::new);
    public static final RegistryObject<Item> CONTROLLER = SidewaysMod.ITEMS.register("t_sphere_controller", TSphereController::new);

    /**
     * The builder receives the size 0.16 by 0.16 and the id sbs:t_sphere, and it runs only when
     * the register invokes this supplier.
     */
    public static final RegistryObject<EntityType<TSphereEntity>> DRONE = SidewaysMod.ENTITIES.register("t_sphere",
            () -> EntityType.Builder.<TSphereEntity>m_20704_(TSphereEntity::new, MobCategory.MISC)
                    .m_20699_(0.16f, 0.16f).m_20702_(64).m_20717_(2)
                    .m_20712_("sbs:t_sphere"));

    public static void init(IEventBus bus) {
        // DRONE.get() is resolved when the event fires, after registration, not when init runs.
        bus.addListener((EntityAttributeCreationEvent e) -> e.put(DRONE.get(), Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 24).m_22268_(Attributes.f_22284_, 6).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22280_, 1.1).m_22268_(Attributes.f_22277_, 24).m_22265_()));
    }
}
