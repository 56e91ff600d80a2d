// Stand-in for DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): only what is called.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> field;
    private final List<RecordCodecBuilder<O, ?>> fields;
    private final Function<Object[], F> constructor;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> field, List<RecordCodecBuilder<O, ?>> fields, Function<Object[], F> constructor) {
        this.getter = getter;
        this.field = field;
        this.fields = fields;
        this.constructor = constructor;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> field) {
        return new RecordCodecBuilder<>(getter, field, List.of(), null);
    }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return new RecordCodec<>(unbox(builder.apply(instance())));
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        // In DataFixerUpper a record map codec reads its fields straight from the enclosing
        // object. This stub instead wraps the record codec as a single field named "record", so
        // the fields are read from a nested object under that key.
        return new MapCodec<>("record", create(builder), null);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    /** The getter and field of a single-field builder. */
    public Function<O, F> getter() { return getter; }
    public MapCodec<F> field() { return field; }
    /** The field builders and constructor of a combined builder. */
    public List<RecordCodecBuilder<O, ?>> fields() { return fields; }
    public Function<Object[], F> constructor() { return constructor; }

    public static final class Mu<O> implements K1 {}

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) { return new Products.P1<>(t1); }
        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }
        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                    App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        @SafeVarargs
        @Override public final <R> App<RecordCodecBuilder.Mu<O>, R> combine(Function<Object[], R> constructor, App<RecordCodecBuilder.Mu<O>, ?>... parts) {
            List<RecordCodecBuilder<O, ?>> list = new java.util.ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) list.add((RecordCodecBuilder<O, ?>) part);
            return new RecordCodecBuilder<>(null, null, List.copyOf(list), constructor);
        }

        public static final class Mu<O> implements Applicative.Mu {}
    }

    static final class RecordCodec<O> implements Codec<O> {
        private final RecordCodecBuilder<O, O> builder;

        RecordCodec(RecordCodecBuilder<O, O> builder) { this.builder = builder; }

        public RecordCodecBuilder<O, O> builder() { return builder; }

        /** Each field from the JSON object by its name (its default when absent), then the constructor. */
        @Override public O decode(JsonElement json) {
            Object[] values = new Object[builder.fields.size()];
            for (int i = 0; i < values.length; i++) {
                MapCodec<?> field = builder.fields.get(i).field;
                JsonElement value = json.getAsJsonObject().get(field.name());
                if (value == null && field.defaultValue() == null) throw new IllegalArgumentException("No key " + field.name() + " in " + json);
                values[i] = value == null ? field.defaultValue() : field.elementCodec().decode(value);
            }
            return builder.constructor.apply(values);
        }
        @Override public String toString() { return "RecordCodec" + builder.fields.stream().map(f -> String.valueOf(f.field)).toList(); }
    }
}
