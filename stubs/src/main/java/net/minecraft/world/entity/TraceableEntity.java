// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.TraceableEntity): only what is called.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity m_19749_();
}
