// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.enchantment.EnchantmentHelper): only what is called.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** getEnchantments: reads the stack's "Enchantments" list. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return map;
        // Enchanted books are read from this list too, whereas the game reads their
        // StoredEnchantments list.
        ListTag list = tag.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = (CompoundTag) list.get(i);
            Enchantment e = Enchantments.byKey(ResourceLocation.m_135820_(entry.m_128461_("id")));
            if (e != null) map.put(e, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
        }
        return map;
    }

    /** setEnchantments: replaces the stack's "Enchantments" list. */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            if (e.getKey() == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", String.valueOf(Enchantments.key(e.getKey())));
            entry.m_128376_("lvl", (short) (int) e.getValue());
            list.add(entry);
        }
        // Enchanted books get this list as well, whereas the game stores their enchantments under
        // StoredEnchantments.
        if (list.isEmpty()) { if (stack.m_41783_() != null) stack.m_41783_().m_128473_("Enchantments"); }
        else stack.m_41784_().m_128365_("Enchantments", list);
    }

    /** getDamageProtection over the given armour. */
    public static int m_44856_(Iterable<ItemStack> armor, DamageSource source) {
        int total = 0;
        for (ItemStack stack : armor)
            for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) total += e.getKey().protection(e.getValue(), source);
        return total;
    }

    /** getDamageBonus of a weapon against a mob type. */
    public static float m_44833_(ItemStack stack, MobType type) {
        float total = 0;
        for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) total += e.getKey().damageBonus(e.getValue(), type);
        return total;
    }
}
