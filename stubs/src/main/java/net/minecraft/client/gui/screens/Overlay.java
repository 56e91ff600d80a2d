// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Overlay): only what is called.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
