/*
 * Each test starts a fresh game in its own temporary world, gives Dev a power by chat command
 * where one is needed, then calls ItemUseSoundRun's jobs by method name and advances ticks between
 * them. After the ticks, the "state" job's map of Dev's food, use, hand, effects, pathogen relief
 * and light bar is read back and checked. The power must be given before the job that relies on
 * it, and each test stops its game at the end.
 */
package net.milator;

import static net.milator.MissingPartsTest.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** Using an item over time, and the sounds and explosions a level makes, each as a power of the mod meets them. */
class ItemUseSoundTest {
    private static final String RUN = "net.milator.ItemUseSoundRun";

    @SuppressWarnings("unchecked")
    static Map<String, Object> state(Example game) throws Exception { return (Map<String, Object>) game.run(RUN, "state"); }

    @Test
    void matterEaterRunsWhileEatingAnAppleAndIsNourishedWhenItIsEaten(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:matter_eater", 2);
        game.run(RUN, "eatApple");
        ticks(game, 10);
        Map<String, Object> eating = state(game);
        assertEquals(true, eating.get("using"), eating.toString());
        assertEquals(true, eating.get("eatingSpeed"), eating.toString());
        // Ten ticks in, the apple is still being eaten, so the food level set to 10 by the use job
        // is unchanged.
        assertEquals(10, eating.get("food"));
        ticks(game, 30);
        Map<String, Object> eaten = state(game);
        assertEquals(false, eaten.get("using"));
        // The apple's 4, then Matter Eater's 2 on top.
        assertEquals(16, eaten.get("food"), eaten.toString());
        assertEquals("minecraft:air", eaten.get("hand"));
        game.stop();
    }

    @Test
    void milkClearsEffectsAndGivesASickPlayerPathogenRelief(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.run(RUN, "sickDrinksMilk");
        ticks(game, 20);
        // At 20 ticks the milk is still being drunk, so no relief has been given yet.
        assertEquals(0, state(game).get("relief"));
        ticks(game, 20);
        Map<String, Object> drunk = state(game);
        assertEquals("minecraft:bucket", drunk.get("hand"));
        assertEquals(false, drunk.get("slowed"));
        // More than 800 ticks of relief, which is 40 seconds at 20 ticks a second.
        assertEquals(true, (int) drunk.get("relief") > 20 * 40, drunk.toString());
        game.stop();
    }

    @Test
    void plasticManRolledIntoABallCannotEat(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:plastic_man", 2);
        game.say("/plasticman ball", 2);
        game.run(RUN, "eatApple");
        ticks(game, 40);
        Map<String, Object> refused = state(game);
        assertEquals(false, refused.get("using"));
        // The refused use leaves the food at 10 and the apple in hand.
        assertEquals(10, refused.get("food"));
        assertEquals("minecraft:apple", refused.get("hand"));
        game.stop();
    }

    @Test
    void dazzlerTurnsALoudSoundAndAnExplosionIntoLight(@TempDir Path world) throws Exception {
        Example game = Example.start(world);
        game.say("/sbs power give Dev sbs:dazzler", 2);
        game.run(RUN, "buyConversion");
        ticks(game, 2);
        game.run(RUN, "blastSound");
        // The bar starts at 40; a loud sound at volume 1 gives 3.
        assertEquals(43, state(game).get("light"));
        ticks(game, 21);
        game.run(RUN, "explosion");
        // The explosion adds 8 to the 43 left by the sound.
        assertEquals(51, state(game).get("light"));
        game.stop();
    }
}
