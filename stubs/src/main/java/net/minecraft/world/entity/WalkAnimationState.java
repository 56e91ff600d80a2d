// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.WalkAnimationState): only what is called.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) { this.speed = speed; }

    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float m_267731_() { return speed; }
}
