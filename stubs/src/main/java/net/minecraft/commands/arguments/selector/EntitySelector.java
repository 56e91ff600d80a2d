// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.arguments.selector.EntitySelector): only what is called.
// Understands a player name, an entity UUID and @p @a @r @s @e without [options].
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class EntitySelector {
    private static final SimpleCommandExceptionType ERROR_OPTIONS = new SimpleCommandExceptionType(Component.m_237113_("Selector options are not supported here"));
    private static final SimpleCommandExceptionType ERROR_UNKNOWN = new SimpleCommandExceptionType(Component.m_237113_("Unknown selector type"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(Component.m_237113_("Invalid name or UUID"));

    private static final AABB EVERYWHERE = new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);

    private final char kind;
    private final String playerName;
    private final UUID entityUUID;

    private EntitySelector(char kind, String playerName, UUID entityUUID) {
        this.kind = kind;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN.createWithContext(reader);
            char kind = reader.read();
            if ("parse".indexOf(kind) < 0) {
                reader.setCursor(reader.getCursor() - 1);
                throw ERROR_UNKNOWN.createWithContext(reader);
            }
            if (reader.canRead() && reader.peek() == '[') throw ERROR_OPTIONS.createWithContext(reader);
            return new EntitySelector(kind, null, null);
        }
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            return new EntitySelector('u', null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME.createWithContext(reader);
            }
            return new EntitySelector('n', text, null);
        }
    }

    public int m_121138_() { return kind == 'a' || kind == 'e' ? Integer.MAX_VALUE : 1; }
    public boolean m_121159_() { return kind == 'e' || kind == 'u' || kind == 's'; }
    public boolean m_121162_() { return kind == 's'; }

    /**
     * Unlike the game, which first checks that the source may use @ selectors and throws if it may
     * not, neither this method nor m_121166_ checks any permission.
     */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        switch (kind) {
            case 's' -> { if (source.m_81373_() != null) out.add(source.m_81373_()); }
            case 'e' -> { for (ServerLevel level : source.m_81377_().m_129785_()) out.addAll(level.m_6443_(Entity.class, EVERYWHERE, Entity::m_6084_)); }
            case 'u' -> {
                for (ServerLevel level : source.m_81377_().m_129785_()) {
                    Entity e = level.m_8791_(entityUUID);
                    if (e != null) { out.add(e); break; }
                }
            }
            default -> out.addAll(m_121166_(source));
        }
        return out;
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        switch (kind) {
            case 'n': {
                ServerPlayer p = source.m_81377_().m_6846_().m_11255_(playerName);
                return p == null ? Collections.emptyList() : List.of(p);
            }
            case 'u': {
                ServerPlayer p = source.m_81377_().m_6846_().m_11259_(entityUUID);
                return p == null ? Collections.emptyList() : List.of(p);
            }
            case 's':
                return source.m_81373_() instanceof ServerPlayer p ? List.of(p) : Collections.emptyList();
            case 'a':
                return all;
            case 'r':
                if (all.isEmpty()) return all;
                Collections.shuffle(all);
                return List.of(all.get(0));
            case 'p':
                return all.stream().filter(p -> p.m_9236_() == source.m_81372_())
                        .min(Comparator.comparingDouble((ServerPlayer p) -> p.m_20238_(source.m_81371_()))).map(List::of).orElse(Collections.emptyList());
            default:
                List<ServerPlayer> players = new ArrayList<>();
                for (Entity e : m_121160_(source)) if (e instanceof ServerPlayer p) players.add(p);
                return players;
        }
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) throw EntityArgument.f_91440_.create();
        return players.get(0);
    }
}
