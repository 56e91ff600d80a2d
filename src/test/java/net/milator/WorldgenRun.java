package net.milator;

import static net.milator.ClientInputRun.face;
import static net.milator.ClientInputRun.useKey;
import static net.milator.ClientJobs.press;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import standin.game.SinglePlayer;

/** Run-side steps of WorldgenTest, inside the game. */
public final class WorldgenRun {
    private static final Pattern LOCATED = Pattern.compile("The nearest \\S+ is at \\[(-?\\d+), ~, (-?\\d+)]");

    /** Booster Gold jumps through the eras as DataFilesRun has him (ending in the Fallen Future): where he lands. */
    public static Object toFuture(SinglePlayer game) {
        DataFilesRun.eras(game);
        ServerPlayer player = game.player();
        return player.m_9236_().m_46472_().m_135782_() + " " + player.m_20183_().m_123344_();
    }

    /**
     * The player goes to the position /locate last named, in the level they are in, and stands there a tick. Returns the
     * structure starts the chunk there keeps, before and after, and those of the spawn chunk.
     */
    public static Object goToLocated(SinglePlayer game) {
        Matcher located = null;
        synchronized (game.received) {
            for (String line : game.received) if (LOCATED.matcher(line).find()) located = LOCATED.matcher(line);
        }
        located.find();
        int x = Integer.parseInt(located.group(1)), z = Integer.parseInt(located.group(2));
        ServerPlayer player = game.player();
        ServerLevel level = (ServerLevel) player.m_9236_();
        ChunkPos chunk = new ChunkPos(x >> 4, z >> 4);
        List<String> before = starts(level, chunk);
        boolean loaded = level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_);
        player.m_8999_(level, x + 0.5, 64, z + 0.5, 0, 0);
        game.tick();
        return "loaded " + loaded + " " + before + " -> " + chunk + " " + starts(level, chunk) + ", spawn " + starts(level, new ChunkPos(0, 0));
    }

    /**
     * In the wreck (its chunk [15, 8]), Dev faces its time sphere from two blocks south and presses the use key: the
     * spheres there (where, and wreck or not) before, what he is told, how many Skeets he carries, and the spheres after.
     */
    public static Object recoverSkeets(SinglePlayer game) {
        ServerPlayer player = game.player();
        List<String> before = spheres(player);
        face(game, 248.5D, 64.0D, 133.5D, 0.0F, 0.0F);
        int seen = game.received.size();
        press(game, useKey());
        return before + " | " + String.join(" / ", game.received.subList(seen, game.received.size()))
                + " | skeets " + player.m_150109_().m_18947_(SidewaysMod.SKEETS.get()) + " | " + spheres(player);
    }

    private static List<String> spheres(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (TimeSphere sphere : player.m_9236_().m_6443_(TimeSphere.class, new AABB(240, 0, 128, 256, 128, 144), sphere -> true))
            out.add(sphere.m_20182_() + " wreck " + sphere.wreck());
        return out;
    }

    /** Each start the chunk keeps: its structure, and where its piece was placed. */
    static List<String> starts(ServerLevel level, ChunkPos chunk) {
        var structures = level.m_9598_().m_175515_(Registries.f_256944_);
        List<String> out = new ArrayList<>();
        level.m_6325_(chunk.f_45578_, chunk.f_45579_).getAllStarts().forEach((structure, start) ->
                out.add(structures.m_7981_(structure) + " at " + start.getPieces().get(0).getPosition().m_123344_()));
        out.sort(null);
        return out;
    }
}
