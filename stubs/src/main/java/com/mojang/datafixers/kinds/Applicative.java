// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.Applicative): only what is called.
package com.mojang.datafixers.kinds;

import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    /** Builds the value a record codec decodes to from its field values, in field order. */
    <R> App<F, R> combine(Function<Object[], R> constructor, App<F, ?>... fields);

    interface Mu extends K1 {}
}
