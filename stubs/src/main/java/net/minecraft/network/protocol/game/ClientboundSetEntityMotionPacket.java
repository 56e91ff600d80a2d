// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final int xa;
    private final int ya;
    private final int za;

    public ClientboundSetEntityMotionPacket(Entity entity) { this(entity.m_19879_(), entity.m_20184_()); }
    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        this.xa = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82479_)) * 8000.0);
        this.ya = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82480_)) * 8000.0);
        this.za = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82481_)) * 8000.0);
    }

}
