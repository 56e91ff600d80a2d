// Stand-in for Curios (top.theillusivec4.curios.api.CuriosApi): only what is called.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

public final class CuriosApi {
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        CuriosInventory inventory;
        synchronized (INVENTORIES) {
            inventory = INVENTORIES.computeIfAbsent(entity, CuriosInventory::new);
        }
        if (inventory.getCurios().isEmpty()) return LazyOptional.empty();
        return LazyOptional.of(() -> inventory);
    }
}
