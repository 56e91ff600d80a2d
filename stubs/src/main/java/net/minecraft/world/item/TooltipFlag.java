// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.TooltipFlag): only what is called.
package net.minecraft.world.item;

public interface TooltipFlag {
}
