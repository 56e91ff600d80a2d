// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material.Fluid): only what is called.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

/** A fluid, known by its id (the stand-in keeps no fluid registry). */
public class Fluid {
    public static final Fluid EMPTY = new Fluid(new ResourceLocation("minecraft", "empty"));
    public static final Fluid WATER = new Fluid(new ResourceLocation("minecraft", "water"));
    public static final Fluid LAVA = new Fluid(new ResourceLocation("minecraft", "lava"));

    private final ResourceLocation id;

    public Fluid(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }
    @Override public String toString() { return id.toString(); }
}
