package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Jobs that hang on vanilla entries under their real ids and on damage types of their real meaning (see VanillaNamesRun). */
class VanillaNamesTest {
    private static final String RUN = "net.milator.VanillaNamesRun";

    @Test
    void theAwakeningTrialCallsItsHuskEchoesAndRollsAPower(@TempDir Path world) throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/sbs-server.toml"), "[acquisition]\nritualBaseChancePercent = 100\n");
        Example game = Example.start(world);
        List<?> trial = (List<?>) game.run(RUN, "trial");
        assertEquals("[minecraft:husk]", trial.get(0));
        List<?> told = (List<?>) trial.get(1);
        assertTrue(told.contains("[action bar] Wave 3 of three. Keep moving."), told.toString());
        assertTrue(told.stream().anyMatch(line -> line.toString().startsWith("You awakened ")), told.toString());
        game.stop();
    }

    @Test
    void aPunchIsAPlayerAttackThatFiresTheMasterBlowAndIronFist(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // A zombie has 20 and 2 armour: Iron Fist's first combo hit adds 6 to the fist's 1 (6.888 after armour), the Master Blow 64.
        assertEquals("13.1119995 0.0", game.run(RUN, "punches"));
        game.stop();
    }

    @Test
    void theVoidAdaptationRecallsDevAndTheVoidIsWhatKillsHimAfter(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals("64 20.0 | false void", game.run(RUN, "void_"));
        game.stop();
    }
}
