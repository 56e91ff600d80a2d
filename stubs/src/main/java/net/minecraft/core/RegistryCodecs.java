// Stand-in for Minecraft 1.20.1 (net.minecraft.core.RegistryCodecs): the holder-set codec a structure's "biomes" field is read with.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class RegistryCodecs {
    /** homogeneousList: "#namespace:path" is that tag; an id, or a list of ids, is those entries (references bound when the registry loads). */
    public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override public HolderSet<E> decode(JsonElement json) {
                if (json.isJsonPrimitive() && json.getAsString().startsWith("#"))
                    return new HolderSet.Named<>(TagKey.m_203882_(registry, new ResourceLocation(json.getAsString().substring(1))));
                List<Holder<E>> holders = new ArrayList<>();
                for (JsonElement id : json.isJsonArray() ? (JsonArray) json : List.of(json))
                    holders.add(new Holder.Reference<>(ResourceKey.m_135785_(registry, new ResourceLocation(id.getAsString())), null));
                return new HolderSet.Direct<>(holders);
            }
            @Override public String toString() { return "HolderSet[" + registry.m_135782_() + "]"; }
        };
    }
}
