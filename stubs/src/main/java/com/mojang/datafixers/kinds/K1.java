// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.K1): only what is called.
package com.mojang.datafixers.kinds;

public interface K1 {
}
