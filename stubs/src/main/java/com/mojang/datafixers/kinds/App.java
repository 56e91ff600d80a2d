// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.App): only what sbs calls.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
