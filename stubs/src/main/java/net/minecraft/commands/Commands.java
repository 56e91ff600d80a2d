// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.Commands): only what is called.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Fires Forge's RegisterCommandsEvent so the mod adds its commands to this dispatcher. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Only these three game commands are registered; the game registers its full set, some
        // only for the integrated or dedicated side.
        net.minecraft.server.commands.GameRuleCommand.m_137744_(dispatcher);
        net.minecraft.server.commands.TeleportCommand.m_139008_(dispatcher);
        net.minecraft.server.commands.LocateCommand.register(dispatcher);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    public int m_230957_(CommandSourceStack source, String command) {
        String stripped = command.startsWith("/") ? command.substring(1) : command;
        return m_242674_(dispatcher.parse(new StringReader(stripped), source), stripped);
    }

    /** Runs a parsed command; a syntax or runtime failure goes back to the source as a failure message and yields 0. */
    public int m_242674_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = new CommandEvent(parse);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.getException() != null) source.m_81352_(Component.m_237113_(String.valueOf(event.getException().getMessage())));
            return 1;
        }
        parse = event.getParseResults();
        try {
            if (event.getException() != null) throw event.getException();
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // As the game does: the bare message, then the input up to the error and a marker.
            boolean unknown = e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument();
            // The game sends the exception's raw message for every syntax error, including unknown
            // commands and arguments.
            source.m_81352_(Component.m_237113_(unknown ? "Unknown or incomplete command, see below for error" : e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // Plain text here; the game greys this line, underlines in red the input after the
                // cursor and makes it click to suggest the command.
                source.m_81352_(Component.m_237113_((cursor > 10 ? "..." : "") + e.getInput().substring(Math.max(0, cursor - 10)) + "<--[HERE]"));
            }
            return 0;
        } catch (Throwable e) {
            System.err.println("Command exception: /" + command);
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command").m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        final boolean includeIntegrated;
        final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }
}
