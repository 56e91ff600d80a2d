// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundAddEntityPacket): only what is called.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final int xa;
    private final int ya;
    private final int za;
    private final float xRot;
    private final float yRot;
    private final int data;

    public ClientboundAddEntityPacket(Entity entity) { this(entity, 0); }
    public ClientboundAddEntityPacket(Entity entity, int data) {
        this.id = entity.m_19879_();
        this.uuid = entity.m_20148_();
        this.type = entity.m_6095_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        // Keeps both rotations as float degrees and has no head yaw, where the game packs each
        // angle into a byte of 1/256 turn.
        this.xRot = entity.m_146909_();
        this.yRot = entity.m_146908_();
        this.data = data;
        Vec3 motion = entity.m_20184_();
        this.xa = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82479_)) * 8000.0);
        this.ya = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82480_)) * 8000.0);
        this.za = (int) (Math.max(-3.9, Math.min(3.9, motion.f_82481_)) * 8000.0);
    }

    public double m_131503_() { return xa / 8000.0; }
    public double m_131504_() { return ya / 8000.0; }
    public double m_131505_() { return za / 8000.0; }
}
