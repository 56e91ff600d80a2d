// Stand-in for Palladium (net.threetag.palladium.util.property.PalladiumProperties): only what is called.
package net.threetag.palladium.util.property;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;

public final class PalladiumProperties {
    private PalladiumProperties() {}

    public static final PalladiumProperty<List<ResourceLocation>> SUPERPOWER_IDS =
            new PalladiumProperty<List<ResourceLocation>>("superpowers") {
                @Override
                public List<ResourceLocation> fromJSON(JsonElement json) {
                    List<ResourceLocation> ids = new ArrayList<>();
                    for (var element : json.getAsJsonArray()) ids.add(new ResourceLocation(element.getAsString()));
                    return ids;
                }
            }.entityDefault(List.of());
}
