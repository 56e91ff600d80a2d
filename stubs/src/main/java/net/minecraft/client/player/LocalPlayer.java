// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer): only what sbs calls.
// aiStep, onUpdateAbilities and drop are declared here because DeadmanGhostClientMixin and NegativeClientMixin inject into them.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    protected final Minecraft f_108619_;
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_105144_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** sendPosition, as far as the stand-in needs it: tells the server when the sneak key goes down or up. */
    public void m_108640_() {
        boolean shift = f_108619_.f_91066_.f_92090_.m_90857_();
        m_20260_(shift);
        if (shift != wasShiftKeyDown) {
            f_108617_.m_104955_(new ServerboundPlayerCommandPacket(m_19879_(), shift
                    ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY, 0));
            wasShiftKeyDown = shift;
        }
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
    }

    public void m_6885_() {
    }

    /** respawn: asks the server to respawn this player (the death screen's button). */
    public void m_7583_() {
        f_108617_.m_104955_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /** Would send a drop action to the server; there is no server connection here, so nothing is dropped. */
    public boolean m_108700_(boolean fullStack) {
        return false;
    }
}
