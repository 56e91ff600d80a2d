// Stand-in for Palladium (net.threetag.palladium.client.PalladiumKeyMappings): only what is called.
package net.threetag.palladium.client;

import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class PalladiumKeyMappings {
    private PalladiumKeyMappings() {}

    public static final String CATEGORY = "key.palladium.categories.abilities";

    public static final AbilityKeyMapping[] ABILITY_KEYS = new AbilityKeyMapping[5];

    static {
        int[] defaults = {GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_COMMA};
        for (int i = 0; i < ABILITY_KEYS.length; i++)
            ABILITY_KEYS[i] = new AbilityKeyMapping("key.palladium.ability_" + (i + 1), defaults[i], CATEGORY, i + 1);
    }

    public static class AbilityKeyMapping extends KeyMapping {
        public final int index;

        public AbilityKeyMapping(String name, int keyCode, String category, int index) {
            super(name, keyCode, category);
            this.index = index;
        }
    }
}
