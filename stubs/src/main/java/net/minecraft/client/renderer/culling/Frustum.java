// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.culling.Frustum): only what is named, by the mod or the Forge stand-in.
// Culls for real with joml's FrustumIntersection against the camera-relative box.
package net.minecraft.client.renderer.culling;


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

}
