package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

/** Starro item and entity registrations. */
public final class StarroContent {
    /** Starro face item, stack size 1. */
    public static final RegistryObject<Item> FACE =
            SidewaysMod.ITEMS.register("starro_face", () -> new Item(new Item.Properties().m_41487_(1)));
    /** Spore projectile fired to recruit a living target. */
    public static final RegistryObject<EntityType<StarroSpore>> SPORE = SidewaysMod.ENTITIES.register("starro_spore",
            () -> EntityType.Builder.<StarroSpore>m_20704_(StarroSpore::new, MobCategory.MISC)
                    .m_20699_(0.22f, 0.22f).m_20702_(64).m_20717_(1).m_20712_("sbs:starro_spore"));
    /**
     * Empty on purpose; calling it loads the class so the static registrations above run.
     */
    public static void init() {}
}
