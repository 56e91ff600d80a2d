/*
 * Each test starts a fresh example game in a temporary folder, runs one LootAnvilRun method whose
 * result is a map, checks its entries, then stops the game. The chest tests read stacks as "id
 * xCount" strings, which chestItems builds from the open menu's first 27 slots. The loot test also
 * checks a chat command afterwards, which depends on the chest that vanillaChests placed at 3, 64,
 * 3.
 */
package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Chests rolled from their loot tables as a player opens them, and the anvil, each job run from the example's start. */
class LootAnvilTest {
    private static final String RUN = "net.milator.LootAnvilRun";

    /**
     * The unchecked cast holds for the three methods used here, since each one returns a
     * LinkedHashMap.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> run(Example game, String method) throws Exception { return (Map<String, Object>) game.run(RUN, method); }

    @Test
    void aQuantumChamberSupplyChestHoldsTheSuppliesTableWhenOpened(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        Map<String, Object> chest = run(game, "quantumSupplies");
        // The map itself is the failure message, so a null from quantumSupplies (no chest found)
        // shows up here.
        assertEquals("ChestMenu", chest.get("menu"), String.valueOf(chest));
        List<?> items = (List<?>) chest.get("items");
        // The second pool always rolls 2 to 4 stacks; the first may add a Peacemaker helmet.
        assertTrue(items.size() >= 2 && items.size() <= 5, items.toString());
        Set<String> supplies = Set.of("minecraft:iron_ingot", "minecraft:copper_ingot", "minecraft:redstone", "minecraft:bread",
                "minecraft:glowstone_dust", "minecraft:amethyst_shard", "minecraft:ender_pearl");
        for (Object item : items) {
            // Each entry is "id xCount", so the part before the space is the item id.
            String id = item.toString().split(" ")[0];
            assertTrue(supplies.contains(id) || id.startsWith("sbs:peacemaker_"), items.toString());
        }
        game.stop();
    }

    @Test
    void vanillaChestsFindTheHeroDialByModifierAndTheRingsHelmAndSerumByTheTableEvent(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        // A table whose 400 seeds never produced an sbs item is missing from the map, so get
        // returns null, which prints as "null" and fails the checks below.
        Map<String, Object> found = run(game, "vanillaChests");
        assertTrue(String.valueOf(found.get("ancient_city")).endsWith("[sbs:hero_dial x1]"), found.toString());
        assertTrue(String.valueOf(found.get("buried_treasure")).contains("sbs:ten_ring_"), found.toString());
        assertTrue(String.valueOf(found.get("desert_pyramid")).contains("sbs:doctor_fate_helmet"), found.toString());
        assertTrue(String.valueOf(found.get("simple_dungeon")).contains("sbs:cellular_fortification_serum"), found.toString());
        // The discovery position 3, 64, 3 is the spot where vanillaChests placed and rolled its
        // chests.
        assertEquals(List.of("The world's Hero Dial has been discovered: minecraft:overworld / 3, 64, 3"), game.say("/herodial discovery"));
        game.stop();
    }

    @Test
    void anAnvilUpgradesTheHeatGunWithAmethystForFiveLevelsAndRefusesTheWrongMaterial(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        Map<String, Object> anvil = run(game, "anvil");
        // An empty id means the anvil's output slot stayed empty with the wrong material.
        assertEquals("", anvil.get("wrongMaterial"));
        assertEquals(5, anvil.get("cost"));
        assertEquals("sbs:heat_gun Mark II", anvil.get("taken"));
        // Dev starts with 10 levels and pays the cost of 5, which leaves 5.
        assertEquals(5, anvil.get("levels"));
        assertEquals("", anvil.get("left"));
        // Three amethyst shards go in and two remain, so the upgrade uses one.
        assertEquals(2, anvil.get("material"));
        game.stop();
    }
}
