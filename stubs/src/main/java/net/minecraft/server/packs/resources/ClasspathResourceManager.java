// Stand-in helper for Minecraft 1.20.1 resource packs: resources under "<root>/<namespace>/..." on the
// class path (root "data" for the server, "assets" for the client), served like one pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Serves every class-path root as one pack: where several roots hold the same file, the copy the
 * class loader finds first is used, whereas the game takes the copy from the highest pack.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    private String pathOf(ResourceLocation location) { return root + "/" + location.m_135827_() + "/" + location.m_135815_(); }

    @Override public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = loader.getResource(pathOf(location));
        if (url == null) return Optional.empty();
        return Optional.of(new Resource("classpath", url::openStream));
    }

    /** Each directory "<root>" on the class path, as a file-system path. */
    private Set<Path> roots() {
        Set<Path> out = new java.util.LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    if ("jar".equals(url.getProtocol())) {
                        FileSystem fs;
                        try {
                            fs = FileSystems.newFileSystem(url.toURI(), Map.of());
                        } catch (FileSystemAlreadyExistsException e) {
                            fs = FileSystems.getFileSystem(url.toURI());
                        }
                        out.add(fs.getPath(root));
                    } else {
                        out.add(Path.of(url.toURI()));
                    }
                } catch (URISyntaxException | IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    @Override public Set<String> m_7187_() {
        Set<String> namespaces = new TreeSet<>();
        for (Path base : roots()) {
            try (Stream<Path> children = Files.list(base)) {
                children.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException ignored) {
            }
        }
        return namespaces;
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path base : roots()) {
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                    String namespace = nsDir.getFileName().toString().replace("/", "");
                    Path dir = nsDir.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (!Files.isRegularFile(file)) continue;
                            String relative = nsDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + relative);
                            if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource("classpath", () -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return Collections.unmodifiableMap(out);
    }
}
