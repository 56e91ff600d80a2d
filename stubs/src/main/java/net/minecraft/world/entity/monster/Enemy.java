// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Enemy): only what is called.
package net.minecraft.world.entity.monster;

public interface Enemy { }
