// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ArmorMaterials): only what is called.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    IRON("iron", 15, new int[]{2, 5, 6, 2}, 9, SoundEvents.f_11677_, 0.0F, 0.0F),
    GOLD("gold", 7, new int[]{1, 3, 5, 2}, 25, SoundEvents.f_11676_, 0.0F, 0.0F),
    DIAMOND("diamond", 33, new int[]{3, 6, 8, 3}, 10,
            SoundEvent.m_262824_(new ResourceLocation("minecraft", "item.armor.equip_diamond")), 2.0F, 0.0F);

    private static final int[] HEALTH = {11, 16, 15, 13};
    private final String name;
    private final int durabilityMultiplier;
    private final int[] defense; // boots, leggings, chestplate, helmet
    private final int enchantmentValue;
    private final SoundEvent sound;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, SoundEvent sound, float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.sound = sound;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) { case BOOTS -> 0; case LEGGINGS -> 1; case CHESTPLATE -> 2; case HELMET -> 3; };
    }

    /**
     * Boots to helmet get 11, 16, 15, 13 times the multiplier here (iron boots 165); the game
     * gives 13, 15, 16, 11.
     */
    @Override public int m_266425_(ArmorItem.Type type) { return HEALTH[index(type)] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type type) { return defense[index(type)]; }
    @Override public int m_6646_() { return enchantmentValue; }
    @Override public SoundEvent m_7344_() { return sound; }
    /**
     * All materials give the empty ingredient; the game gives their ingot or diamond.
     */
    @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
    @Override public String m_6082_() { return name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
