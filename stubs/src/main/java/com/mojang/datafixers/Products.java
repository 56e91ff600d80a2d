// Stand-in for DataFixerUpper (com.mojang.datafixers.Products): only what is called.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Unlike DataFixerUpper, which uses the applicative's map, apply2 and apply3, each apply here goes
 * through combine and gets the field values as one array, in order.
 */
public interface Products {
    @SuppressWarnings("unchecked")
    final class P1<F extends K1, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) { this.t1 = t1; }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.combine(v -> function.apply((T1) v[0]), t1);
        }
    }

    @SuppressWarnings("unchecked")
    final class P2<F extends K1, T1, T2> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;

        public P2(App<F, T1> t1, App<F, T2> t2) { this.t1 = t1; this.t2 = t2; }

        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return instance.combine(v -> function.apply((T1) v[0], (T2) v[1]), t1, t2);
        }
    }

    @SuppressWarnings("unchecked")
    final class P3<F extends K1, T1, T2, T3> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;
        private final App<F, T3> t3;

        public P3(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) { this.t1 = t1; this.t2 = t2; this.t3 = t3; }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return instance.combine(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]), t1, t2, t3);
        }
    }
}
