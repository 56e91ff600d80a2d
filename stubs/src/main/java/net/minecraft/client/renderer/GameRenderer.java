// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer): only what sbs calls.
// Shaders are only loaded by a real client, so the static shader getters answer null here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    public Camera m_109153_() {
        return mainCamera;
    }
}
