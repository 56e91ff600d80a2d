// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.FlyingAnimal): only what is called.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
