// Stand-in for Forge's launcher (ModLauncher's transforming class loader): loads the game, the
// stand-in and the mod in one loader and applies the mod's mixin config to them with sponge-mixin.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Every class outside PARENT_FIRST is read from the parent's class path, run directly through
 * sponge-mixin's transformer and defined in this loader's unnamed module. ModLauncher instead
 * loads the game and mods into module layers and applies mixins through its launch plugin
 * services.
 */
public final class TransformingLoader extends ClassLoader {
    static TransformingLoader INSTANCE;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    /** Packages left to the parent loader: the JDK, the served libraries and this launcher. */
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.", "com.google.", "it.unimi.", "org.joml.", "org.lwjgl.",
            "standin.launch.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "net.jodah.", "org.tomlj.",
            "org.antlr.", "org.checkerframework.", "io.github.jaredmdobson.", "org.concentus.");

    private TransformingLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** Boots sponge-mixin with the given configs and returns the loader that applies them. */
    public static synchronized TransformingLoader boot(String... configs) {
        if (INSTANCE != null) return INSTANCE;
        INSTANCE = new TransformingLoader(TransformingLoader.class.getClassLoader());
        MixinBootstrap.init();
        for (String config : configs) Mixins.addConfiguration(config);
        try {
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin phases could not start", e);
        }
        return INSTANCE;
    }

    /** The class keeps the code source it has on the class path, as the mod loader reads its classes from there. */
    private ProtectionDomain domain(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        String text = url.toString();
        String root = text.startsWith("jar:") ? text.substring(4, text.indexOf("!/"))
                : text.substring(0, text.length() - (name.replace('.', '/') + ".class").length());
        return domains.computeIfAbsent(root, key -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(key), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static byte[] bytes(String name) throws IOException {
        ClassLoader source = TransformingLoader.class.getClassLoader();
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = bytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = MixinServiceStandIn.transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length, domain(name));
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
