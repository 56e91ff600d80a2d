// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.ResourceLocationArgument): only what is called.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /**
     * The error message here is a fixed literal, while the game reports an invalid id with a
     * translatable message.
     */
    private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.m_237113_("Invalid ID"));

    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }
    public static ResourceLocation m_107011_(CommandContext<?> context, String name) { return context.getArgument(name, ResourceLocation.class); }

    @Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowedInResourceLocation(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
