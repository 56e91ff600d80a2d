// Stand-in for Palladium (net.threetag.palladium.command.SuperpowerCommand): the members sbs's mixin targets.
package net.threetag.palladium.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.PalladiumProperties;

public class SuperpowerCommand {
    /** Adds the power to every living target's superpower list; returns how many changed. */
    public static int addSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, Power power) {
        int count = 0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living && SuperpowerUtil.addSuperpower(living, power.getId())) count++;
        }
        return count;
    }

    /** Makes the power each living target's only superpower; returns how many changed. */
    public static int setSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, Power power) {
        int count = 0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                SuperpowerUtil.setSuperpowerIds(living, List.of(power.getId()));
                count++;
            }
        }
        return count;
    }

    /** Mode "all" replaces every superpower; otherwise mode names the power id replaced (added when absent). */
    public static int replaceSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String mode, Power power) {
        if ("all".equals(mode)) return setSuperpower(source, entities, power);
        int count = 0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living) {
                List<ResourceLocation> ids = new ArrayList<>(PalladiumProperties.SUPERPOWER_IDS.get(living));
                ResourceLocation replaced = ResourceLocation.m_135820_(mode);
                int index = replaced == null ? -1 : ids.indexOf(replaced);
                if (index >= 0) ids.set(index, power.getId());
                else ids.add(power.getId());
                while (ids.indexOf(power.getId()) != ids.lastIndexOf(power.getId())) ids.remove(ids.lastIndexOf(power.getId()));
                SuperpowerUtil.setSuperpowerIds(living, ids);
                count++;
            }
        }
        return count;
    }
}
