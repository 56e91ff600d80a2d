// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.HoverEvent): only what is called.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    @Override public boolean equals(Object o) { return this == o || (o instanceof HoverEvent e && action == e.action && Objects.equals(value, e.value)); }
    @Override public int hashCode() { return Objects.hash(action, value); }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;
        public Action(String name) { this.name = name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
