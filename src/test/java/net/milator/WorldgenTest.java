package net.milator;

import static net.milator.MissingPartsTest.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Booster's sites and Nova's meteorite: started as fresh chunks generate, and found with /locate structure. */
class WorldgenTest {
    private static final String RUN = "net.milator.WorldgenRun";

    @Test
    void theWreckStartsInTheOverworldAndEachObservatoryOnlyInItsEra(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // Seed 0: the spawn's 48-chunk cell picks chunk [15, 8] for the wreck (salt 74120931); its middle block is named.
        assertEquals(List.of("The nearest sbs:time_sphere_wreck is at [247, ~, 135] (281 blocks away)"), game.say("/locate structure sbs:time_sphere_wreck"));
        assertEquals(List.of("Could not find a structure of type \"sbs:past_observatory\" nearby"), game.say("/locate structure sbs:past_observatory"));
        // The wreck's pocket is the flat ground's top (y 63); the template's ground layer goes there, so the piece starts at 62.
        assertEquals("loaded false [] -> [15, 8] [sbs:time_sphere_wreck at 247, 62, 135], spawn []", game.run(RUN, "goToLocated"));
        // Its template's one entity, a wreck time sphere, stands on the pocket's floor; using it gives Skeets, once.
        assertEquals("[(248.5, 64.0, 136.5) wreck true] | Skeets: Skeets, online. Equip me in Curios. I assume this wreck was not your landing."
                + " | skeets 1 | [(248.5, 64.0, 136.5) wreck false]", game.run(RUN, "recoverSkeets"));
        // He lands over his overworld departure (the wreck); the future's 32-chunk cell there picks chunk [17, 9] (salt 74120933).
        assertEquals("sbs:fallen_future 248, 64, 133", game.run(RUN, "toFuture"));
        assertEquals(List.of("Could not find a structure of type \"sbs:past_observatory\" nearby"), game.say("/locate structure sbs:past_observatory"));
        assertEquals(List.of("The nearest sbs:future_observatory is at [279, ~, 151] (35 blocks away)"), game.say("/locate structure sbs:future_observatory"));
        // The observatory stands on the surface's top block (y 63), its ground layer there.
        assertEquals("loaded false [] -> [17, 9] [sbs:future_observatory at 279, 62, 151], spawn []", game.run(RUN, "goToLocated"));
        game.stop();
    }

    @Test
    void theWreckIsNotFoundInTrigonsRealmWhoseBasaltDeltasAreNoOverworldBiome(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:raven", 5);
        game.say("/raven realm", 5);
        assertEquals(List.of("Could not find a structure of type \"sbs:time_sphere_wreck\" nearby"), game.say("/locate structure sbs:time_sphere_wreck"));
        game.say("/raven realm", 5);
        assertEquals(List.of("The nearest sbs:time_sphere_wreck is at [247, ~, 135] (281 blocks away)"), game.say("/locate structure sbs:time_sphere_wreck"));
        game.stop();
    }

    @Test
    void novasMeteoriteStartsWhenItsChosenChunkGeneratesAndIsLocatedThere(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // The command runs before the server's first tick, so no site is chosen yet.
        assertEquals(List.of("Could not find a structure of type \"sbs:nova_meteorite\" nearby"), game.say("/locate structure sbs:nova_meteorite"));
        ticks(game, 2);
        assertEquals(List.of("The nearest sbs:nova_meteorite is at [-10729, ~, 8247] (13532 blocks away)"), game.say("/locate structure sbs:nova_meteorite"));
        // The jigsaw start sits on the surface (y 64) at the chunk's corner; its ground layer goes one below.
        assertEquals("loaded false [] -> [-671, 515] [sbs:nova_meteorite at -10736, 63, 8240], spawn []", game.run(RUN, "goToLocated"));
        game.stop();
    }
}
