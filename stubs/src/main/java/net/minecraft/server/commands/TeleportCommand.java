// Stand-in for Minecraft 1.20.1 (net.minecraft.server.commands.TeleportCommand): /teleport (and /tp) <targets> <location>
// and <targets> <destination>, at op level 2, with Forge's EntityTeleportEvent.TeleportCommand for each target first.
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    public static void m_139008_(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> teleport = dispatcher.register(Commands.m_82127_("teleport").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                                .executes(context -> teleport(context.getSource(), EntityArgument.m_91461_(context, "targets"),
                                        context.getSource().m_81372_(), Vec3Argument.m_120844_(context, "location"), null)))
                        .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                                .executes(context -> {
                                    Entity destination = EntityArgument.m_91452_(context, "destination");
                                    return teleport(context.getSource(), EntityArgument.m_91461_(context, "targets"),
                                            (ServerLevel) destination.m_9236_(), destination.m_20182_(), destination);
                                }))));
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2)).redirect(teleport));
    }

    /** Moves each target to the position in the level (a player with his view kept, or the destination entity's); a cancelled event leaves that target be. */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 to, Entity destination) {
        // No check is made that a location lies inside the world's spawnable bounds, which the
        // game makes before teleporting to a location.
        for (Entity target : targets) {
            EntityTeleportEvent.TeleportCommand event = ForgeEventFactory.onEntityTeleportCommand(target, to.f_82479_, to.f_82480_, to.f_82481_);
            if (event.isCanceled()) continue;
            float yaw = destination == null ? target.m_146908_() : destination.m_146908_();
            float pitch = destination == null ? target.m_146909_() : destination.m_146909_();
            // The target is only moved here. The game's teleport also wakes a sleeping player,
            // clears vertical motion unless the entity is fall flying, and stops a mob's
            // pathfinding.
            if (target instanceof ServerPlayer player) player.m_264318_(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), Set.of(), yaw, pitch);
            // The stand-in moves no other entity from one level to another.
            else if (target.m_9236_() == level) target.m_7678_(event.getTargetX(), event.getTargetY(), event.getTargetZ(), yaw, pitch);
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        String where = destination != null ? destination.m_5446_().getString()
                : String.format(Locale.ROOT, "%f, %f, %f", to.f_82479_, to.f_82480_, to.f_82481_);
        source.m_288197_(() -> Component.m_237113_("Teleported " + who + " to " + where), true);
        return targets.size();
    }
}
