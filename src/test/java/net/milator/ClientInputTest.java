/*
 * Starts a new game for each named job of ClientInputRun and checks the text or number the job
 * returns. Jobs are grouped by the kind of input they test: repeated presses, the attack key,
 * movement keys and the use key. Each job's world sits in its own folder under the JUnit temporary
 * directory.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The stand-in client's attack, use and movement keys, each job in a fresh game until the mod acts (see ClientInputRun). */
class ClientInputTest {
    @TempDir Path world;

    /**
     * The job name picks both the method run and the world folder, so the two jobs in one test
     * method never share a world.
     */
    Object run(String job) throws Exception { return Example.start(world.resolve(job)).run("net.milator.ClientInputRun", job); }

    @Test void repeatedKeysAndClicksGetThroughTheOncePerTickGate() throws Exception {
        // The same title twice shows that a second press of the key reopens the panel after it was
        // closed.
        assertEquals("Rift Control | Rift Control", run("riftTwice"));
        // Both trips open the same travel screen; only the dimension reached after the click
        // differs.
        assertEquals("SKEETS // TEMPORAL NAVIGATION -> sbs:time_stream | SKEETS // TEMPORAL NAVIGATION -> minecraft:overworld", run("boosterTwice"));
    }

    @Test void attackKeyFiresWhatTheModTurnsItInto() throws Exception {
        assertEquals(6.224F, run("cyborgSonic"));   // 14, less the zombie's 2 armour
        assertEquals(2.288F, run("clayfaceStrike"));   // 18, less the zombie's 2 armour
        // No armour note here, unlike the two lines above.
        assertEquals(8.0F, run("negativeBolt"));
    }

    @Test void movementInputIsLockedOrTurnedByThePowerHoldingIt() throws Exception {
        // The same 2.1 blocks along z over ten ticks, with the sign flipped once the hysteria is
        // cast.
        assertEquals("2.1 | -2.1", run("manchesterHysteria"));
        // The client reads 1.0 of forward input while free; once controlled it reads 0.0 with the
        // key held just the same.
        assertEquals("1.0 | controlled true | 0.0", run("starroControl"));
        assertEquals("riding true | after jump false", run("glideJump"));
        assertEquals("held jump, riding true", run("glideHeldJump"));
        // Forward input reads 0.0 while the ride is on, even though the key is held.
        assertEquals("riding true | keys 1 | forward input 0.0", run("aerokenesisRide"));
    }

    @Test void useKeyOnBlocksAndOnNothing() throws Exception {
        assertEquals("sbs:trigon_hell | Trigon 1 | minecraft:overworld", run("ravenRealm"));
        assertEquals("arrow out true | [action bar] [Yaka] Arrow standing by. Whistle again to guide it. | mode 3", run("yonduWhistle"));
    }

    @Test void useKeyOnAnEntityInteractsWithIt() throws Exception {
        assertEquals("[action bar] Guard position. Copper repairs; sneak-use empty-handed to recover.", run("tSphereOrder"));
    }

    @Test void attackKeyOnABlockIsRefusedToAPuddle() throws Exception {
        // The block under the player is still stone after the hit as a puddle, and air after the
        // hit standing.
        assertEquals("Block{minecraft:stone} | Block{minecraft:air}", run("clayfaceBlock"));
    }
}
