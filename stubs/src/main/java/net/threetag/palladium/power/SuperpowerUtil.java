// Stand-in for Palladium (net.threetag.palladium.power.SuperpowerUtil): only what is called.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.util.property.PalladiumProperties;

public class SuperpowerUtil {
    public static List<ResourceLocation> getSuperpowerIds(LivingEntity entity) {
        List<ResourceLocation> ids = PalladiumProperties.SUPERPOWER_IDS.get(entity);
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    public static boolean hasSuperpower(LivingEntity entity, ResourceLocation id) {
        return getSuperpowerIds(entity).contains(id);
    }

    public static void setSuperpowerIds(LivingEntity entity, List<ResourceLocation> ids) {
        PalladiumProperties.SUPERPOWER_IDS.set(entity, new ArrayList<>(ids));
    }

    /** Adds the id to the entity's superpower list; false when it was already there. */
    public static boolean addSuperpower(LivingEntity entity, ResourceLocation id) {
        List<ResourceLocation> ids = new ArrayList<>(PalladiumProperties.SUPERPOWER_IDS.get(entity));
        if (ids.contains(id)) return false;
        ids.add(id);
        setSuperpowerIds(entity, ids);
        return true;
    }
}
