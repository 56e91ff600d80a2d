// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Camera): only what sbs calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    protected void m_90584_(Vec3 position) {
        this.initialized = true;
        this.position = position;
    }

    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public boolean m_90593_() { return initialized; }
    public Vec3 m_90583_() { return position; }
    public Entity m_90592_() { return entity; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return rotation; }
}
