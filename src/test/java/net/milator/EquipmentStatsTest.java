package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Held and worn items' stats, walking speed and a vanilla mob's own stats, as the mod's items and powers meet them (see EquipmentStatsRun). */
class EquipmentStatsTest {
    @TempDir Path world;

    Object run(String job) throws Exception { return Example.start(world.resolve(job)).run("net.milator.EquipmentStatsRun", job); }

    @Test void heldWeaponsHitForTheirDamageAndWornArmourCounts() throws Exception {
        // A spider has 16: the staff adds 6 to the fist's 1, the dagger 2, the iron sword 5; an empty hand hits for 1.
        assertEquals(List.of(9.0F, 13.0F, 10.0F, 15.0F), run("weapons"));
        // The gold helmet's 2, and Loki's own 6 once the helmet has awakened him.
        assertEquals("sbs:loki_helmet armour 8.0 | off 6.0", run("lokiHelmet"));
    }

    @Test void withPoweredPlayerDamageToPlayersOffDevStillTakesHisOwnHit() throws Exception {
        Files.createDirectories(world.resolve("ownHit/serverconfig"));
        Files.writeString(world.resolve("ownHit/serverconfig/sbs-server.toml"), "[combat]\npoweredPlayerDamageToPlayers = false\n");
        assertEquals(16.0F, run("ownHit"));
    }

    @Test void devWalksOffTheAwakeningStonesMarkBeforeItStrikes() throws Exception {
        // About 4.3 blocks a second once up to speed.
        assertEquals("3.8 20.0 true", run("stepOffTheMark"));
    }

    @Test void beastBoysSpiderFormHasTheSpidersStats() throws Exception {
        assertEquals(Map.of("health", 16.0, "attack", 2.0, "speed", 0.3F, "armour", 0.0), run("beastBoySpider"));
    }
}
