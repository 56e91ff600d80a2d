/*
 * Derives a repeatable body plan from a long seed and maps it to a name, a trait description and a
 * colour value. from draws four values in a fixed order from java.util.Random, so the same seed
 * always gives the same genome; name and trait switch on form, and color indexes a table by form
 * and palette.
 */
package net.milator;

import java.util.Random;

/** A seeded mutation body plan. */
public record MutationGenome(int form, int palette, int detail, boolean left) {
    public static MutationGenome from(long seed) {
        Random r = new Random(seed);
        // Ranges: form 0 to 5, palette 0 to 3, detail 0 to 65535; changing the draw order changes
        // every seeded genome.
        return new MutationGenome(r.nextInt(6), r.nextInt(4), r.nextInt(1 << 16), r.nextBoolean());
    }

    public String name() {
        // Form 5 and any value outside 0 to 4 fall to the default case.
        return switch (form) {
            case 0 -> "Scalehide";
            case 1 -> "Quillback";
            case 2 -> "Riftjaw";
            case 3 -> "Braced Stump";
            case 4 -> "Gillborn";
            default -> "Mottled";
        };
    }

    public String trait() {
        return switch (form) {
            case 0 -> "Layered scales soften projectile hits by 15%.";
            case 1 -> "Quills sting melee attackers for 2 damage, once every two seconds.";
            case 2 -> "Your altered eyes see in darkness.";
            case 3 -> "Your changed frame resists knockback.";
            case 4 -> "Your gills breathe underwater; webbing improves swimming.";
            default -> "Soft tissue cushions fall damage by 20%.";
        };
    }

    public int color() {
        int[][] palettes = {
            {5602664, 6847378, 8548452, 8024464},
            {9205094, 7769477, 8942220, 9599828},
            {8942732, 6848640, 9138276, 7894930},
            {9401707, 7636603, 8157837, 10126181},
            {6586248, 6588792, 9008263, 7899540},
            {7572320, 9075047, 7373710, 8874620}
        };
        // The table has 6 rows of 4, matching from's ranges; a genome built directly with form or
        // palette outside them throws here.
        return palettes[form][palette];
    }
}
