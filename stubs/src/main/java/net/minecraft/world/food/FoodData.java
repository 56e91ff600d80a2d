// Stand-in for Minecraft 1.20.1 (net.minecraft.world.food.FoodData): only what is called.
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

    /** eat(Item, ItemStack): what the food restores. */
    public void m_38712_(net.minecraft.world.item.Item item, net.minecraft.world.item.ItemStack stack) {
        FoodProperties food = item.m_41473_();
        if (food != null) m_38707_(food.m_38744_(), food.m_38745_());
    }

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int foodLevel) { this.foodLevel = foodLevel; }
    public boolean m_38721_() { return foodLevel < 20; }

    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float exhaustion) { this.exhaustionLevel = exhaustion; }
}
