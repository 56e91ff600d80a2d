// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.PlayerModelPart): only what is called.
package net.minecraft.world.entity.player;

/**
 * Offers no getters for bit, mask or id, unlike the game's enum.
 */
public enum PlayerModelPart {
    CAPE(0, "cape"), JACKET(1, "jacket"), LEFT_SLEEVE(2, "left_sleeve"), RIGHT_SLEEVE(3, "right_sleeve"),
    LEFT_PANTS_LEG(4, "left_pants_leg"), RIGHT_PANTS_LEG(5, "right_pants_leg"), HAT(6, "hat");

    private final int bit;
    private final int mask;
    private final String id;

    PlayerModelPart(int bit, String id) { this.bit = bit; this.mask = 1 << bit; this.id = id; }

}
