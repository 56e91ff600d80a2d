// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.UuidArgument): only what is called.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class UuidArgument implements ArgumentType<UUID> {
    /**
     * The message is literal English text here, where the game's UUID error uses a translation
     * key.
     */
    public static final SimpleCommandExceptionType f_113847_ = new SimpleCommandExceptionType(Component.m_237113_("Invalid UUID"));
    private static final Pattern ALLOWED_CHARACTERS = Pattern.compile("^([-A-Fa-f0-9]+)");

    public static UuidArgument m_113850_() { return new UuidArgument(); }
    public static UUID m_113853_(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    @Override public UUID parse(StringReader reader) throws CommandSyntaxException {
        String remaining = reader.getRemaining();
        Matcher matcher = ALLOWED_CHARACTERS.matcher(remaining);
        if (matcher.find()) {
            String text = matcher.group(1);
            try {
                UUID id = UUID.fromString(text);
                reader.setCursor(reader.getCursor() + text.length());
                return id;
            } catch (IllegalArgumentException ignored) {
            }
        }
        throw f_113847_.create();
    }
}
