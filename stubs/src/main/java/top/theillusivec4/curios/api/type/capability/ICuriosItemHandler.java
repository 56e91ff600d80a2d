// Stand-in for Curios (top.theillusivec4.curios.api.type.capability.ICuriosItemHandler): only what is called.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    LivingEntity getWearer();
}
