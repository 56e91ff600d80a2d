// Stand-in for GeckoLib (software.bernie.geckolib.model.GeoModel): only what is called.
// getBakedModel reads the bone tree of assets/<namespace>/<path> from the classpath; nothing is drawn.
package software.bernie.geckolib.model;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> CACHE = new ConcurrentHashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Bakes on first request into a static map kept for the JVM; GeckoLib instead reads the
        // model from its cache, filled when resources reload.
        return CACHE.computeIfAbsent(location, GeoModel::bake);
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : GeoModel.class.getClassLoader();
        var stream = loader.getResourceAsStream(path);
        if (stream == null) throw new IllegalArgumentException("Unable to find model file: " + location);
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray geometry = json.getAsJsonArray("minecraft:geometry");
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            List<GeoBone> top = new ArrayList<>();
            // Only bone names and parents are read; cubes, pivots and rotations in the file are
            // skipped, though GeckoLib bakes them into each bone.
            if (geometry != null && !geometry.isEmpty() && geometry.get(0).getAsJsonObject().has("bones")) {
                JsonArray list = geometry.get(0).getAsJsonObject().getAsJsonArray("bones");
                Map<String, String> parents = new LinkedHashMap<>();
                for (JsonElement element : list) {
                    JsonObject bone = element.getAsJsonObject();
                    String name = bone.get("name").getAsString();
                    parents.put(name, bone.has("parent") ? bone.get("parent").getAsString() : null);
                }
                // Parents may be listed after their children, so bones are created once their parent exists.
                while (bones.size() < parents.size()) {
                    int before = bones.size();
                    for (var entry : parents.entrySet()) {
                        if (bones.containsKey(entry.getKey())) continue;
                        String parentName = entry.getValue();
                        if (parentName != null && !bones.containsKey(parentName) && parents.containsKey(parentName)) continue;
                        GeoBone parent = parentName == null ? null : bones.get(parentName);
                        GeoBone bone = new GeoBone(parent, entry.getKey());
                        bones.put(entry.getKey(), bone);
                        if (parent == null) top.add(bone);
                        else parent.getChildBones().add(bone);
                    }
                    if (bones.size() == before) throw new IllegalArgumentException("Cyclic bone parents in " + location);
                }
            }
            return new BakedGeoModel(top);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Unable to read model file: " + location, e);
        }
    }
}
