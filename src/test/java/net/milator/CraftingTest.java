/*
 * Each test starts a game, calls a CraftingRun method by name through Example.run, compares the
 * result and stops the game. The shaped and shapeless tests check CraftingRun's "shown, got, left"
 * strings. The last test ties the recipe JSON files on disk to the recipes the running game
 * loaded.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The mod's recipes at a crafting table, crafted through its menu as a player does. */
class CraftingTest {
    private static final String RUN = "net.milator.CraftingRun";

    @Test
    void doomArmourAndAMirroredChronalMatrixAreCraftedAndAWrongGridGivesNothing(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        @SuppressWarnings("unchecked")
        Map<String, Object> crafted = (Map<String, Object>) game.run(RUN, "shaped");
        assertEquals("shown sbs:doom_armour, got [sbs:doom_armour], left 0", crafted.get("armour"));
        assertEquals("shown sbs:chronal_matrix, got [sbs:chronal_matrix], left 0", crafted.get("matrix"));
        // A grid that matches no recipe shows an empty result, gives Dev nothing and leaves all
        // nine items in their slots.
        assertEquals("shown , got [], left 9", crafted.get("wrong"));
        game.stop();
    }

    @Test
    void quietAshAmethystAndAnEnderPearlInAnyPlacesRestoreARiftSplinter(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        assertEquals("shown sbs:rift_splinter, got [sbs:rift_splinter], left 0", game.run(RUN, "shapeless"));
        game.stop();
    }

    @Test
    void everyShippedRecipeLoadsAndMakesTheModsItem(@TempDir Path world) throws Exception {
        Set<String> files;
        try (Stream<Path> list = Files.list(Path.of("src/main/resources/data/sbs/recipes"))) {
            // Each file name without .json, in the sbs namespace, is an expected recipe id, so
            // chronal_matrix.json stands for sbs:chronal_matrix.
            files = list.map(file -> "sbs:" + file.getFileName().toString().replace(".json", "")).collect(Collectors.toSet());
        }
        Example game = Example.start(world);
        @SuppressWarnings("unchecked")
        Map<String, String> loaded = (Map<String, String>) game.run(RUN, "loaded");
        // Set equality fails in both directions: for a file whose recipe did not load, and for a
        // loaded recipe that has no file.
        assertEquals(files, loaded.keySet());
        // Each result item must share its recipe's id; the whole map is the failure message, so
        // every pair shows when one fails.
        loaded.forEach((id, result) -> assertEquals(id, result, loaded.toString()));
        game.stop();
    }
}
