// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Lighting): only what is called. Draws nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_84930_() {
    }

    public static void m_166384_() {
    }

}
