package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/**
 * Flight that powers leave to Palladium's data (attribute_modifier abilities), flown with the movement keys; armour put
 * on by the use key; Starfire's barrage in flight whatever the trails setting. Each job in a fresh game (see FlightAbilitiesRun).
 */
class FlightAbilitiesTest {
    @TempDir Path world;

    Object run(String job) throws Exception {
        Example game = Example.start(world.resolve(job));
        Object result = game.run("net.milator.FlightAbilitiesRun", job);
        game.stop();
        return result;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> flown(String job) throws Exception { return (Map<String, Object>) run(job); }

    /**
     * Flying at the speed given: forward holds it for 10 ticks and eases in and out (9.27 times the speed in all,
     * the keys' input easing by 0.98 a tick), straight along the look; jump carries Dev up 9.46 times it, sneak down.
     */
    static void flew(Map<String, Object> out, double speed) {
        assertEquals("NORMAL", out.get("flight"), out.toString());
        assertEquals(speed, (double) out.get("flight_speed"), 1e-9, out.toString());
        assertEquals(9.27 * speed, (double) out.get("forward"), 0.01 * speed, out.toString());
        assertEquals(0.0, out.get("sideways"), out.toString());
        assertEquals(9.46 * speed, (double) out.get("up"), 0.01 * speed, out.toString());
        assertTrue((double) out.get("down") < -3.0 * speed, out.toString());
    }

    @Test void redTornadosChassisLevitatesAndBoughtFlightAndJetstreamFlyFaster() throws Exception {
        Map<String, Object> out = flown("redTornado");
        assertEquals(0.24, out.get("chassis"));
        assertEquals(0.24, out.get("levitation_speed"));
        flew(out, 1.5);
    }

    @Test void novaFateAndZatannaFlyOnTheFlightTheyBoughtNovaOnlyInHerHelmet() throws Exception {
        Map<String, Object> nova = flown("nova");
        flew(nova, 0.95);
        assertEquals(0.0, nova.get("bare flight_speed"));
        assertEquals("NONE", nova.get("bare flight"));
        flew(flown("fate"), 0.95);
        Map<String, Object> zatanna = flown("zatanna");
        flew(zatanna, 0.95);
        assertEquals(0.24, zatanna.get("levitation_speed"));
    }

    @Test void doomsArmourGoesOnFromTheHandByUseThenHeFliesOnBoughtFlight() throws Exception {
        Map<String, Object> out = flown("doom");
        assertEquals("sbs:doom_armour", out.get("chest"));
        assertEquals(true, out.get("hand empty"));
        flew(out, 0.95);
    }

    @Test void scarletWitchsFlightEndsWhenHerLastChaosCannotPayForIt() throws Exception {
        // Flight costs 2 a second; the 1 left is drained, so the flight speed goes.
        assertEquals("NORMAL | 0.0 | 0", run("scarletLastChaos"));
    }

    @Test void doomsFlightEndsWhenHisLastChargeCannotPayForIt() throws Exception {
        // Flight costs 3 a second; the 1 left is drained, so the flight speed goes.
        assertEquals("NORMAL | 0.0 | 0", run("doomLastCharge"));
    }

    @Test void starfireBarragesInFlightWithTheBootFlightTrailsOff() throws Exception {
        Files.createDirectories(world.resolve("starfireBarrage/serverconfig"));
        Files.writeString(world.resolve("starfireBarrage/serverconfig/sbs-server.toml"), "[visuals]\nbootFlightTrails = false\n");
        // The barrage loads 8 starbolts and the first goes out on the next tick, in flight.
        assertEquals("NORMAL | volley 7", run("starfireBarrage"));
    }
}
