// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.EntityArgument): only what is called.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(Component.m_237113_("Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType f_91437_ = new SimpleCommandExceptionType(Component.m_237113_("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType f_91438_ = new SimpleCommandExceptionType(Component.m_237113_("Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(Component.m_237113_("No entity was found"));
    public static final SimpleCommandExceptionType f_91440_ = new SimpleCommandExceptionType(Component.m_237113_("No player was found"));

    final boolean single;
    final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }
    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }
    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
        if (entities.isEmpty()) throw f_91439_.create();
        // Takes the first match; the game's single-entity lookup throws the only-one-entity error
        // when several match.
        return entities.iterator().next();
    }
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
        if (entities.isEmpty()) throw f_91439_.create();
        return entities;
    }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) throw f_91440_.create();
        return players;
    }

    /**
     * Only parsing is overridden, so the argument offers Brigadier's empty suggestions, where the
     * game completes player names and selectors.
     */
    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = EntitySelector.parse(reader);
        if (selector.m_121138_() > 1 && single) {
            reader.setCursor(0);
            throw (playersOnly ? f_91437_ : f_91436_).createWithContext(reader);
        }
        if (selector.m_121159_() && playersOnly && !selector.m_121162_()) {
            reader.setCursor(0);
            throw f_91438_.createWithContext(reader);
        }
        return selector;
    }
}
