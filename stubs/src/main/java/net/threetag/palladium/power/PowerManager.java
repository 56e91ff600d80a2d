// Stand-in for Palladium (net.threetag.palladium.power.PowerManager): only what is called.
package net.threetag.palladium.power;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PowerManager {
    private static PowerManager INSTANCE;
    private static final Map<LivingEntity, PowerHandler> HANDLERS = new WeakHashMap<>();

    private final Map<ResourceLocation, Power> powers = new LinkedHashMap<>();

    /**
     * The level is ignored: one shared set of powers is read once from classpath data folders,
     * unlike Palladium, which loads powers from data packs on each resource reload.
     */
    public static synchronized PowerManager getInstance(Level level) {
        if (INSTANCE == null) {
            INSTANCE = new PowerManager();
            INSTANCE.load(Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : PowerManager.class.getClassLoader());
        }
        return INSTANCE;
    }

    /** Palladium declares Optional<IPowerHandler>; the mod assigns the result to PowerHandler, so the handler's class is named. */
    public static Optional<PowerHandler> getPowerHandler(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        synchronized (HANDLERS) {
            return Optional.of(HANDLERS.computeIfAbsent(entity, PowerHandler::new));
        }
    }

    public Power getPower(ResourceLocation id) {
        return this.powers.get(id);
    }

    public Collection<Power> getPowers() {
        return Collections.unmodifiableCollection(this.powers.values());
    }

    public Collection<ResourceLocation> getIds() {
        return Collections.unmodifiableSet(this.powers.keySet());
    }

    /** Loads data/<namespace>/palladium/powers/**.json from every classpath root. */
    private void load(ClassLoader loader) {
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    }
                    this.scan(fs.getPath("data"));
                } else if ("file".equals(uri.getScheme())) {
                    this.scan(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load Palladium powers", e);
        }
    }

    private void scan(Path data) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path powersDir = namespace.resolve("palladium").resolve("powers");
                if (!Files.isDirectory(powersDir)) continue;
                String ns = namespace.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(powersDir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = file.getFileName().toString();
                        if (!Files.isRegularFile(file) || !name.endsWith(".json")) continue;
                        String path = powersDir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(ns, path.substring(0, path.length() - 5));
                        if (this.powers.containsKey(id)) continue;
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            this.powers.put(id, Power.fromJSON(id, json));
                        } catch (RuntimeException e) {
                            System.err.println("[Palladium] Could not read power " + id + ": " + e);
                        }
                    }
                }
            }
        }
    }
}
