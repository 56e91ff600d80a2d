/*
 * Loads per-form JSON profiles from data packs and copies their ability flags into a form's NBT. A
 * new listener is added on each reload event. The reload step gathers every JSON object under
 * beast_boy/forms, keyed by its full resource id, and swaps in an immutable map, which the static
 * apply reads on each lookup.
 */
package net.milator;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BeastBoyProfiles extends SimpleJsonResourceReloadListener {
    private static Map<String, JsonObject> profiles = Map.of();

    public BeastBoyProfiles() {
        super(new Gson(), "beast_boy/forms");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> data, ResourceManager resources, ProfilerFiller profiler) {
        apply(data, resources, profiler);
    }

    public static void apply(String form, CompoundTag tag) {
        // An unknown form leaves the tag unchanged.
        JsonObject json = profiles.get(form);
        if (json == null) return;
        for (String key : List.of("flight", "water", "climb", "fire")) {
            // Only real booleans are copied; a key set to a string or a number is ignored.
            if (json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isBoolean()) {
                tag.m_128379_(key, json.get(key).getAsBoolean());
            }
        }
        if (json.has("move") && json.get("move").isJsonPrimitive()) {
            String move = json.get("move").getAsString();
            // Move names outside this fixed set are dropped, so a profile can only write one of
            // these ten moves.
            if (Set.of("strike", "arrow", "flame", "beam", "venom", "wither", "burst", "ink", "blink", "leap").contains(move)) {
                tag.m_128359_("move", move);
            }
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(new BeastBoyProfiles());
    }

    protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager resources,
                         ProfilerFiller profiler) {
        HashMap<String, JsonObject> loaded = new HashMap<>();
        prepared.forEach((id, element) -> {
            if (element.isJsonObject()) {
                loaded.put(id.toString(), element.getAsJsonObject());
            }
        });
        // The map is replaced as a whole, so readers see either the old set or the new one. Files
        // that are not JSON objects are left out.
        profiles = Map.copyOf(loaded);
    }
}
