package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

class StartTest {
    @Test
    void theStartedGameRunsTheModsCommandsAndKeepsItsFiles(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        List<String> config = game.say("/sbs config");
        assertTrue(config.get(0).contains("serverconfig" + java.io.File.separator + "sbs-server.toml"), config.toString());
        assertEquals(List.of("sbs:uniquePowers = true"), game.say("/sbs uniquePowers true"));
        assertEquals(List.of("Gamerule sbs:uniquePowers is currently set to: true"), game.say("/gamerule sbs:uniquePowers"));
        assertEquals(List.of("Unknown or incomplete command, see below for error", "nosuchcommand<--[HERE]"), game.say("/nosuchcommand"));
        game.stop();
        assertTrue(Files.exists(world.resolve("serverconfig/sbs-server.toml")));
        assertTrue(Files.exists(world.resolve("data/sbs_power_claims.dat")));
    }
}
