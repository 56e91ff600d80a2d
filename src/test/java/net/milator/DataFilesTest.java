/*
 * Each test starts a game, drives it with chat commands through game.say and with DataFilesRun
 * steps called by name, then compares level ids, action bar texts or a death message. The first
 * test is one long sequence, so each later step begins in the level that the earlier ones left Dev
 * in. That run goes to Raven's realm and back, then through Compress's pocket, the Quantum device
 * and Booster's eras.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The mod's data files (dimensions, damage type, lang) at work from the example's start. */
class DataFilesTest {
    private static final String RUN = "net.milator.DataFilesRun";

    @Test
    void ravensRealmAndBackThenTheQuantumDeviceCompresssPocketAndBoostersErasEachReachTheirOwnLevel(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:raven", 5);
        // Saying the same command a second time, from inside the realm, returns Dev to the
        // overworld.
        assertEquals(List.of("[action bar] Trigon's dominion. Crying obsidian behind you: return. Lodestone beyond the rings: challenge."), game.say("/raven realm", 5));
        assertEquals("sbs:trigon_hell", game.run(RUN, "where"));
        assertEquals(List.of("[action bar] The gateway lets you go."), game.say("/raven realm", 5));
        assertEquals("minecraft:overworld", game.run(RUN, "where"));
        game.say("/sbs power give Dev sbs:compress", 5);
        // The pocket step needs the compress power given on the line above.
        assertEquals("sbs:marble_void", game.run(RUN, "pocket"));
        assertEquals("sbs:quantum_chamber", game.run(RUN, "quantum"));
        // Each era is reached from the level of the jump before it, starting in the chamber the
        // Quantum step left Dev in.
        assertEquals(List.of("sbs:time_stream", "sbs:verdant_past", "sbs:time_stream", "sbs:fallen_future"), game.run(RUN, "eras"));
        game.stop();
    }

    @Test
    void boosterLeavingCompresssPocketChartsNoRouteBackIntoIt(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // The empty brackets mean no route was charted when Booster left the pocket.
        assertEquals("sbs:time_stream []", game.run(RUN, "boosterFromPocket"));
        game.stop();
    }

    @Test
    void pathogenKillsAnInfectedMobWithItsDamageTypeAndTheLangFilesDeathMessage(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals(List.of(true, "sbs:pathogen", "Patient Zero succumbed to a pathogen"), game.run(RUN, "pathogen"));
        game.stop();
    }

    /** Undead mobs and the types in the tag `sbs:pathogen_immune` (the tests' tag names the spider) catch nothing. */
    @Test
    void pathogensCloudInfectsTheCreeperButNotTheUndeadZombieNorTheTagImmuneSpider(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:pathogen", 2);
        game.run(RUN, "mobsAhead");
        // The infected list is read only after this say returns, once the cloud has had its time
        // to spread.
        game.say("/pathogen cast exhale", 100);
        // Only the creeper is expected; the zombie is undead and the spider is in the tag.
        assertEquals(List.of("minecraft:creeper"), game.run(RUN, "infected"));
        game.stop();
    }

    @Test
    void theThrowingDaggerWithoutBullseyeSaysSoInEnglish(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals("[action bar] Only Bullseye can throw this dagger.", game.run(RUN, "dagger"));
        game.stop();
    }
}
