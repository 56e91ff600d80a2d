package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Faultstones generate in fresh overworld chunks (the placed feature sbs:faultstone, added to #minecraft:is_overworld). */
class FaultstoneGenTest {
    private static final String RUN = "net.milator.FaultstoneGenRun";

    /** Exploration's own faultstones are off, so every one found was generated. */
    private static Example start(Path world, String config) throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/sbs-server.toml"), "[world]\nexplorationFaultstones = false\n" + config);
        return Example.start(world);
    }

    @Test
    void freshOverworldChunksGetFaultstonesOnNaturalGroundButTrigonsRealmNone(@TempDir Path world) throws Exception {
        Example game = start(world, "");
        assertEquals("minecraft:overworld: 144 chunks, biome features [sbs:faultstone], faultstones [91, 64, 251 on minecraft:stone, pad clear, 142, 64, 113 on minecraft:stone, pad clear, 191, 64, 155 on minecraft:stone, pad clear, 218, 64, 88 on minecraft:stone, pad clear]", game.run(RUN, "walk"));
        game.say("/sbs power give Dev sbs:raven", 5);
        game.say("/raven realm", 5);
        // The realm's basalt deltas are no overworld biome: it has no placed feature (and its ground is basalt and blackstone).
        assertEquals("sbs:trigon_hell: 144 chunks, biome features [], faultstones []", game.run(RUN, "walk"));
        game.stop();
    }

    @Test
    void noneGenerateWhenTheServerConfigTurnsThemOff(@TempDir Path world) throws Exception {
        Example game = start(world, "generateFaultstones = false\n");
        assertEquals("minecraft:overworld: 144 chunks, biome features [sbs:faultstone], faultstones []", game.run(RUN, "walk"));
        game.stop();
    }
}
