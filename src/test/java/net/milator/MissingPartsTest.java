/*
 * Each test starts a game in its own JUnit temporary directory, drives it with chat commands
 * through say and with named jobs of MissingPartsRun through run, then checks the map that the
 * class's state job returns. Jobs are named by class and method, so the RUN constant and the job
 * strings must match methods of that class. The tests cover the aerokenesis, tech jacket, time
 * loop and compress powers, the mirror gun and the captain's boomerang, including projectiles
 * whose owner dies in flight.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The classes and members the first commit lacked, each job run from the example's start. */
class MissingPartsTest {
    private static final String RUN = "net.milator.MissingPartsRun";

    /**
     * The state job returns Object; this cast only checks that it is a Map, so a wrong value type
     * shows up later as a ClassCastException at the caller's own cast.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> state(Example game) throws Exception { return (Map<String, Object>) game.run(RUN, "state"); }

    static void ticks(Example game, int ticks) throws Exception { for (int i = 0; i < ticks; i++) game.tick(); }

    @Test
    void aerokenesisSurfsReleasesAndSendsCurrentsAsTheServerConfigSays(@TempDir Path world) throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        // The file is written before start so the game loads these values: untetheredFlight false
        // makes the flight command refuse, currentsPerPlayer 1 allows only one current in the air
        // at a time, and rideSpeedMultiplier 1.5 scales the surf checked below.
        Files.writeString(world.resolve("serverconfig/sbs-server.toml"), "[aerokenesis]\nuntetheredFlight = false\ncurrentsPerPlayer = 1\npracticeMultiplier = 2.0\nrideSpeedMultiplier = 1.5\n");
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:aerokenesis", 2);
        game.run(RUN, "airMastery");
        game.tick();
        assertEquals(List.of("[action bar] Untethered flight is disabled on this server."), game.say("/aerokenesis flight"));
        game.say("/aerokenesis surf", 20);
        Map<String, Object> surf = state(game);
        // Surfing sets air mode 3 and turns gravity off; release must put them back to 0 and
        // false.
        assertEquals(3, surf.get("airMode"));
        assertEquals(true, surf.get("noGravity"));
        // At 1.5 times the ride speed; the unscaled ride covers about 14 blocks in these 20 ticks.
        assertTrue((double) surf.get("z") > 19, surf.toString());
        game.say("/aerokenesis release");
        Map<String, Object> released = state(game);
        assertEquals(0, released.get("airMode"));
        assertEquals(false, released.get("noGravity"));
        game.run(RUN, "zombieAhead");
        game.say("/aerokenesis gust", 11);
        // Eleven ticks after the first gust its current is still out, so with the limit of one the
        // second gust is refused with this message.
        assertEquals(List.of("[action bar] Too many currents are still in the air."), game.say("/aerokenesis gust", 20));
        Map<String, Object> hit = state(game);
        assertTrue((float) hit.get("zombie") < 20F, hit.toString());
        // The mastery is measured from the release snapshot, so only what was earned since then
        // counts; it must be exactly 6 under practiceMultiplier 2.0.
        assertEquals(6, (int) hit.get("airMastery") - (int) released.get("airMastery"));
        game.stop();
    }

    @Test
    void techJacketDeploysFiresAPulseAndItsStateReachesTheClient(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:tech_jacket", 2);
        // The flag is false before deploy, so its being true afterwards can only come from the
        // deploy reaching the client.
        assertEquals(false, state(game).get("jacketSealedOnClient"));
        game.say("/techjacket deploy", 30);
        assertEquals(true, state(game).get("jacketSealedOnClient"));
        game.run(RUN, "zombieAhead");
        game.say("/techjacket pulse", 2);
        Map<String, Object> after = state(game);
        // After one pulse the reserve must be exactly 228 and the zombie's health 0.
        assertEquals(228F, after.get("jacketReserve"));
        assertEquals(0F, after.get("zombie"));
        game.stop();
    }

    @Test
    void timeLoopStepLookingStraightDownStillStepsFiveBlocksAhead(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:time_loop", 2);
        game.run(RUN, "lookDown");
        game.say("/timeloop step", 2);
        // Dev starts at z 0.5, so five blocks ahead is 5.5; the 0.01 tolerance allows only float
        // noise, so the downward pitch must not shorten the step.
        assertEquals(5.5D, (double) state(game).get("z"), 0.01D);
        game.stop();
    }

    @Test
    void timeLoopRepriseReturnsDevAndLeavesAnEchoWalkingTheRecordedSteps(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:time_loop", 2);
        game.say("/timeloop record");
        game.run(RUN, "walk");
        game.say("/timeloop reprise");
        Map<String, Object> back = state(game);
        // Reprise must put Dev back at z 0.5, where recording began, after the walk job moved him.
        assertEquals(0.5D, (double) back.get("z"), 0.01D);
        ticks(game, 10);
        // Ten ticks later the echo must be past z 1.5, a block beyond the start, so it is
        // replaying the recorded walk.
        assertTrue((double) state(game).get("echoZ") > 1.5D, state(game).toString());
        game.stop();
    }

    @Test
    void theMirrorGunIsAnItemAndLinkSetsAMirrorSurface(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals("MirrorGunItem", game.run(RUN, "mirrorGunBeforeWall"));
        ticks(game, 2);
        assertEquals(List.of("[action bar] First pane set. Fire at the other wall."), game.say("/mirror link"));
        assertEquals(List.of("immersive_portals:mirror", "sbs:mirror_surface"), state(game).get("entities"));
        game.stop();
    }

    @Test
    void theCaptainsBoomerangFliesOutHitsAndComesBackToHand(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "zombieAhead");
        game.run(RUN, "throwBoomerang");
        game.tick();
        Map<String, Object> out = state(game);
        // Just after the throw the hand is empty and the projectile exists; 30 ticks later the
        // item must be back, the zombie hurt and the projectile gone, leaving only the zombie.
        assertEquals("", out.get("hand"));
        assertTrue(((List<?>) out.get("entities")).contains("sbs:bullseye_throw"), out.toString());
        ticks(game, 30);
        Map<String, Object> back = state(game);
        assertEquals("sbs:captains_boomerang", back.get("hand"));
        assertTrue((float) back.get("zombie") < 20F, back.toString());
        assertEquals(List.of("minecraft:zombie"), back.get("entities"));
        game.stop();
    }

    @Test
    void aMarbleWhoseOwnerDiedInItsFlightDropsToTheGround(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:compress", 3);
        game.run(RUN, "pitchMarble");
        assertEquals(List.of("sbs:compress_effect", "sbs:thrown_marble"), state(game).get("entities"));
        game.run(RUN, "killDev");
        ticks(game, 60);
        // With the owner dead, the thrown marble and its effect must both be gone, leaving only a
        // dropped item entity.
        assertEquals(List.of("minecraft:item"), state(game).get("entities"));
        game.stop();
    }

    @Test
    void aBoomerangWhoseOwnerDiedInItsFlightDropsToTheGround(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "zombieAhead");
        game.run(RUN, "throwBoomerang");
        game.tick();
        game.run(RUN, "killDev");
        ticks(game, 30);
        // This uses contains, not equals, because the zombie from zombieAhead is still there.
        assertTrue(((List<?>) state(game).get("entities")).contains("minecraft:item"), state(game).toString());
        game.stop();
    }
}
