package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.milator.client.LoopClient;
import standin.game.SinglePlayer;

/** Run-side half of WorldLifecycleTest: what happens in the world between the player's commands, and what the mod made of it. */
public final class WorldLifecycleRun {
    private static Zombie zombie;
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes());

    static MinecraftServer server(SinglePlayer game) { return game.player().f_8924_; }

    static void ticks(SinglePlayer game, int count) { for (int i = 0; i < count; i++) game.tick(); }

    /** A zombie 4 blocks from Dev; its time-flow rate. */
    public static Object zombieNearby(SinglePlayer game) {
        ServerPlayer dev = game.player();
        zombie = new Zombie(EntityType.f_20501_, dev.m_9236_());
        zombie.m_6034_(dev.m_20185_() + 4D, 64D, dev.m_20189_());
        dev.m_9236_().m_7967_(zombie);
        return zombieRate(game);
    }

    public static Object zombieRate(SinglePlayer game) { return TimeFlow.rate(zombie); }

    /** How many levels Flashtime's time-flow index still holds bubbles for. */
    public static Object indexedLevels(SinglePlayer game) throws ReflectiveOperationException {
        var field = TimeFlow.class.getDeclaredField("LEVELS");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(null)).size();
    }

    /** Dev falls to his death, lies dead until removed, then presses the death screen's respawn button. */
    public static Object fallAndRespawn(SinglePlayer game) {
        ServerPlayer dev = game.player();
        dev.m_6469_(dev.m_269291_().m_268998_(DamageTypes.f_268671_), 1000F);
        ticks(game, 25);
        boolean dead = game.player() == dev && !dev.m_6084_();
        Minecraft.m_91087_().f_91074_.m_7583_();
        ticks(game, 2);
        return List.of(dead, game.player() != dev && game.player().m_6084_());
    }

    /** The Nova meteorite site chosen for the overworld, once it is. */
    public static Object meteoriteSite(SinglePlayer game) {
        ServerLevel overworld = server(game).m_129783_();
        for (int i = 0; i < 40 && NovaMeteorites.site(overworld) == null; i++) game.tick();
        NovaMeteorites.Site site = NovaMeteorites.site(overworld);
        return site == null ? "none" : site.position().m_123342_() + " at " + (int) Math.sqrt(site.position().m_123331_(overworld.m_220360_()));
    }

    /** Dev steps into the Quantum chamber far from anything loaded there: whether that chunk was loaded, then balanced, before and two ticks after. */
    public static Object intoTheChamber(SinglePlayer game) {
        ServerLevel chamber = server(game).m_129880_(QuantumTravel.CHAMBER);
        long chunk = ChunkPos.m_45589_(62, 62);
        List<Object> seen = new ArrayList<>(List.of(chamber.m_7726_().m_5563_(62, 62), QuantumBalance.progress(chamber).chunks.contains(chunk)));
        game.player().m_8999_(chamber, 1000.5D, 80D, 1000.5D, 0F, 0F);
        ticks(game, 2);
        seen.addAll(List.of(chamber.m_7726_().m_5563_(62, 62), QuantumBalance.progress(chamber).chunks.contains(chunk)));
        return seen;
    }

    /** Dev steps into the Quantum chamber and back to where he stood. */
    public static Object toTheChamberAndBack(SinglePlayer game) {
        game.player().m_8999_(server(game).m_129880_(QuantumTravel.CHAMBER), 1000.5D, 80D, 1000.5D, 0F, 0F);
        ticks(game, 2);
        game.player().m_8999_(server(game).m_129783_(), 0.5D, 64D, 0.5D, 0F, 0F);
        ticks(game, 2);
        return null;
    }

    /** Whether Dev is phased, as Vision's service sees him. */
    public static Object visionPhased(SinglePlayer game) { return VisionService.phased(game.player()); }

    /** A second player, Alex, logs in 400 blocks from Dev, beyond the range at which players track each other. */
    public static Object alexFarAway(SinglePlayer game) {
        ServerPlayer alex = new ServerPlayer(server(game), game.player().m_284548_(), new GameProfile(ALEX, "Alex"));
        alex.m_6034_(400.5D, 64D, 0.5D);
        server(game).m_6846_().m_11261_(new Connection(), alex);
        return null;
    }

    /** Whether Dev's client holds Alex's Time Loop state. */
    public static Object alexLoopOnDevsClient(SinglePlayer game) {
        return LoopClient.state(ALEX).m_128471_("active");
    }

    /**
     * Alex walks up beside Dev for one tick, midway between two of Time Loop's once-a-second syncs (which go to those
     * tracking Alex), so only the start of tracking can bring Dev his state this tick.
     */
    public static Object alexWalksUp(SinglePlayer game) {
        ServerPlayer alex = server(game).m_6846_().m_11259_(ALEX);
        while (alex.f_19797_ % 20 != 10) game.tick();
        alex.m_6034_(3.5D, 64D, 0.5D);
        game.tick();
        return alexLoopOnDevsClient(game);
    }
}
