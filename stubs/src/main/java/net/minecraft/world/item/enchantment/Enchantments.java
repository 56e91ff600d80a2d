// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.enchantment.Enchantments): only what is called.
package net.minecraft.world.item.enchantment;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    private static final Map<ResourceLocation, Enchantment> BY_ID = new HashMap<>();
    private static final Map<Enchantment, ResourceLocation> IDS = new HashMap<>();

    /** BINDING_CURSE */
    public static final Enchantment f_44975_ = register("binding_curse", new Enchantment(0, 0, 0));
    /** SHARPNESS: 0.5 + 0.5 per level extra damage. */
    public static final Enchantment f_44977_ = register("sharpness", new Enchantment(0, 0.5F, 0.5F));

    private static Enchantment register(String id, Enchantment enchantment) {
        ResourceLocation key = new ResourceLocation("minecraft", id);
        BY_ID.put(key, enchantment);
        IDS.put(enchantment, key);
        return enchantment;
    }

    /** Stand-in lookup (the real game reads the enchantment registry). */
    public static ResourceLocation key(Enchantment enchantment) { return IDS.get(enchantment); }
    public static Enchantment byKey(ResourceLocation id) { return id == null ? null : BY_ID.get(id); }
}
