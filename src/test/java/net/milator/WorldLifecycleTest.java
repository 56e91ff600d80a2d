/*
 * Each test starts a game in a fresh temporary world, drives it with chat commands and calls
 * WorldLifecycleRun methods by name, then checks what they return. Two tests stop the game and
 * start a second one on the same world folder, so whatever the mod saves at the stop must carry
 * into the restart. WorldLifecycleRun keeps its zombie in a static field, so zombieRate only means
 * something after zombieNearby has spawned one.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The world's own moments the mod's handlers wait for: entities entering a level, death and respawn, chunks loading, levels unloading, players coming to track an entity. */
class WorldLifecycleTest {
    private static final String RUN = "net.milator.WorldLifecycleRun";

    static void ticks(Example game, int ticks) throws Exception { for (int i = 0; i < ticks; i++) game.tick(); }

    @Test
    void flashtimesBubbleSlowsAZombieInsideAndTheStoppedWorldsLevelsLeaveItsIndex(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:flashtime", 120);
        // The zombie reads rate 1 before the bubble and must read 2 once the toggle below opens
        // it.
        assertEquals(1, game.run(RUN, "zombieNearby"));
        game.say("/flashtime toggle", 2);
        assertEquals(2, game.run(RUN, "zombieRate"));
        game.stop();
        // This is read after the stop, so every level of the stopped world must have left the
        // index.
        assertEquals(0, game.run(RUN, "indexedLevels"));
    }

    @Test
    void resurrectionManDiesRespawnsAndAdaptsToTheFall(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:resurrection_man", 3);
        // The first flag says Dev lay dead as the same player object; the second says the respawn
        // replaced him with a living player.
        assertEquals(List.of(true, true), game.run(RUN, "fallAndRespawn"));
        assertEquals(List.of("[Resurrection Man] Featherbone \u2014 1 rebirths. Second Nature: a forward leap."), game.say("/resurrection status"));
        game.stop();
    }

    @Test
    void novasMeteoriteSiteIsChosenInUnloadedGroundAndAChamberChunkIsBalancedWhenItLoads(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        String site = (String) game.run(RUN, "meteoriteSite");
        assertTrue(site.startsWith("64 at "), site);
        int distance = Integer.parseInt(site.substring("64 at ".length()));
        assertTrue(distance >= 1990 && distance <= 18010, site);
        // Chamber chunk (62, 62) is neither loaded nor balanced before Dev arrives, and both two
        // ticks after.
        assertEquals(List.of(false, false, true, true), game.run(RUN, "intoTheChamber"));
        game.stop();
    }

    @Test
    void devsClientGetsAlexsTimeLoopStateWhenAlexComesWithinTrackingRange(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "alexFarAway");
        // Alex gets Time Loop while he is 400 blocks away, so its syncs never reach Dev and the
        // check below must read false.
        game.say("/sbs power give Alex sbs:time_loop", 45);
        assertEquals(false, game.run(RUN, "alexLoopOnDevsClient"));
        assertEquals(true, game.run(RUN, "alexWalksUp"));
        game.stop();
    }

    @Test
    void flashtimesCooldownTakenBeforeARestartEndsWhenItWouldHaveWithoutOne(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:flashtime", 120);
        game.say("/flashtime toggle", 1);
        // Closed at game time 121: 200 ticks of cooldown, to 321; the world stops at 122 and starts again there.
        game.say("/flashtime toggle", 1);
        game.stop();
        Example again = Example.start(world);
        ticks(again, 2);
        assertEquals(List.of("[action bar] Flashtime: recharge Focus or wait for recovery."), again.say("/flashtime toggle", 2));
        // Counting from game time 122: these 2 ticks, the refused toggle's 2 and these 196 reach
        // 322, one past the cooldown's end at 321, so the next toggle succeeds.
        ticks(again, 196);
        assertEquals(1, again.run(RUN, "zombieNearby"));
        again.say("/flashtime toggle", 2);
        assertEquals(2, again.run(RUN, "zombieRate"));
        again.stop();
    }

    @Test
    void visionPhasedIntoAnotherLevelPhasesAgainAfterARestart(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:vision", 40);
        game.say("/vision phase", 5);
        // Dev is phased when he goes to the chamber and back, so the state saved at the stop has
        // passed through another level.
        game.run(RUN, "toTheChamberAndBack");
        game.stop();
        Example again = Example.start(world);
        ticks(again, 40);
        again.say("/vision phase", 5);
        assertEquals(true, again.run(RUN, "visionPhased"));
        again.stop();
    }
}
