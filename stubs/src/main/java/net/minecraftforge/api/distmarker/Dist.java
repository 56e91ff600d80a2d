// Stand-in for Forge 47 (net.minecraftforge.api.distmarker.Dist): only what sbs calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
