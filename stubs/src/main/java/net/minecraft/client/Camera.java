// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Camera): only what is called.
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

    /**
     * Always false here; Minecraft's camera setup sets it.
     */
    public boolean m_90593_() { return initialized; }
    public Vec3 m_90583_() { return position; }
}
