// Stand-in for Curios' event hooks: curioTick on every equipped curio each living tick, and equip on use.
// Registered on the Forge bus like any @Mod.EventBusSubscriber class.
package top.theillusivec4.curios.common;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

@Mod.EventBusSubscriber(modid = "curios")
public final class CuriosEventHandler {
    private CuriosEventHandler() {}

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        CuriosApi.getCuriosInventory(event.getEntity()).ifPresent(handler -> {
            if (handler instanceof CuriosInventory inventory) inventory.tick();
        });
    }

    /** Right-clicking a curio item whose canEquipFromUse allows it puts one into the first empty slot that accepts it. */
    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ICurioItem curio)) return;
        var player = event.getEntity();
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            for (var entry : handler.getCurios().entrySet()) {
                var stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    SlotContext context = new SlotContext(entry.getKey(), player, i, false, true);
                    if (!stacks.getStackInSlot(i).m_41619_() || !curio.canEquipFromUse(context, stack) || !curio.canEquip(context, stack)) continue;
                    ItemStack placed = stack.m_41777_();
                    placed.m_41764_(1);
                    stacks.setStackInSlot(i, placed);
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    event.setCanceled(true);
                    return;
                }
            }
        });
    }
}
