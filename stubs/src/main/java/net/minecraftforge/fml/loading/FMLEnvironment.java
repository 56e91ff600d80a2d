// Stand-in for Forge 47 (net.minecraftforge.fml.loading.FMLEnvironment): the side this JVM runs as
// (system property forge.dist = CLIENT or DEDICATED_SERVER; CLIENT when unset).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("forge.dist", "CLIENT"));
    public static final boolean production = false;
}
