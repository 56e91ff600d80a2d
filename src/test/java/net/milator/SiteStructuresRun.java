/*
 * Reads the mod's worldgen JSON straight from the classpath and builds one line per structure file
 * from what the game's registry and codec make of it. The structure sets are listed once and
 * rescanned for each structure. The start pool is found by name, and only its first element's
 * template is read. The lines are sorted before they are returned.
 */
package net.milator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.registries.RegistryManager;
import standin.game.SinglePlayer;

/** Run-side steps of SiteStructuresTest, inside the game. */
public final class SiteStructuresRun {
    /**
     * Each structure file, decoded as the game does with the codec registered for its "type"; then the structure sets
     * that name it and the start pool BoosterSiteStructure reads (sbs:<site>) with its element's template.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object sites(SinglePlayer game) throws IOException {
        ClasspathResourceManager data = new ClasspathResourceManager("data", SiteStructuresRun.class.getClassLoader());
        Map<ResourceLocation, Resource> sets = data.m_214159_("worldgen/structure_set", id -> id.m_135815_().endsWith(".json"));
        List<String> found = new ArrayList<>();
        for (var file : data.m_214159_("worldgen/structure", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            // The id drops the folder prefix and the 5 characters of .json:
            // worldgen/structure/nova_meteorite.json in namespace sbs gives sbs:nova_meteorite.
            String id = file.getKey().m_135827_() + ":" + path.substring("worldgen/structure/".length(), path.length() - 5);
            JsonObject json = read(file.getValue());
            // The file's own type field picks the registered StructureType, and that type's codec
            // decodes the file.
            StructureType<?> type = (StructureType<?>) RegistryManager.ACTIVE.getRegistry((ResourceKey) Registries.f_256938_)
                    .getValue(new ResourceLocation(json.get("type").getAsString()));
            Structure structure = type.m_226879_().decode(json);
            List<String> named = new ArrayList<>();
            for (var set : sets.entrySet())
                for (JsonElement entry : read(set.getValue()).getAsJsonArray("structures"))
                    if (entry.getAsJsonObject().get("structure").getAsString().equals(id)) named.add(set.getKey().toString());
            // substring(4) drops the four characters of sbs:, so sbs:nova_meteorite looks up
            // worldgen/template_pool/nova_meteorite.json; when the pool is missing, the line says
            // no pool.
            var pool = data.m_213713_(new ResourceLocation("sbs", "worldgen/template_pool/" + id.substring(4) + ".json"));
            String template = pool.isEmpty() ? "no pool" : read(pool.get()).getAsJsonArray("elements").get(0).getAsJsonObject()
                    .getAsJsonObject("element").get("location").getAsString();
            // The boolean tells whether the decoded structure reports the same type that decoded
            // it.
            found.add(id + " " + structure.getClass().getSimpleName() + " " + (structure.m_213658_() == type) + " " + named + " " + template);
        }
        // Natural order keeps the result independent of the order in which the resource manager
        // lists files.
        found.sort(null);
        return found;
    }

    static JsonObject read(Resource file) throws IOException {
        try (var in = file.m_215508_()) { return JsonParser.parseReader(in).getAsJsonObject(); }
    }
}
