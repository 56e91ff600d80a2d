// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.GameRules): only what is called.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<GameRules.Key<?>, GameRules.Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final GameRules.Key<GameRules.BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> f_46135_ = m_46189_("doMobLoot", Category.DROPS, BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> f_46144_ = m_46189_("sendCommandFeedback", Category.CHAT, BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));

    private final Map<GameRules.Key<?>, GameRules.Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {}

    public static <T extends GameRules.Value<T>> GameRules.Key<T> m_46189_(String name, GameRules.Category category, GameRules.Type<T> type) {
        GameRules.Key<T> key = new GameRules.Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T m_46170_(GameRules.Key<T> key) {
        // Each rule's value is made from its type's default on first access here, while the game
        // builds every registered rule when GameRules is constructed.
        return (T) rules.computeIfAbsent(key, k -> {
            GameRules.Type<T> type = (GameRules.Type<T>) GAME_RULE_TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.constructor.apply(type);
        });
    }
    /** The rules as the world's level.dat keeps them. */
    public net.minecraft.nbt.CompoundTag m_46163_() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        keys().forEach((name, key) -> tag.m_128359_(name, m_46170_(key).m_5831_()));
        return tag;
    }

    /** Stand-in helper: reads back what {@link #m_46163_} wrote. */
    public void load(net.minecraft.nbt.CompoundTag tag) {
        keys().forEach((name, key) -> { if (tag.m_128441_(name)) m_46170_(key).deserialize(tag.m_128461_(name)); });
    }

    public boolean m_46207_(GameRules.Key<GameRules.BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public int m_46215_(GameRules.Key<GameRules.IntegerValue> key) { return m_46170_(key).m_46288_(); }

    /** Every registered rule key, by name (used by the stand-in's /gamerule). */
    public static Map<String, GameRules.Key<?>> keys() {
        Map<String, GameRules.Key<?>> out = new LinkedHashMap<>();
        for (GameRules.Key<?> k : GAME_RULE_TYPES.keySet()) out.put(k.m_46328_(), k);
        return out;
    }

    public static final class Key<T extends GameRules.Value<T>> {
        final String id;
        private final GameRules.Category category;
        public Key(String id, GameRules.Category category) { this.id = id; this.category = category; }
        public String m_46328_() { return id; }
        @Override public String toString() { return id; }
        @Override public boolean equals(Object o) { return this == o || o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class Type<T extends GameRules.Value<T>> {
        final Function<GameRules.Type<T>, T> constructor;
        Type(Function<GameRules.Type<T>, T> constructor) { this.constructor = constructor; }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
        protected final GameRules.Type<T> f_46360_;
        public Value(GameRules.Type<T> type) { this.f_46360_ = type; }
        public abstract String m_5831_();
        /** Parses and sets from command text. */
        public abstract void deserialize(String value);
        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;
        public BooleanValue(GameRules.Type<GameRules.BooleanValue> type, boolean value) { super(type); this.value = value; }
        public static GameRules.Type<GameRules.BooleanValue> m_46250_(boolean def) { return new GameRules.Type<>(t -> new BooleanValue(t, def)); }
        public boolean m_46223_() { return value; }
        /**
         * The server argument is ignored and no change callback runs, whereas the game passes the
         * change to the rule's callback with the server.
         */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
        @Override public String m_5831_() { return Boolean.toString(value); }
        @Override public void deserialize(String v) { value = Boolean.parseBoolean(v); }
    }

    public static class IntegerValue extends GameRules.Value<GameRules.IntegerValue> {
        private int value;
        public IntegerValue(GameRules.Type<GameRules.IntegerValue> type, int value) { super(type); this.value = value; }
        public static GameRules.Type<GameRules.IntegerValue> m_46312_(int def) { return new GameRules.Type<>(t -> new IntegerValue(t, def)); }
        public int m_46288_() { return value; }
        @Override public String m_5831_() { return Integer.toString(value); }
        /**
         * Text that is not a number throws NumberFormatException here, whereas the game logs a
         * warning and sets the value to 0.
         */
        @Override public void deserialize(String v) { value = Integer.parseInt(v); }
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }
}
