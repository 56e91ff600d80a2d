// Stand-in for Forge 47 (net.minecraftforge.common.loot.LootModifierManager): reads the global loot modifiers listed in
// data/forge/loot_modifiers/global_loot_modifiers.json, each from data/<namespace>/loot_modifiers/<path>.json and
// decoded with the codec registered for its "type".
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;

public class LootModifierManager {
    private List<IGlobalLootModifier> registeredLootModifiers = List.of();

    /** Reads the list and each modifier it names (in the stand-in, the one list the class path holds). */
    public void reload(ResourceManager resources) {
        List<IGlobalLootModifier> modifiers = new ArrayList<>();
        JsonObject list = read(resources.m_213713_(new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers.json")));
        // The "replace" flag is not read, and no lists from other packs are merged, unlike Forge,
        // which layers every pack's copy of this list.
        if (list != null) for (JsonElement entry : list.getAsJsonArray("entries")) {
            ResourceLocation id = new ResourceLocation(entry.getAsString());
            JsonObject json = read(resources.m_213713_(new ResourceLocation(id.m_135827_(), "loot_modifiers/" + id.m_135815_() + ".json")));
            if (json == null) throw new IllegalStateException("No loot modifier " + id);
            Codec<? extends IGlobalLootModifier> codec = RegistryManager.ACTIVE.getRegistry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)
                    .getValue(new ResourceLocation(json.get("type").getAsString()));
            // This throws and stops the whole reload. Forge logs a warning and skips a modifier it
            // cannot decode.
            if (codec == null) throw new IllegalStateException("No loot modifier serializer " + json.get("type") + " for " + id);
            modifiers.add(codec.decode(json));
        }
        registeredLootModifiers = List.copyOf(modifiers);
    }

    private static JsonObject read(Optional<Resource> resource) {
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<IGlobalLootModifier> getAllLootMods() { return registeredLootModifiers; }
}
