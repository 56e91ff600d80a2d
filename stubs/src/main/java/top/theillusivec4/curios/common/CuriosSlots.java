// Stand-in for Curios' data-driven slot types: data/<namespace>/curios/slots/*.json and curios/entities/*.json on the classpath.
package top.theillusivec4.curios.common;

import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CuriosSlots {
    /** Slot id to size. */
    private static Map<String, Integer> sizes;
    /** Entity type id to slot ids. */
    private static Map<String, List<String>> entities;

    private CuriosSlots() {}

    static synchronized Map<String, Integer> slotsFor(String entityType) {
        // Loads the data once from the class path and keeps it for every later call, while Curios
        // reads these files from data packs and reads them again on each reload.
        if (sizes == null) load();
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String id : entities.getOrDefault(entityType, List.of())) result.put(id, sizes.getOrDefault(id, 1));
        return result;
    }

    private static void load() {
        sizes = new LinkedHashMap<>();
        entities = new LinkedHashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : CuriosSlots.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path data;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    }
                    data = fs.getPath("data");
                } else if ("file".equals(uri.getScheme())) {
                    data = Path.of(uri);
                } else continue;
                if (!Files.isDirectory(data)) continue;
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                        for (Path file : jsons(namespace.resolve("curios").resolve("slots"))) {
                            JsonObject json = read(file);
                            String id = file.getFileName().toString().replace(".json", "");
                            // Each slot file sets the size outright; Curios also reads an
                            // operation field that can add to or subtract from an earlier size,
                            // and a replace flag, both of which this stub ignores.
                            sizes.put(id, json.has("size") ? json.get("size").getAsInt() : sizes.getOrDefault(id, 1));
                        }
                        for (Path file : jsons(namespace.resolve("curios").resolve("entities"))) {
                            JsonObject json = read(file);
                            if (!json.has("entities") || !json.has("slots")) continue;
                            for (var entity : json.getAsJsonArray("entities")) {
                                String type = entity.getAsString().contains(":") ? entity.getAsString() : "minecraft:" + entity.getAsString();
                                List<String> slots = entities.computeIfAbsent(type, t -> new ArrayList<>());
                                for (var slot : json.getAsJsonArray("slots")) if (!slots.contains(slot.getAsString())) slots.add(slot.getAsString());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Curios slot data", e);
        }
    }

    private static List<Path> jsons(Path dir) throws java.io.IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) return files;
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(p -> p.getFileName().toString().endsWith(".json")).forEach(files::add);
        }
        return files;
    }

    private static JsonObject read(Path file) throws java.io.IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
