// Stand-in for Palladium's saved entity data: the "Palladium" tag of an entity holds its superpower ids
// (Properties.superpowers) and its power holders' state (Powers). The entity's save and load call these.
package net.threetag.palladium;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.util.property.PalladiumProperties;

public final class PalladiumEntityData {
    private PalladiumEntityData() {}

    public static void save(LivingEntity entity, CompoundTag entityTag) {
        CompoundTag palladium = new CompoundTag();
        CompoundTag properties = new CompoundTag();
        ListTag ids = new ListTag();
        for (ResourceLocation id : PalladiumProperties.SUPERPOWER_IDS.get(entity)) ids.add(StringTag.m_129297_(id.toString()));
        properties.m_128365_("superpowers", ids);
        palladium.m_128365_("Properties", properties);
        PowerManager.getPowerHandler(entity).ifPresent(handler -> palladium.m_128365_("Powers", handler.toNBT()));
        entityTag.m_128365_("Palladium", palladium);
    }

    public static void load(LivingEntity entity, CompoundTag entityTag) {
        if (!entityTag.m_128441_("Palladium")) return;
        CompoundTag palladium = entityTag.m_128469_("Palladium");
        CompoundTag properties = palladium.m_128469_("Properties");
        if (properties.m_128441_("superpowers")) {
            List<ResourceLocation> ids = new ArrayList<>();
            for (Tag id : properties.m_128437_("superpowers", 8)) ids.add(new ResourceLocation(id.m_7916_()));
            PalladiumProperties.SUPERPOWER_IDS.set(entity, ids);
        }
        PowerManager.getPowerHandler(entity).ifPresent(handler -> handler.fromNBT(palladium.m_128469_("Powers")));
    }
}
