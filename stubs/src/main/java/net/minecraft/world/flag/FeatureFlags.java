// Stand-in for Minecraft 1.20.1 (net.minecraft.world.flag.FeatureFlags): only what is called.
package net.minecraft.world.flag;

public class FeatureFlags {
    /** DEFAULT_FLAGS: the vanilla flag alone. */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(1L);
}
