// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Enemy): only what sbs calls.
package net.minecraft.world.entity.monster;

public interface Enemy { }
