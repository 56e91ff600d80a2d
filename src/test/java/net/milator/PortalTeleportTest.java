/*
 * Both tests drive a started game through PortalTeleportRun jobs. One opens the Looking Glass in a
 * wall and walks into it and back with the forward key. The other sends /tp while a listener
 * cancels teleport commands, then again once that listener is gone; refuseTeleports toggles, so
 * its second call is what removes it.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Walking through a portal set in a wall, and the teleport command, as a player meets them. */
class PortalTeleportTest {
    private static final String RUN = "net.milator.PortalTeleportRun";

    @Test
    void walkingIntoTheLookingGlassTakesDevToTheMirrorRealmAndBack(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "gunBeforeWall");
        assertEquals(List.of("[action bar] The silver is finding its other side\u2026", "[action bar] The Looking Glass is open. Return through a mirror."),
                game.say("/mirror realm", 3));
        // walkForward reports the level Dev is in once he enters another level or after 100 ticks,
        // whichever comes first; the 180 degree turn then faces him back at the glass.
        assertEquals("sbs:mirror_realm", game.run(RUN, "walkForward"));
        game.run(RUN, "turnAround");
        assertEquals("minecraft:overworld", game.run(RUN, "walkForward"));
        game.stop();
    }

    @Test
    void aTeleportCommandDropsTheTapeOfALoopingPlayerUnlessItIsCancelled(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:time_loop", 2);
        game.say("/timeloop record", 2);
        game.run(RUN, "refuseTeleports");
        assertEquals(List.of("Teleported Dev to 100.500000, 64.000000, 100.500000"), game.say("/tp Dev 100 64 100"));
        // The cancelled command still prints its message, but Dev stays put and keeps his tape;
        // Map equality ignores the LinkedHashMap's order.
        assertEquals(Map.of("at", "0.5 64.0 0.5", "tape", true), game.run(RUN, "state"));
        game.run(RUN, "refuseTeleports");
        assertEquals(List.of("Teleported Dev to 10.500000, 64.000000, 0.500000"), game.say("/tp Dev ~10 ~ ~"));
        assertEquals(Map.of("at", "10.5 64.0 0.5", "tape", false), game.run(RUN, "state"));
        game.stop();
    }
}
