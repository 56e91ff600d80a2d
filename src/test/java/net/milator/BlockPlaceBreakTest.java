/*
 * Runs each job of BlockPlaceBreakRun by name in a new game and compares the text the job returns
 * with the expected string, joined with " | " where a job reports several steps. Each job gets its
 * own world folder under the JUnit temporary directory.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Placing a block with the use key and breaking one by holding the attack key, each job in a fresh game (see BlockPlaceBreakRun). */
class BlockPlaceBreakTest {
    @TempDir Path world;

    /**
     * Resolving the job name inside the temporary directory gives each job a world folder of its
     * own, even when one test method runs three jobs in a row.
     */
    Object run(String job) throws Exception { return Example.start(world.resolve(job)).run("net.milator.BlockPlaceBreakRun", job); }

    @Test void useKeyPlacesTheAwakeningFocusInFrontOfTheFaceNotWhereThePlayerStands() throws Exception {
        // Three parts: "air 2" shows that looking straight down placed nothing and both foci
        // stayed in hand, "awakening_focus 1" shows one was placed ahead, and the last part is the
        // message from the second use.
        assertEquals("air 2 | awakening_focus 1 | [action bar] Set chiseled stone beneath the focus, then four amethyst blocks two steps out, level with that stone.",
                run("placeFocus"));
    }

    @Test void aGhostAPhasedVisionAndAProjectingNegativeManPlaceAndBreakNothing() throws Exception {
        assertEquals("air 2", run("ghostPlaces"));
        assertEquals("air 2 | dirt kept", run("phasedVision"));
        // The dirt survives 100 ticks of digging while the spirit is out, yet breaks after 15
        // ticks once it has returned, as plain dirt does in digDirtAndStone.
        assertEquals("dirt kept | back: broken after 15", run("projectingNegativeMan"));
    }

    @Test void aProjectingNegativeManWithAFullInventoryDropsWhatDoesNotFit() throws Exception {
        assertEquals("[1 minecraft:diamond]", run("projectingNegativeManDropsFromAFullInventory"));
    }

    @Test void theMirrorRealmKeepsTheBoxAroundItsDoorAsItIs() throws Exception {
        assertEquals("sbs:mirror_realm door Vec3i{x=8, y=66, z=16} | by the door: air 2, dirt kept | further: awakening_focus 1, broken after 15", run("mirrorRealm"));
    }

    @Test void holdingAttackBreaksABlockAfterATimeSetByItsHardness() throws Exception {
        // Stone takes 150 held ticks, ten times the 15 for dirt.
        assertEquals("dirt broken after 15 | stone broken after 150", run("digDirtAndStone"));
    }
}
