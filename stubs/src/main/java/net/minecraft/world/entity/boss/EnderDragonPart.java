// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.boss.EnderDragonPart): only what is called.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon f_31010_;   // parentMob
    public final String f_31011_;        // name

    /**
     * Width and height go unused, unlike the game.
     */
    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.m_6095_(), parent.m_9236_());
        this.f_31010_ = parent;
        this.f_31011_ = name;
    }

    @Override protected void m_8097_() { }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public boolean m_6087_() { return true; }
    /**
     * The game's dragon cuts damage to non-head parts; here it passes whole.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source) && f_31010_.m_6469_(source, amount); }
    @Override public boolean m_142391_() { return false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { throw new UnsupportedOperationException(); }
}
