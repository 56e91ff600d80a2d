// Stand-in for Curios (top.theillusivec4.curios.api.client.CuriosRendererRegistry): only what is called.
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> RENDERERS = new ConcurrentHashMap<>();
    private static final Map<Item, ICurioRenderer> INSTANCES = new ConcurrentHashMap<>();

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        RENDERERS.put(item, renderer);
        INSTANCES.remove(item);
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        Supplier<ICurioRenderer> supplier = RENDERERS.get(item);
        if (supplier == null) return Optional.empty();
        // Builds it on first lookup; Curios builds every registered renderer once, at client
        // setup.
        return Optional.of(INSTANCES.computeIfAbsent(item, i -> supplier.get()));
    }
}
