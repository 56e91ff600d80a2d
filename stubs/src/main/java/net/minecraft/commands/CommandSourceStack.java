// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.CommandSourceStack): only what is called.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(Component.m_237113_("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    private final Entity entity;
    private final Vec2 rotation;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                                 Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    @Override public boolean m_6761_(int level) { return permissionLevel >= level; }
    public Vec3 m_81371_() { return worldPosition; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Entity m_81373_() { return entity; }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw f_81286_.create();
    }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; the game also relays the message to operators when it is
        // set and the source informs admins.
        if (source.m_6999_() && !silent) source.m_213846_(message.get());
    }
    public void m_81352_(Component message) {
        if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    @Override public Collection<String> m_5982_() { return java.util.Arrays.asList(server.m_7641_()); }
}
