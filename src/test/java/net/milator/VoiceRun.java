package net.milator;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import de.maxhenkel.voicechat.ForgeVoicechatMod;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import standin.game.SinglePlayer;

/** Run-side helper of VoiceTest: speaks Opus packets (made with concentus's encoder) through the Voice Chat stand-in. */
public final class VoiceRun {
    private static Zombie zombie;

    /** Alex joins ten blocks east of Dev; a zombie stands six blocks before Dev, who faces it. */
    public static Object join(SinglePlayer game) {
        var level = server(game).m_129783_();
        ServerPlayer alex = new ServerPlayer(server(game), level, new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes()), "Alex"));
        alex.m_6034_(10.5D, 64D, 0.5D);
        server(game).m_6846_().m_11261_(new Connection(), alex);
        game.player().m_146922_(0F);
        zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_6034_(0.5D, 64D, 6.5D);
        level.m_7967_(zombie);
        return null;
    }

    /** Presses the `voice` key (as Palladium's key packet does) of each player whose voice is off; true when all are on. */
    public static Object enableVoice(SinglePlayer game) {
        game.tick();
        for (ServerPlayer player : server(game).m_6846_().m_11314_()) {
            if (!BlackBoltPower.active(player)) {
                var voice = ShowtimePower.holder(player, BlackBoltPower.ID).getAbilities().get("voice");
                voice.keyPressed(player, true);
                voice.keyPressed(player, false);
            }
        }
        game.tick();
        return server(game).m_6846_().m_11314_().stream().allMatch(BlackBoltPower::active);
    }

    public static Object devWhispers(SinglePlayer game) throws Exception { return speak(game, game.player(), 40, true); }

    public static Object devShouts(SinglePlayer game) throws Exception { return speak(game, game.player(), 20_000, false); }

    public static Object alexSpeaks(SinglePlayer game) throws Exception { return speak(game, alex(game), 3_000, false); }

    public static Object alexLeaves(SinglePlayer game) {
        server(game).m_6846_().m_11286_(alex(game));
        return ForgeVoicechatMod.openDecoders();
    }

    public static Object openDecoders(SinglePlayer game) { return ForgeVoicechatMod.openDecoders(); }

    private static MinecraftServer server(SinglePlayer game) {
        return game.server;
    }

    private static ServerPlayer alex(SinglePlayer game) {
        return server(game).m_6846_().m_11255_("Alex");
    }

    /**
     * Half a second of voiced sound (a 150 Hz voice with its harmonics, RMS about amplitude/2) sent as 20 ms
     * microphone packets, then ten ticks; tells the wave the speaker fired (or "none") and whether the zombie lives.
     */
    private static String speak(SinglePlayer game, ServerPlayer speaker, int amplitude, boolean whisper) throws Exception {
        OpusEncoder encoder = new OpusEncoder(ForgeVoicechatMod.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        short[] frame = new short[ForgeVoicechatMod.FRAME_SIZE];
        byte[] packet = new byte[1275];
        for (int n = 0, t = 0; n < 25; n++) {
            for (int i = 0; i < frame.length; i++, t++) {
                double phase = 2 * Math.PI * 150 * t / ForgeVoicechatMod.SAMPLE_RATE, sum = 0;
                for (int h = 1; h <= 5; h++) sum += Math.sin(h * phase) / h;
                frame[i] = (short) (amplitude * sum / 1.6D);
            }
            int length = encoder.encode(frame, 0, frame.length, packet, 0, packet.length);
            ForgeVoicechatMod.microphone(speaker, java.util.Arrays.copyOf(packet, length), whisper);
        }
        for (int i = 0; i < 10; i++) game.tick();
        var data = speaker.getPersistentData().m_128469_(BlackBoltPower.STATE);
        String fired = data.m_128441_("next") ? BlackBoltPower.Strength.values()[data.m_128451_("intensity")].name() : "none";
        return fired + (zombie.m_6084_() ? ", zombie alive" : ", zombie dead");
    }
}
