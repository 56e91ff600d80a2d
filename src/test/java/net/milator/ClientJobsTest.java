/*
 * Runs each named job of ClientJobs in a new game and compares the one value it returns with an
 * expected string. Every test goes through run, which starts the example on this test's folder and
 * passes the ClientJobs class name and the job name. The expected strings are matched exactly, so
 * their separators, spacing and number formats belong to what each job returns.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The client's screens and keys, each driven in a fresh game through the stand-in client until the server acts (see ClientJobs). */
class ClientJobsTest {
    /**
     * JUnit gives each test method a fresh empty folder here, so no job starts in a world that
     * another job changed.
     */
    @TempDir Path world;

    /**
     * assertEquals compares the returned Object with a String, so a job passes only if it returns
     * a value equal to that exact text.
     */
    Object run(String job) throws Exception { return Example.start(world).run("net.milator.ClientJobs", job); }

    @Test void keyGOpensRiftControlWhoseButtonCasts() throws Exception {
        assertEquals("Rift Control | none | endpoint A true", run("rift"));
    }

    @Test void animalChannelLibraryChannelsTheChosenSpirit() throws Exception {
        assertEquals("Animal Channeling - Spirit Library | none | minecraft:zombie", run("animalChannel"));
    }

    @Test void beastBoyDatabaseTransformsIntoTheChosenGenome() throws Exception {
        assertEquals("Beast Boy - Genome Database | none | minecraft:zombie", run("beastBoy"));
    }

    @Test void boosterScreenTravelsIntoTheTimeStream() throws Exception {
        assertEquals("SKEETS // TEMPORAL NAVIGATION | none | sbs:time_stream", run("booster"));
    }

    @Test void heroDialScreenDialsHeroAndTransforms() throws Exception {
        assertEquals("Public Telephone | none | transformed true", run("heroDial"));
    }

    @Test void elementTableSelectsCopperAndMorphs() throws Exception {
        assertEquals("The Element Man | none | [29, 1] body true", run("metamorpho"));
    }

    @Test void presetBelowTheOpenRecipeBookLoads() throws Exception {
        assertEquals("[29, 1] body true", run("metamorphoPreset"));
    }

    @Test void sneakScrollWithFlashtimeKeyStepsTheRate() throws Exception {
        assertEquals("4 -> 2 | [[action bar] FLASHTIME  |  1/2 time  |  5 Focus/s]", run("flashtime"));
    }

    @Test void holdingStatueKeyPetrifiesUntilReleased() throws Exception {
        assertEquals("held true | released false", run("statue"));
    }

    @Test void novaZoomKeyNarrowsTheFieldOfView() throws Exception {
        // The expected text ends at the 70 it started from, so the test fails if the zoom leaves
        // the field of view changed.
        assertEquals("70 -> 18 -> 70", run("novaZoom"));
    }

    @Test void aerokenesisSurferLeansForwardAlongHisBodyFacing() throws Exception {
        // Both figures are printed to two decimals, so the lean must round to 0.00 on x and 0.13
        // on z: a push along z only.
        assertEquals("x 0.00 z 0.13", run("surfLean"));
    }

    @Test void aLeftHandedStageOneCyborgSeesHisCannonInFirstPerson() throws Exception {
        assertEquals("cannon over the left arm true", run("cyborgLeftCannon"));
    }

    @Test void localPlayerInAnotherOnesTimeBubbleStillTicksOnTheClient() throws Exception {
        assertEquals("held back true | ticks as its owner true", run("clientTimeBubble"));
    }

    @Test void mutationKeyFiresTheMutationAbility() throws Exception {
        assertEquals("ready true | recovering true", run("mutation"));
    }
}
