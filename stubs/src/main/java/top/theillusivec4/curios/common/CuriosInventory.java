// Stand-in for Curios' per-entity curio inventory (top.theillusivec4.curios.common.capability.CurioInventoryCapability).
package top.theillusivec4.curios.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class CuriosInventory implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosInventory(LivingEntity wearer) {
        this.wearer = wearer;
        var key = ForgeRegistries.ENTITY_TYPES.getKey(wearer.m_6095_());
        // Vanilla types may not be in the stand-in's Forge registry; their own id names them then.
        String type = key != null ? key.toString() : String.valueOf(wearer.m_6095_());
        if (!type.contains(":")) type = "minecraft:" + type;
        for (var slot : CuriosSlots.slotsFor(type).entrySet())
            this.curios.put(slot.getKey(), new CurioStacksHandler(this, slot.getKey(), slot.getValue()));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(this.curios);
    }

    @Override
    public LivingEntity getWearer() {
        return this.wearer;
    }

    /** Calls curioTick on every equipped curio item. */
    public void tick() {
        for (ICurioStacksHandler handler : this.curios.values()) {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStacks().getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio)
                    curio.curioTick(new SlotContext(handler.getIdentifier(), this.wearer, i, false, true), stack);
            }
        }
    }
}
