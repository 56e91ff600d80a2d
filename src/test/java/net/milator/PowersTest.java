/*
 * Checks powers end to end in a started game. Every id in IDS is granted and its first ability
 * command is run, then single powers are driven through PowersRun jobs and the values they return
 * are compared. firstCommand reads each power's JSON from the classpath to find what to cast, so
 * the test covers the data files as well as the command tree.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/**
 * IDS is split on single spaces, so a doubled or leading space would yield an empty id.
 */
class PowersTest {
    /** DATA.md section 1. */
    static final String IDS = "sideways flashtime statue animal_channel doctor_doom ultron tech_jacket dazzler domino plastic_man "
            + "metamorpho negative_man clayface shapeshifter luke_cage raven scarlet_witch glide cyborg deadman resurrection_man "
            + "pathogen rogue zatanna hero_dial starro time_loop ten_rings booster_gold loki yondu mirror_master powerplex twice "
            + "compress starfire omega_beams manchester_black red_tornado bullseye cosmic_staff vision etrigan nova beast_boy "
            + "iron_fist doctor_fate one_for_all black_bolt matter_eater ascendant aerokenesis peacemaker_standard peacemaker_sonic_boom "
            + "peacemaker_screwdriver peacemaker_underwater_world peacemaker_xray_vision peacemaker_scabies_for_all "
            + "peacemaker_bound_for_good peacemaker_anti_gravity peacemaker_human_torpedo peacemaker_new_standard peacemaker_itchy_ban";

    /** The command of a power file's first ability that runs one, or null. */
    static String firstCommand(String id) throws Exception {
        var in = PowersTest.class.getClassLoader().getResourceAsStream("data/sbs/palladium/powers/" + id + ".json");
        JsonObject abilities = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("abilities");
        // Abilities are taken in file order, since Gson keeps members in insertion order, and
        // within each ability first_tick_commands is tried before commands; the first non-empty
        // list gives its first entry, with a slash added.
        for (var ability : abilities.entrySet())
            for (String list : List.of("first_tick_commands", "commands")) {
                var commands = ability.getValue().getAsJsonObject().getAsJsonArray(list);
                // getAsJsonArray yields null when the key is absent, hence the null check before
                // size.
                if (commands != null && commands.size() > 0) return "/" + commands.get(0).getAsString();
            }
        // Null means no ability runs a command, and the test then only checks the grant.
        return null;
    }

    @Test
    void everyPowerIsGrantedAndItsFirstCastRunsThePowersCommand(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        for (String id : IDS.split(" ")) {
            List<String> granted = game.say("/sbs power give Dev sbs:" + id, 3);
            assertTrue(granted.contains("[SBS] Granted sbs:" + id + " to 1 player(s)."), id + ": " + granted);
            String cast = firstCommand(id);
            if (cast != null) {
                List<String> answer = game.say(cast, 3);
                // Either phrase means the command was not registered or threw; the failure shows
                // the command and its output.
                assertFalse(answer.stream().anyMatch(line -> line.contains("Unknown or incomplete") || line.contains("unexpected error")), cast + ": " + answer);
            }
            // Removing each power before the next id keeps every grant and cast independent of the
            // ones before.
            game.say("/superpower remove Dev sbs:" + id, 2);
        }
        game.stop();
    }

    @Test
    void aCastAbilitysKeyRunsItsCommand(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:raven", 3);
        // Focus is 100 before and 88 after, with one soul nearby: the key cast the soul once, for
        // 12 focus.
        assertEquals(List.of(100, 88, 1), game.run("net.milator.PowersRun", "pressSoul"));
        game.stop();
    }

    @Test
    void ravensSoulStrikesAZombiePressedAgainstTheCaster(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:raven", 3);
        assertEquals(6F, game.run("net.milator.PowersRun", "soulAtAZombieAgainstDev"));   // 20, less the soul's 14
        game.stop();
    }

    @Test
    void wornSkeetsAndACarriedStaffGrantTheirPowers(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // The order is worn, taken off, carried in slot 4, taken away; each power must follow its
        // item both ways.
        assertEquals(List.of(true, false, true, false), game.run("net.milator.PowersRun", "wearAndCarry"));
        game.stop();
    }

    @Test
    void ironFistsPalmWithFistsOnDealsOnlyItsOwnDamage(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:iron_fist", 3);
        assertEquals(8.192F, (float) game.run("net.milator.PowersRun", "palmWithFists"), 1e-4F);   // 12, less the zombie's 2 armour
        game.stop();
    }

    @Test
    void yondusSweepGoesOnAfterAQuickKill(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:yondu", 3);
        // The value is a long because sweepThree counts dead zombies with Stream.count.
        assertEquals(3L, game.run("net.milator.PowersRun", "sweepThree"));
        game.stop();
    }

    @Test
    void anUpgradeIsLockedUntilBoughtAndThePowerReadsIt(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/superpower add Dev sbs:flashtime", 3);
        // Before buying, radius2 is locked and the radius is 10; after, it is unlocked, the radius
        // is 20 and 25 levels are left.
        assertEquals(List.of(false, 10, true, 20, 25), game.run("net.milator.PowersRun", "buyRadius"));
        game.stop();
    }
}
