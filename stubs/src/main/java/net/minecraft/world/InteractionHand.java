// Stand-in for Minecraft 1.20.1 (net.minecraft.world.InteractionHand): only what is called.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
