// Stand-in for DataFixerUpper (com.mojang.serialization.MapCodec): only what is called.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public class MapCodec<A> {
    private final String name;
    private final Codec<A> elementCodec;
    private final A defaultValue;

    public MapCodec(String name, Codec<A> elementCodec, A defaultValue) {
        this.name = name;
        this.elementCodec = elementCodec;
        this.defaultValue = defaultValue;
    }

    public String name() { return name; }
    public Codec<A> elementCodec() { return elementCodec; }
    public A defaultValue() { return defaultValue; }

    /**
     * Here the default fills only an absent key, while DataFixerUpper's orElse also replaces a
     * failed decode.
     */
    public MapCodec<A> orElse(A value) { return new MapCodec<>(name, elementCodec, value); }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    @Override public String toString() { return "Field[" + name + ": " + elementCodec + "]"; }
}
