// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.LocalPlayer): only what is called.
// aiStep, onUpdateAbilities and drop are declared here because DeadmanGhostClientMixin and NegativeClientMixin inject into them.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    protected final Minecraft f_108619_;
    public Input f_108618_ = new Input();
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_105144_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** tick: the player's own tick, then what it sends to the server. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_108640_();
    }

    /** sendPosition, as far as the stand-in needs it: tells the server when the sneak input goes down or up. */
    public void m_108640_() {
        boolean shift = f_108618_.f_108573_;
        m_20260_(shift);
        if (shift != wasShiftKeyDown) {
            f_108617_.m_104955_(new ServerboundPlayerCommandPacket(m_19879_(), shift
                    ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY, 0));
            wasShiftKeyDown = shift;
        }
    }

    /** aiStep: reads the movement input, lets Forge's MovementInputUpdateEvent change it, and moves by it. */
    @Override
    public void m_8107_() {
        f_108618_.m_214106_(m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        m_6862_(f_108618_.f_108572_);
        super.m_8107_();
    }

    public void m_6885_() {
    }

    /** isLocalPlayer: this is the player the client controls. */
    @Override public boolean m_7578_() { return true; }

    /** respawn: asks the server to respawn this player (the death screen's button). */
    public void m_7583_() {
        f_108617_.m_104955_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /** Would send a drop action to the server; there is no server connection here, so nothing is dropped. */
    public boolean m_108700_(boolean fullStack) {
        return false;
    }
}
