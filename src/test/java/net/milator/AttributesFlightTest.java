/*
 * Each test starts the example in its own temporary world, gives Dev a power by chat command,
 * drives it with more commands and with helper methods called by name on the running game, then
 * reads back a snapshot map and checks it. The state snapshot holds attribute values keyed by id
 * along with flight types, height and power data, so every assertion reads from one call's map.
 * Each test ends with game.stop().
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Vanilla, Forge and Palladium attributes the mod changes by id, and Palladium flight, run from the example's start. */
class AttributesFlightTest {
    /**
     * The helper class is named by string, and game.run calls its methods by name, so renaming
     * that class or its methods breaks these tests only when they run.
     */
    private static final String RUN = "net.milator.AttributesFlightRun";

    /**
     * The cast is unchecked because AttributesFlightRun.state returns its HashMap as Object.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> state(Example game) throws Exception { return (Map<String, Object>) game.run(RUN, "state"); }

    @Test
    void animalChannelGivesDevTheChanneledMobsStatsAndReleaseTakesThemBack(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:animal_channel", 2);
        // The scan needs a mob in front of Dev; zombieAhead puts one 3 blocks ahead with Dev
        // looking straight at it.
        game.run(RUN, "zombieAhead");
        game.say("/animalchannel scan", 2);
        assertEquals(List.of("[action bar] [Animal Channeling] entity.minecraft.zombie // Native instinct: strike"),
                game.say("/animalchannel channel minecraft:zombie", 2));
        Map<String, Object> form = state(game);
        // The zombie's attack damage 3 and movement speed 0.23 replace Dev's 1 and 0.1; swim speed stays Forge's 1.
        assertEquals(3.0, form.get("minecraft:generic.attack_damage"));
        assertEquals(0.23, (double) form.get("minecraft:generic.movement_speed"), 1e-6);
        assertEquals(1.0, form.get("forge:swim_speed"));
        game.say("/animalchannel release", 2);
        Map<String, Object> released = state(game);
        assertEquals(1.0, released.get("minecraft:generic.attack_damage"));
        assertEquals(0.1, (double) released.get("minecraft:generic.movement_speed"), 1e-6);
        game.stop();
    }

    @Test
    void animalChannelRefusesASavedGenomeWhoseModIsNoLongerInstalled(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:animal_channel", 2);
        game.run(RUN, "zombieAhead");
        game.say("/animalchannel scan", 2);
        // The genome is copied under the new id after the scan, so saved data exists for
        // gone:zombie and the refusal comes from the missing mod, not from a missing scan.
        game.run(RUN, "genomeOfRemovedMod");
        assertEquals(List.of("[action bar] [Animal Channeling] Scan this mob first; its mod must still be installed."),
                game.say("/animalchannel channel gone:zombie", 2));
        game.stop();
    }

    @Test
    void starfireTakesFlightFromADoubleJumpThenBarragesAndBoostsAndLandsWhenThePowerGoes(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:starfire", 2);
        Map<String, Object> grounded = state(game);
        // maxHealth is stored as a Float, so the expected value must be the float 36.0F; a double
        // 36.0 would not equal the boxed Float.
        assertEquals(36.0F, grounded.get("maxHealth"));
        assertEquals(1.25, grounded.get("palladium:flight_speed"));
        assertEquals(List.of("[action bar] Take flight before the starbolt shower."), game.say("/starfire barrage", 2));
        game.run(RUN, "doubleJump");
        for (int i = 0; i < 20; i++) game.tick();
        Map<String, Object> flying = state(game);
        assertEquals("NORMAL", flying.get("flight"));
        assertEquals("NORMAL", flying.get("clientFlight"));
        // Starting on ground at 64, being above 65 shows Dev has risen more than a block in
        // flight.
        assertTrue((double) flying.get("y") > 65.0, flying.toString());
        game.say("/starfire barrage", 20);
        game.say("/starfire boost", 2);
        Map<String, Object> boosted = state(game);
        assertTrue(((Collection<?>) boosted.get("starfire")).containsAll(List.of("cd_barrage", "cd_boost")), boosted.toString());
        // Boosting raises the flight speed from the 1.25 checked while grounded to 2.05.
        assertEquals(2.05, boosted.get("palladium:flight_speed"));
        game.say("/superpower remove Dev sbs:starfire", 20);
        Map<String, Object> landed = state(game);
        assertEquals("NONE", landed.get("flight"));
        assertEquals("NONE", landed.get("clientFlight"));
        // Removing the power brings Dev back down to the same ground height of 64.
        assertEquals(64.0, landed.get("y"));
        game.stop();
    }

    @Test
    void negativeManSpiritFliesWhileProjectingAndStopsOnReturn(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:negative_man", 2);
        game.say("/negativeman release", 20);
        Map<String, Object> spirit = state(game);
        // The client starts the spirit's levitation; the server's copy of Dev reports it.
        assertEquals("LEVITATION", spirit.get("spirit"));
        assertEquals(1.05, spirit.get("palladium:flight_speed"));
        game.say("/negativeman return", 2);
        Map<String, Object> back = state(game);
        assertEquals("NONE", back.get("flight"));
        assertEquals("NONE", back.get("clientFlight"));
        // The value helper returns NaN when the attribute is missing, and NaN > 0 is false, so
        // this check passes both for a speed of zero or below and for an absent attribute.
        assertFalse((double) back.get("palladium:flight_speed") > 0, back.toString());
        game.stop();
    }

    @Test
    void negativeMansClientPlayerFallsAndCollidesAgainOnReturn(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:negative_man", 2);
        game.say("/negativeman release", 20);
        // The expected text must match clientPhysics' "noclip …, no gravity …" format word for
        // word.
        assertEquals("noclip true, no gravity true", game.run(RUN, "clientPhysics"));
        game.say("/negativeman return", 2);
        assertEquals("noclip false, no gravity false", game.run(RUN, "clientPhysics"));
        game.stop();
    }
}
