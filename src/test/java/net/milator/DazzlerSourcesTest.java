/*
 * Each test builds a Dazzler game with dazzler(), triggers one source at a time through
 * DazzlerSourcesRun and reads her light bar through its light method. Light carries over between
 * steps within a test, so each expected value is the previous reading plus that source's gain.
 */
package net.milator;

import static net.milator.MissingPartsTest.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Dazzler's other sources of light: a creeper's blast, a note block's note and a playing jukebox. */
class DazzlerSourcesTest {
    private static final String RUN = "net.milator.DazzlerSourcesRun";

    /**
     * Gives Dev the dazzler power, buys Conversion through ItemUseSoundRun and lets two ticks
     * pass. Each test therefore starts at 40 light, as the unchanged reading after the distant
     * creeper shows.
     */
    static Example dazzler(Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:dazzler", 2);
        game.run("net.milator.ItemUseSoundRun", "buyConversion");
        ticks(game, 2);
        return game;
    }

    @Test
    void aCreeperBlowingUpBesideDazzlerGivesHerLightAndOneByAlexThirtyBlocksAwayDoesNot(@TempDir Path world) throws Exception {
        Example game = dazzler(world);
        game.run(RUN, "creeperByAlex");
        ticks(game, 40);
        assertEquals(0, game.run(RUN, "creepers"));
        // Still 40: the blast beside Alex, 30 blocks east, gave nothing.
        assertEquals(40, game.run(RUN, "light"));
        game.run(RUN, "creeperByDev");
        ticks(game, 40);
        assertEquals(0, game.run(RUN, "creepers"));
        // 48 is the 40 from before plus 8 from the blast beside Dev.
        assertEquals(48, game.run(RUN, "light"));
        game.stop();
    }

    @Test
    void aNoteDevPlaysOnANoteBlockNearDazzlerGivesHerLight(@TempDir Path world) throws Exception {
        Example game = dazzler(world);
        assertEquals(1, game.run(RUN, "useNoteBlock"));
        // 4 for the note; its sound comes from inside the block, out of her sight.
        assertEquals(44, game.run(RUN, "light"));
        ticks(game, 20);
        assertEquals(1, game.run(RUN, "hitNoteBlock"));
        // Hitting the block adds another 4, so 44 becomes 48, while its note stays at 1.
        assertEquals(48, game.run(RUN, "light"));
        game.stop();
    }

    @Test
    void aPlayingJukeboxNearDazzlerGivesHerLightUntilTheDiscComesOut(@TempDir Path world) throws Exception {
        Example game = dazzler(world);
        assertEquals(true, game.run(RUN, "playCat"));
        ticks(game, 20);
        // Twenty ticks of the playing disc raise her light from 40 to 48.
        assertEquals(48, game.run(RUN, "light"));
        assertEquals(false, game.run(RUN, "ejectDisc"));
        ticks(game, 40);
        // Still 48 after 40 more ticks, so the jukebox gives nothing once the disc is out.
        assertEquals(48, game.run(RUN, "light"));
        game.stop();
    }
}
