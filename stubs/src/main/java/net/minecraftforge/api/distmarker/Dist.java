// Stand-in for Forge 47 (net.minecraftforge.api.distmarker.Dist): only what is called.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
