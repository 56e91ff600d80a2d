// Stand-in for DataFixerUpper (com.mojang.serialization.Codec): only what is called. The stand-in codecs describe their
// shape (field names, defaults, getters, constructor); they decode JSON (decode, in place of parse with JsonOps) but do not encode.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;

public interface Codec<A> {
    Codec<Long> LONG = new Primitive<>("Long");
    Codec<Integer> INT = new Primitive<>("Int");
    Codec<String> STRING = new Primitive<>("String");
    Codec<Boolean> BOOL = new Primitive<>("Bool");

    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this, null); }

    /** The value the JSON holds (parse with JsonOps, then getOrThrow). */
    default A decode(JsonElement json) { throw new UnsupportedOperationException("The stand-in can't decode " + this); }

    /** A codec of the one value (whatever the JSON holds). */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override public A decode(JsonElement json) { return value; }
            @Override public String toString() { return "Unit[" + value + "]"; }
        };
    }

    /** A JSON object's entries, each key and value decoded. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> elements) {
        return new Codec<>() {
            @Override public Map<K, V> decode(JsonElement json) {
                Map<K, V> map = new LinkedHashMap<>();
                json.getAsJsonObject().entrySet().forEach(e -> map.put(keys.decode(new JsonPrimitive(e.getKey())), elements.decode(e.getValue())));
                return map;
            }
            @Override public String toString() { return "Map[" + keys + " -> " + elements + "]"; }
        };
    }

    final class Primitive<A> implements Codec<A> {
        private final String name;

        Primitive(String name) { this.name = name; }

        @SuppressWarnings("unchecked")
        @Override public A decode(JsonElement json) {
            return (A) switch (name) {
                case "Long" -> json.getAsLong();
                case "Int" -> json.getAsInt();
                case "String" -> json.getAsString();
                case "Bool" -> json.getAsBoolean();
                default -> Codec.super.decode(json);
            };
        }

        @Override public String toString() { return name; }
    }
}
