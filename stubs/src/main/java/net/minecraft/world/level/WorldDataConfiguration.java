// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.WorldDataConfiguration): only what is called.
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
}
