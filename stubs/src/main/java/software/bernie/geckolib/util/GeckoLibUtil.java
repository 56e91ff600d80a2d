// Stand-in for GeckoLib (software.bernie.geckolib.util.GeckoLibUtil): only what is called.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib picks a singleton or instanced cache.
        return new AnimatableInstanceCache(animatable);
    }
}
