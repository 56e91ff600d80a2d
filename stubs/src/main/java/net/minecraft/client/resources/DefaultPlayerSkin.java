// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.DefaultPlayerSkin): only what is called.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    private static boolean slim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }

    public static ResourceLocation m_118627_(UUID uuid) {
        return slim(uuid) ? ALEX : STEVE;
    }

    public static String m_118629_(UUID uuid) {
        return slim(uuid) ? "slim" : "default";
    }
}
