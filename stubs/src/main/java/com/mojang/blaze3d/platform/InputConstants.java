// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.InputConstants): only what is called.
package com.mojang.blaze3d.platform;

public class InputConstants {

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public int m_84873_() { return value; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        public Key m_84895_(int value) {
            // Builds a new Key on each call, unlike the real method, which caches one per value;
            // keys compare by type and value.
            return new Key(defaultPrefix + "." + value, this, value);
        }
    }
}
