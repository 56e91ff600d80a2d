/*
 * Drives VoiceRun in one game in a fixed order: Alex joins, both players get Black Bolt and switch
 * their voice on, then each speech is checked for the wave it fires. Open Opus decoders are then
 * counted: two while both speakers have one, one after Alex leaves, none after the stop.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

class VoiceTest {
    private static final String RUN = "net.milator.VoiceRun";

    @Test
    void loudSpeechFiresTheWaveAWhisperNoneAndLeavingOrStoppingReleasesTheDecoder(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "join");
        game.say("/sbs uniquePowers false");
        game.say("/sbs power give @a sbs:black_bolt");
        assertEquals(true, game.run(RUN, "enableVoice"));
        assertEquals("none, zombie alive", game.run(RUN, "devWhispers"));
        assertEquals("SCREAM, zombie dead", game.run(RUN, "devShouts"));
        // The zombie is a static field that Dev's shout already killed, so "zombie dead" here says
        // nothing about Alex's WORD wave.
        assertEquals("WORD, zombie dead", game.run(RUN, "alexSpeaks"));
        assertEquals(2, game.run(RUN, "openDecoders"));
        assertEquals(1, game.run(RUN, "alexLeaves"));
        game.stop();
        assertEquals(0, game.run(RUN, "openDecoders"));
    }
}
