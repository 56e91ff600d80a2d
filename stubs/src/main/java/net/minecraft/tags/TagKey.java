// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.TagKey): only what is called.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new HashMap<>();

    /**
     * Makes a new record on each call; the game's create interns keys, so equal keys are the same
     * object there.
     */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * Stand-in tag lookup: the ids bound by {@link #bind} (the vanilla tags the stand-in declares)
     * plus those listed in {@code data/<ns>/tags/<registry folder>/<path>.json} on the classpath.
     */
    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return members(tag, new HashSet<>()).contains(id);
    }

    /** Adds ids to a tag (used for the vanilla tags the stand-in ships). */
    public static synchronized void bind(TagKey<?> tag, Collection<ResourceLocation> ids) {
        members(tag, new HashSet<>()).addAll(ids);
    }

    private static synchronized Set<ResourceLocation> members(TagKey<?> tag, Set<TagKey<?>> visiting) {
        Set<ResourceLocation> known = MEMBERS.get(tag);
        if (known != null) return known;
        Set<ResourceLocation> ids = new HashSet<>();
        MEMBERS.put(tag, ids);
        if (!visiting.add(tag)) return ids;
        String registry = tag.f_203867_().m_135782_().m_135815_();
        String folder = switch (registry) {
            case "block", "item", "fluid", "entity_type", "game_event" -> registry + "s";
            default -> registry;
        };
        String path = "data/" + tag.f_203868_().m_135827_() + "/tags/" + folder + "/" + tag.f_203868_().m_135815_() + ".json";
        // Reads only the first matching file on the class path and ignores "replace" and
        // "required"; the game merges the tag files of every pack.
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    if (entry.startsWith("#")) ids.addAll(members(new TagKey<>(tag.f_203867_(), new ResourceLocation(entry.substring(1))), visiting));
                    else ids.add(new ResourceLocation(entry));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read tag " + path, e);
        }
        return ids;
    }

    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String name, String... members) {
        TagKey<T> tag = new TagKey<>(registry, new ResourceLocation("minecraft", name));
        java.util.List<ResourceLocation> ids = new java.util.ArrayList<>();
        for (String m : members) ids.add(new ResourceLocation("minecraft", m));
        bind(tag, ids);
        return tag;
    }

    @Override public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
