// Stand-in for GeckoLib (software.bernie.geckolib.core.animation.AnimatableManager): only what is called; no animation runs.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar());
    }

    public static final class ControllerRegistrar {
    }
}
