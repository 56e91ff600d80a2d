// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer): only what sbs calls.
// Shaders are only loaded by a real client, so the static shader getters answer null here. The field of view
// follows the camera player's FOV modifier tick by tick, as in the game.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float fov = 1.0F;
    private float oldFov = 1.0F;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance m_172811_() {
        return positionColorShader;
    }

    /** tick: moves the field of view halfway towards the camera player's modifier. */
    public void m_109148_() {
        float target = minecraft.m_91288_() instanceof AbstractClientPlayer player ? player.m_108565_() : 1.0F;
        oldFov = fov;
        fov = Math.max(0.1F, Math.min(1.5F, fov + (target - fov) * 0.5F));
    }

    /** getFov: the option's field of view in degrees, scaled by the modifier between the last two ticks. */
    public double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        double degrees = useFovSetting ? minecraft.f_91066_.m_231837_().m_231551_() : 70.0D;
        return degrees * Mth.m_14179_(partialTick, oldFov, fov);
    }

    public Camera m_109153_() {
        return mainCamera;
    }
}
