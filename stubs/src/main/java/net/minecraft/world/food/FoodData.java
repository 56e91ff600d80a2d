// Stand-in for Minecraft 1.20.1 (net.minecraft.world.food.FoodData): only what sbs calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    /** eat: adds food and saturation, capped as in the game. */
    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + this.foodLevel, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, this.foodLevel);
    }

    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float exhaustion) { this.exhaustionLevel = exhaustion; }
}
