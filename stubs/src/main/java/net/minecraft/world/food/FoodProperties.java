// Stand-in for Minecraft 1.20.1 (net.minecraft.world.food.FoodProperties): what a food restores, for the vanilla foods the stand-in declares.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean canAlwaysEat;
    private final List<MobEffectInstance> effects;

    FoodProperties(int nutrition, float saturationModifier, boolean canAlwaysEat, List<MobEffectInstance> effects) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.canAlwaysEat = canAlwaysEat;
        this.effects = effects;
    }

    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
    public boolean m_38747_() { return canAlwaysEat; }
    /** getEffects: the effects eating gives (the stand-in's foods give theirs always). */
    public List<MobEffectInstance> m_38749_() { return effects; }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private final List<MobEffectInstance> effects = new ArrayList<>();

        public Builder m_38760_(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder m_38758_(float saturationModifier) { this.saturationModifier = saturationModifier; return this; }
        public Builder m_38765_() { this.canAlwaysEat = true; return this; }
        /**
         * The probability is dropped and each effect added is given every time, where the game
         * keeps the probability with the effect and rolls it on eating.
         */
        public Builder m_38762_(MobEffectInstance effect, float probability) { effects.add(effect); return this; }
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, canAlwaysEat, effects); }
    }
}
