/*
 * Starts a game and checks that /sbs config reports the config file inside the temporary world and
 * gamerule defaults. It then sets a gamerule, checks an unknown command's error and grants Raven.
 * A second game started on the same directory must have kept the claim, the power and the
 * gamerule.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

class StartTest {
    @Test
    void theStartedGameRunsTheModsCommandsAndKeepsItsWorld(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        List<String> config = game.say("/sbs config");
        assertTrue(config.get(0).contains(world.resolve("serverconfig").resolve("sbs-server.toml").toString()), config.toString());
        assertTrue(config.get(0).contains("unique=USE_GAMERULE, first-join=USE_GAMERULE, op-only=USE_GAMERULE, rituals=USE_GAMERULE"));
        assertEquals(List.of("sbs:uniquePowers = true"), game.say("/sbs uniquePowers true"));
        assertEquals(List.of("Gamerule sbs:uniquePowers is currently set to: true"), game.say("/gamerule sbs:uniquePowers"));
        assertEquals(List.of("Unknown or incomplete command, see below for error", "nosuchcommand<--[HERE]"), game.say("/nosuchcommand"));
        game.say("/sbs power give Dev sbs:raven");
        game.stop();

        // This uses the same directory as the first game, so whatever is read here came from what
        // the first game saved.
        Example again = Example.start(world);
        assertTrue(again.say("/sbs claims").contains("- Raven - Dev"));
        assertTrue(again.say("/raven").get(0).startsWith("[action bar] [Raven] Bind spells"), "the player keeps the power");
        assertEquals(List.of("Gamerule sbs:uniquePowers is currently set to: true"), again.say("/gamerule sbs:uniquePowers"));
        again.stop();
    }
}
