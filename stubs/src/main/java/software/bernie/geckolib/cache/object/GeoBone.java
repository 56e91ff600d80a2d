// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoBone): a named bone and its children.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no cubes, pivot or rotation, unlike GeckoLib's bone.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public GeoBone getParent() {
        return this.parent;
    }

    public List<GeoBone> getChildBones() {
        return this.children;
    }
}
