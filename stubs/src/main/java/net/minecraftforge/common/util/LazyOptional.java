// Stand-in for Forge 47 (net.minecraftforge.common.util.LazyOptional): only what is called.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    private final Supplier<T> supplier;
    private T resolved;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    public boolean isPresent() { return orElse(null) != null; }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = orElse(null);
        if (v != null) consumer.accept(v);
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return Optional.ofNullable(orElse(null)).map(mapper);
    }

    public T orElse(T other) {
        if (supplier == null) return other;
        // A null from the supplier counts as absent here, and the supplier runs again on the next
        // call. Forge throws IllegalStateException instead.
        if (resolved == null) resolved = supplier.get();
        return resolved != null ? resolved : other;
    }
}
