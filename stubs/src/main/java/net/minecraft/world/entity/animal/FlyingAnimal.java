// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.FlyingAnimal): only what sbs calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
