// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.K1): only what sbs calls.
package com.mojang.datafixers.kinds;

public interface K1 {
}
