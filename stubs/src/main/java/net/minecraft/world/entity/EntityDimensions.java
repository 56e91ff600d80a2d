// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.EntityDimensions): only what is called.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public class EntityDimensions {
    public final float f_20377_;   // width
    public final float f_20378_;   // height
    public final boolean f_20379_; // fixed

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width; this.f_20378_ = height; this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, false); }
    public static EntityDimensions m_20398_(float width, float height) { return new EntityDimensions(width, height, true); }

    public AABB m_20393_(double x, double y, double z) {
        float w = f_20377_ / 2.0F;
        return new AABB(x - w, y, z - w, x + w, y + f_20378_, z + w);
    }

    @Override public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
