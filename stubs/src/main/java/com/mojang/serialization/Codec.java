// Stand-in for DataFixerUpper (com.mojang.serialization.Codec): only what sbs calls. The stand-in codecs describe their
// shape (field names, defaults, getters, constructor) but do not encode or decode.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<Long> LONG = new Primitive<>("Long");
    Codec<Integer> INT = new Primitive<>("Int");
    Codec<String> STRING = new Primitive<>("String");
    Codec<Boolean> BOOL = new Primitive<>("Bool");

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this, null); }

    static <A> Codec<A> unit(A value) { return new Primitive<>("Unit[" + value + "]"); }

    final class Primitive<A> implements Codec<A> {
        private final String name;

        Primitive(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }
}
