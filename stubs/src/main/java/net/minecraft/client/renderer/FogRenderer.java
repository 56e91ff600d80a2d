// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.FogRenderer): only what is named, by the mod or the Forge stand-in.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
