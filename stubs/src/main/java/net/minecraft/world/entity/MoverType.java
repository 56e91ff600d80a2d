// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.MoverType): only what sbs calls.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
