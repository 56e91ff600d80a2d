// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.enchantment.Enchantment): only what is called.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobType;

public class Enchantment {
    final float protectionPerLevel;
    final float damageBonusBase;
    final float damageBonusPerLevel;

    Enchantment(float protectionPerLevel, float damageBonusBase, float damageBonusPerLevel) {
        this.protectionPerLevel = protectionPerLevel;
        this.damageBonusBase = damageBonusBase;
        this.damageBonusPerLevel = damageBonusPerLevel;
    }

    /**
     * The damage source is ignored here, while the game's protection enchantments check it to
     * decide whether they apply.
     */
    int protection(int level, DamageSource source) { return (int) (protectionPerLevel * level); }

    float damageBonus(int level, MobType type) {
        return level <= 0 || damageBonusPerLevel == 0 ? 0 : damageBonusBase + damageBonusPerLevel * level;
    }

    @Override public String toString() { return "Enchantment{" + Enchantments.key(this) + "}"; }
}
