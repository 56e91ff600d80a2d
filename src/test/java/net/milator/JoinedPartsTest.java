/*
 * Each test starts a fresh example game in a JUnit temporary folder, drives it with chat lines
 * through say and with named static methods of JoinedPartsRun through run, compares what comes
 * back, then stops the game. The run methods return plain booleans, strings and lists, so
 * assertEquals can compare them directly. Steps within a test depend on their order: the power
 * grant must come before the key press, and the wall set up by mirrorGunBeforeWall must exist
 * before walkIntoTheWall.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The parts the mod's constructor and client bootstrap now start and register, run from the example's start. */
class JoinedPartsTest {
    /**
     * run looks the helper methods up by name in this class, so renaming a JoinedPartsRun method
     * breaks the matching string here.
     */
    private static final String RUN = "net.milator.JoinedPartsRun";

    @Test
    void blackBoltsVoiceTurnsAChatMessageIntoAWaveThatHurtsAndSounds(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:black_bolt");
        // voiceOnBeforeZombie presses a key only if the voice ability is in the displayed ability
        // bar, which the grant above must put there; it then returns BlackBoltPower.active for
        // Dev.
        assertEquals(true, game.run(RUN, "voiceOnBeforeZombie"));
        game.say("Hello there", 5);
        // zombieAndSounds lists every sbs sound the level recorded, so one extra sbs sound, or a
        // zombie that survives, fails this comparison.
        assertEquals("zombie dead [sbs:black_bolt.word]", game.run(RUN, "zombieAndSounds"));
        game.stop();
    }

    @Test
    void theHeroDialOpensItsScreenAndDialsAForm(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals(List.of(), game.say("/herodial"));
        @SuppressWarnings("unchecked")
        List<String> lines = (List<String>) game.run(RUN, "dialHero");
        // dialHero returns only the lines received after it started, so the first one is the
        // screen the dial opened.
        assertEquals("[screen] Public Telephone", lines.get(0));
        List<String> form = game.say("/herodial");
        assertEquals(1, form.size());
        // The form line reads as a name, a colon, then three slash-separated parts; the list is
        // printed on failure.
        assertTrue(form.get(0).matches("\\[action bar] [A-Za-z -]+: .+ / .+ / .+"), form.toString());
        game.stop();
    }

    @Test
    void carryingTheMirrorGunGrantsMirrorMasterWhoseLookingGlassLeadsToTheRealm(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // The result lists missing Looking Glass blocks before the held powers, so a single
        // element means all five blocks are registered and mirror_master is the only power.
        assertEquals(List.of("sbs:mirror_master"), game.run(RUN, "mirrorGunBeforeWall"));
        assertEquals(List.of("[action bar] The silver is finding its other side\u2026", "[action bar] The Looking Glass is open. Return through a mirror."),
                game.say("/mirror realm", 3));
        assertEquals("sbs:mirror_realm", game.run(RUN, "walkIntoTheWall"));
        game.stop();
    }

    @Test
    void timeLoopMetamorphoAndAerokenesisStateReachesTheClient(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        for (String power : List.of("time_loop", "metamorpho", "aerokenesis")) game.say("/sbs power give Dev sbs:" + power);
        game.say("/timeloop record");
        assertEquals(List.of("[screen] The Element Man"), game.say("/metamorpho"));
        assertEquals("loop recording true, metamorpho active true, aerokenesis active true", game.run(RUN, "clientStates"));
        game.stop();
    }

    @Test
    void theRoguesGearIsItemsAndTheClientHasEveryRendererAndKey(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals(List.of(), game.run(RUN, "missingRogueItems"));
        // Missing renderers come before the keys, so exact equality needs every sbs entity type to
        // have a renderer and these three keys in this order.
        assertEquals(List.of("key.sbs.control", "key.sbs.nova_zoom", "key.sbs.mutation"), game.run(RUN, "renderersAndKeys"));
        game.stop();
    }
}
