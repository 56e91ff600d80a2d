// Stand-in for GeckoLib (software.bernie.geckolib.animatable.GeoItem): only what is called.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
}
