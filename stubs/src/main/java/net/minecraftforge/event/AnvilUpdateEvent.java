// Stand-in for Forge 47 (net.minecraftforge.event.AnvilUpdateEvent): only what is called.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class AnvilUpdateEvent extends Event {
    private final ItemStack left;
    private final ItemStack right;
    private final String name;
    private ItemStack output = ItemStack.f_41583_;
    private long cost;
    private int materialCost;
    private final Player player;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, String name, long cost, Player player) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.player = player;
        this.cost = cost;
        this.materialCost = 0;
    }

    public ItemStack getLeft() { return left; }

    public ItemStack getRight() { return right; }

    public String getName() { return name; }

    public ItemStack getOutput() { return output; }

    public void setOutput(ItemStack output) { this.output = output; }

    public long getCost() { return cost; }

    public void setCost(long cost) { this.cost = cost; }

    public int getMaterialCost() { return materialCost; }

    public void setMaterialCost(int materialCost) { this.materialCost = materialCost; }

    public Player getPlayer() { return player; }
}
