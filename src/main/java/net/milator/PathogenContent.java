/*
 * Declares the registry entries for the pathogen source and antidote vial entity types and the
 * antidote item, under fixed ids in SidewaysMod's ENTITIES and ITEMS registers. init has an empty
 * body: calling it only makes Java initialise this class, so the static register calls run before
 * the registers are used.
 */
package net.milator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

public final class PathogenContent {
    public static final RegistryObject<EntityType<PathogenSource>> SOURCE =
            SidewaysMod.ENTITIES.register("pathogen_source", () ->
            EntityType.Builder.<PathogenSource>m_20704_(PathogenSource::new,
                    MobCategory.MISC).m_20699_(0.2f, 0.2f).m_20702_(64)
            .m_20717_(10).m_20719_()
            .m_20712_("sbs:pathogen_source"));
    /**
     * Same builder chain as SOURCE, but 0.25 by 0.25, with 1 in place of 10 and no m_20719_ call.
     */
    public static final RegistryObject<EntityType<AntidoteVial>> VIAL =
            SidewaysMod.ENTITIES.register("antidote_vial", () ->
            EntityType.Builder.<AntidoteVial>m_20704_(AntidoteVial::new,
                    MobCategory.MISC).m_20699_(0.25f, 0.25f).m_20702_(64)
            .m_20717_(1).m_20712_("sbs:antidote_vial"));
    public static final RegistryObject<Item> ANTIDOTE =
            SidewaysMod.ITEMS.register("pathogen_antidote",
            PathogenAntidote::new);

    public static void init() {}
}
