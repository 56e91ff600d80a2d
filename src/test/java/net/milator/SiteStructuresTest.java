/*
 * Starts a game and compares the lines SiteStructuresRun.sites returns with four expected ones.
 * Each line gives the id, the decoded class, whether the type matches, the sets that name the
 * structure, and the start pool's template.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Booster's site structures, read from their worldgen files as the game reads them. */
class SiteStructuresTest {
    @Test
    void eachSiteDecodesThroughItsRegisteredTypeAndHasASetAndAStartPool(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // nova_meteorite decodes as a plain JigsawStructure and no structure set names it; the
        // other three are BoosterSiteStructure, each with a set of its own.
        assertEquals(List.of(
                "sbs:future_observatory BoosterSiteStructure true [sbs:worldgen/structure_set/future_observatory.json] sbs:future_observatory",
                "sbs:nova_meteorite JigsawStructure true [] sbs:nova_meteorite",
                "sbs:past_observatory BoosterSiteStructure true [sbs:worldgen/structure_set/past_observatory.json] sbs:past_observatory",
                "sbs:time_sphere_wreck BoosterSiteStructure true [sbs:worldgen/structure_set/time_sphere_wreck.json] sbs:time_sphere_wreck"),
                game.run("net.milator.SiteStructuresRun", "sites"));
        game.stop();
    }
}
