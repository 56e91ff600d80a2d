// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.culling.Frustum): only what sbs and the Forge stand-in name.
// Culls for real with joml's FrustumIntersection against the camera-relative box.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        intersection.set(new Matrix4f(projection).mul(frustum), false);
    }

    public void m_113002_(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
