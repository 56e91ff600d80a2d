/*
 * Each test starts a fresh example game in a temporary folder, drives it with chat lines and
 * MendedNamesRun methods, and compares the screen, chat and state it reads back. The Rogue test
 * restarts the game on the same folder, so a player file written before the stop is read by the
 * next start. Most run methods return plain lists or booleans that the asserts compare directly.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Names that now meet: the Rift panel's keys, the Rogue and claim roots, Rift messages, SRG-named files. */
class MendedNamesTest {
    private static final String RUN = "net.milator.MendedNamesRun";

    @Test
    void theRiftPanelEnablesUnlockedAbilitiesCountsCooldownsAndShowsEndpoints(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:sideways", 5);
        game.say("/sideways cast weave");
        game.say("/sideways cast blink");
        game.say("/sideways cast shield");
        assertEquals(List.of("[screen] Rift Control"), game.say("/sideways"));
        List<?> panel = (List<?>) game.run(RUN, "panel");
        // Buttons are "label|active"; a name with seconds, as "Rift Step 2s|false", shows a
        // cooldown still running and a disabled button.
        assertTrue(panel.containsAll(List.of("> Pair 1  A / -|true", "Rift Step 2s|false", "Rift Shield 10s|true", "Razor Rift|true", "Remember|true")), panel.toString());
        for (int i = 0; i < 60; i++) game.tick();
        panel = (List<?>) game.run(RUN, "panel");
        // After 60 ticks, three seconds at 20 ticks each, the Rift Step cooldown is over and Rift
        // Shield's 10 s has dropped to 7 or 8, so either value passes.
        assertTrue(panel.contains("Rift Step|true") && panel.stream().anyMatch(b -> b.toString().matches("Rift Shield [78]s\\|true")), panel.toString());
        game.stop();
    }

    @Test
    void riftMessagesReadAsWritten(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:sideways", 5);
        // wallIn fills the block ahead and the one above it, plus a roof two blocks up, so the
        // weave has no room for a rift.
        game.run(RUN, "wallIn");
        assertEquals(List.of("[action bar] Aim at open space or a surface with room for a 2 \u00d7 3 rift."), game.say("/sideways cast weave"));
        // The dot in "a.b" is none of the allowed characters.
        assertEquals(List.of("[action bar] Use 1\u201324 letters, digits, underscores or hyphens for the anchor name."), game.say("/sideways save a.b"));
        game.stop();
    }

    @Test
    void rogueTakesAndGivesBackEachPowersOwnStateAndOfflineAttunementIsAClaim(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:rogue", 5);
        // Each entry is the power id, who the state read while borrowing belonged to, "attuned"
        // when that state said so, then who the state belongs to after release; only the Red
        // Tornado entry expects attuned.
        assertEquals(List.of("sbs:red_tornado zombie attuned, back dev", "sbs:deadman zombie, back dev", "sbs:animal_channel zombie, back dev"),
                game.run(RUN, "rogue"));
        game.run(RUN, "offlineRedTornado");
        game.stop();
        // Restarting on the same world folder makes the server read the offline player file that
        // offlineRedTornado wrote.
        game = Example.start(world);
        game.say("/sbs uniquePowers true");
        // The offline attunement counts as a claim, so with unique powers on, no player is granted
        // the power.
        assertEquals(List.of("sbs:red_tornado is already claimed; Dev was unchanged.", "[SBS] Granted sbs:red_tornado to 0 player(s)."),
                game.say("/sbs power give Dev sbs:red_tornado"));
        game.stop();
    }

    @Test
    void tSphereTenRingRavenZatannaAndBeastBoyProfilesRun(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals(List.of("1 drone", "[action bar] 1 T-Spheres: escort and defend."), game.run(RUN, "tSphere"));
        assertEquals(true, game.run(RUN, "tenRing"));
        game.say("/sbs power give Dev sbs:raven");
        game.say("/sbs power give Dev sbs:zatanna", 20);
        game.say("/raven cloak");
        List<?> states = (List<?>) game.run(RUN, "clientStates");
        // "active:1b" is how a true byte tag prints in SNBT.
        assertTrue(states.get(0).toString().contains("active:1b") && states.get(1).toString().contains("active:1b"), states.toString());
        // A form profile from data (src/test/resources) turns the creeper's burst into flame.
        game.run(RUN, "creeper");
        game.say("/sbs power give Dev sbs:beast_boy");
        game.say("/beastboy scan");
        // The scan must see the creeper that creeper() placed 3.5 blocks ahead before the morph
        // names it.
        assertEquals(List.of("[action bar] [Beast Boy] entity.minecraft.creeper // Native instinct: flame"), game.say("/beastboy morph minecraft:creeper"));
        game.stop();
    }
}
