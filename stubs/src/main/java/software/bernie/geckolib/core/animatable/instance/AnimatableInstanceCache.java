// Stand-in for GeckoLib (software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache): only what is called.
package software.bernie.geckolib.core.animatable.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * Concrete, one manager per id; GeckoLib's cache is abstract, leaving managers to subclasses.
 */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new ConcurrentHashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        return (AnimatableManager<T>) this.managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(this.animatable));
    }
}
