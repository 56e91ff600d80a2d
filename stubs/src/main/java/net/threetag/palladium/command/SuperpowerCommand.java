// Stand-in for Palladium (net.threetag.palladium.command.SuperpowerCommand): /superpower add|set|remove|replace, and the members a mod's mixin targets.
package net.threetag.palladium.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.PalladiumProperties;

public class SuperpowerCommand {
    private static final DynamicCommandExceptionType POWER_NOT_FOUND =
            new DynamicCommandExceptionType(id -> Component.m_237113_("Superpower '" + id + "' not found"));

    /**
     * /superpower add|set|remove &lt;entities&gt; &lt;superpower&gt;; /superpower replace &lt;entities&gt; &lt;superpower&gt; [&lt;replaced&gt;],
     * where replaced is a power id, &lt;namespace&gt;:all or all (the default).
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("superpower").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("superpower", ResourceLocationArgument.m_106984_())
                                .executes(c -> addSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), power(c))))))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("superpower", ResourceLocationArgument.m_106984_())
                                .executes(c -> setSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), power(c))))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("superpower", ResourceLocationArgument.m_106984_())
                                .executes(c -> removeSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), power(c))))))
                .then(Commands.m_82127_("replace").then(Commands.m_82129_("entities", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("superpower", ResourceLocationArgument.m_106984_())
                                .executes(c -> replaceSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"), "all", power(c)))
                                .then(Commands.m_82129_("replaced", ResourceLocationArgument.m_106984_())
                                        .executes(c -> replaceSuperpower(c.getSource(), EntityArgument.m_91461_(c, "entities"),
                                                mode(ResourceLocationArgument.m_107011_(c, "replaced")), power(c))))))));
    }

    private static Power power(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(context, "superpower");
        Power power = PowerManager.getInstance(context.getSource().m_81372_()).getPower(id);
        if (power == null) throw POWER_NOT_FOUND.create(id);
        return power;
    }

    /** "all" typed alone reads as minecraft:all. */
    private static String mode(ResourceLocation replaced) {
        return replaced.equals(new ResourceLocation("minecraft", "all")) ? "all" : replaced.toString();
    }

    /** Adds the power to every living target's superpower list; returns how many changed. */
    public static int addSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, Power power) {
        int count = 0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity living && SuperpowerUtil.addSuperpower(living, power.getId())) count++;
        }
        return feedback(source, "Added superpower " + power.getId() + " to ", count);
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
        return feedback(source, "Set the superpower " + power.getId() + " for ", count);
    }

    /** Takes the power out of every living target's superpower list; returns how many changed. */
    public static int removeSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, Power power) {
        int count = 0;
        for (Entity entity : entities) {
            if (!(entity instanceof LivingEntity living)) continue;
            List<ResourceLocation> ids = new ArrayList<>(PalladiumProperties.SUPERPOWER_IDS.get(living));
            if (ids.remove(power.getId())) {
                SuperpowerUtil.setSuperpowerIds(living, ids);
                count++;
            }
        }
        return feedback(source, "Removed superpower " + power.getId() + " from ", count);
    }

    /** Mode "all" replaces every superpower, "namespace:all" those of a namespace, otherwise the power id named (added when absent). */
    public static int replaceSuperpower(CommandSourceStack source, Collection<? extends Entity> entities, String mode, Power power) {
        int count = 0;
        for (Entity entity : entities) {
            if (!(entity instanceof LivingEntity living)) continue;
            List<ResourceLocation> ids = new ArrayList<>(PalladiumProperties.SUPERPOWER_IDS.get(living));
            if (mode.equals("all")) ids.clear();
            else if (mode.endsWith(":all")) ids.removeIf(id -> mode.equals(id.m_135827_() + ":all"));
            else ids.remove(ResourceLocation.m_135820_(mode));
            if (!ids.contains(power.getId())) ids.add(power.getId());
            SuperpowerUtil.setSuperpowerIds(living, ids);
            count++;
        }
        return feedback(source, "Replaced superpowers (" + mode + ") with " + power.getId() + " for ", count);
    }

    private static int feedback(CommandSourceStack source, String text, int count) {
        source.m_288197_(() -> Component.m_237113_(text + count + " entities"), true);
        return count;
    }
}
