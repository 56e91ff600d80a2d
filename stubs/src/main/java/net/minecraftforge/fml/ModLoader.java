// Stand-in for Forge 47 (net.minecraftforge.fml.ModLoader): loads one @Mod class the way FML does —
// constructs it, registers its @Mod.EventBusSubscriber classes on the bus and side they name, locks
// channel creation, fires the registry events, the attribute creation event and the setup events on the mod bus.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.GameData;

public final class ModLoader {
    /** The @Mod classes loaded in this JVM, whose classes other mods' scans read (as FML's scan data). */
    private static final List<Class<?>> MODS = new ArrayList<>();

    private ModLoader() {}

    /** Constructs the mod and runs it through loading; returns the mod instance. */
    public static Object load(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        String modId = mod.value();
        ModList.get().addLoaded(modId);
        MODS.add(modClass);
        ModLoadingContext.get().setActiveNamespace(modId);
        Object instance;
        try {
            instance = modClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error err) throw err;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        }
        for (Class<?> c : subscribers(modClass, modId)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().register(c);
        }
        NetworkRegistry.lock();
        GameData.postRegisterEvents();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
        return instance;
    }

    /** The classes beside the mod class (same folder tree or jar) that carry @Mod.EventBusSubscriber for this mod. */
    public static List<Class<?>> subscribers(Class<?> modClass, String modId) {
        List<Class<?>> out = new ArrayList<>();
        for (Class<?> c : classes(modClass)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) out.add(c);
        }
        return out;
    }

    /** The classes of every loaded mod that carry the annotation, as a library finds its plug-ins in FML's scan data. */
    public static List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        List<Class<?>> out = new ArrayList<>();
        for (Class<?> modClass : MODS) {
            for (Class<?> c : classes(modClass)) if (c.isAnnotationPresent(annotation)) out.add(c);
        }
        return out;
    }

    /** The mod's classes beside its mod class, mixins left out (they must never load as classes). */
    private static List<Class<?>> classes(Class<?> modClass) {
        List<Class<?>> out = new ArrayList<>();
        for (String name : classNames(modClass)) {
            if (name.contains(".mixin.") || name.equals("module-info") || name.endsWith("package-info")) continue;
            try {
                out.add(Class.forName(name, false, modClass.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return out;
    }

    private static List<String> classNames(Class<?> modClass) {
        List<String> names = new ArrayList<>();
        Path root;
        try {
            root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(toName(root.relativize(p).toString())));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String n = e.nextElement().getName();
                        if (n.endsWith(".class")) names.add(toName(n));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        names.sort(null);
        return names;
    }

    private static String toName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }
}
