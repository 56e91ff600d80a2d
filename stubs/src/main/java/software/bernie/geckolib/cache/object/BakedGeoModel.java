// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.BakedGeoModel): the bone tree of a .geo.json model.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/**
 * Holds only the bones; GeckoLib's record also carries the model's properties.
 */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : this.topLevelBones) {
            Optional<GeoBone> found = search(bone, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private static Optional<GeoBone> search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return Optional.of(bone);
        for (GeoBone child : bone.getChildBones()) {
            Optional<GeoBone> found = search(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }
}
