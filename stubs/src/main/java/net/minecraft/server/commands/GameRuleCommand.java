// Stand-in for Minecraft 1.20.1 (net.minecraft.server.commands.GameRuleCommand): /gamerule <rule> [value],
// for every registered rule, the mod's included.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

@SuppressWarnings("unchecked")
public class GameRuleCommand {
    public static void m_137744_(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("gamerule").requires(source -> source.m_6761_(2));
        GameRules.keys().forEach((name, key) -> {
            boolean bool = new GameRules().m_46170_(key) instanceof GameRules.BooleanValue;
            root.then(Commands.m_82127_(name)
                    .executes(context -> {
                        String value = context.getSource().m_81377_().m_129900_().m_46170_(key).m_5831_();
                        context.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is currently set to: " + value), false);
                        // Returns 1 whatever the value, unlike the game, which returns the rule's
                        // command result (1 or 0 for a boolean rule, the number itself for an
                        // integer rule).
                        return 1;
                    })
                    .then(Commands.m_82129_("value", bool ? (ArgumentType<Object>) (ArgumentType<?>) BoolArgumentType.bool()
                                    : (ArgumentType<Object>) (ArgumentType<?>) IntegerArgumentType.integer())
                            .executes(context -> {
                                String value = String.valueOf(context.getArgument("value", Object.class));
                                context.getSource().m_81377_().m_129900_().m_46170_(key).deserialize(value);
                                context.getSource().m_288197_(() -> Component.m_237113_("Gamerule " + name + " is now set to: " + value), true);
                                return 1;
                            })));
        });
        dispatcher.register(root);
    }
}
