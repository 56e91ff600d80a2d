// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SwordItem): only what is called.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    SwordItem(double attackDamageBonus, double attackSpeedOffset, Item.Properties properties) {
        super(attackDamageBonus, attackSpeedOffset, properties);
    }
}
