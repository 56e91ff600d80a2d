// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Item, with the Forge IForgeItem hooks a mod overrides): only what is called.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    protected static final java.util.UUID f_41374_ = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final java.util.UUID f_41375_ = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    protected final int maxStackSize;
    protected final int maxDamage;
    protected final Rarity rarity;
    protected final boolean fireResistant;
    private final net.minecraft.world.food.FoodProperties foodProperties;
    /** The id a vanilla item was created under (see {@link Items}); null for mod items. */
    String vanillaId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.foodProperties = properties.foodProperties;
    }

    @Override public Item m_5456_() { return this; }

    private String descriptionId;
    protected String m_41467_() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation id = vanillaId != null ? new net.minecraft.resources.ResourceLocation(vanillaId)
                    : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
            // An item with no registry key gets item.unregistered in this stub; vanilla's item
            // registry is defaulted and falls back to the air key instead.
            descriptionId = id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public String m_5524_() { return m_41467_(); }

    public boolean m_41472_() { return foodProperties != null; }
    public net.minecraft.world.food.FoodProperties m_41473_() { return foodProperties; }
    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }

    /** use: a food starts being eaten when the player can eat it; anything else passes. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_41472_()) return InteractionResultHolder.m_19098_(stack);
        if (!player.m_36391_(foodProperties.m_38747_())) return InteractionResultHolder.m_19100_(stack);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    /** finishUsingItem: a food is eaten. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { return m_41472_() ? entity.m_5584_(level, stack) : stack; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    /**
     * Every food takes 32 ticks here, while vanilla gives fast food 16.
     */
    public int m_8105_(ItemStack stack) { return m_41472_() ? 32 : 0; }
    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    // Forge IForgeItem / IClientItemExtensions hooks.
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    /**
     * Only Equipable items match a slot in this stub; Forge asks Mob.getEquipmentSlotForItem,
     * which sends other items to the main hand, so a plain item matches MAINHAND there but nothing
     * here.
     */
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
        Equipable equipable = Equipable.m_269088_(stack);
        return equipable != null && equipable.m_40402_() == armorType;
    }

    public boolean canElytraFly(ItemStack stack, LivingEntity entity) { return false; }

    /**
     * Vanilla prints only the path of the id, without the namespace.
     */
    @Override public String toString() { return vanillaId != null ? vanillaId : super.toString(); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        net.minecraft.world.food.FoodProperties foodProperties;

        public Properties m_41489_(net.minecraft.world.food.FoodProperties food) { this.foodProperties = food; return this; }

        /**
         * Vanilla throws when an item with durability is given a stack size; this stub does not
         * check.
         */
        public Properties m_41487_(int size) { this.maxStackSize = size; return this; }
        public Properties m_41503_(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }
        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties m_41486_() { this.fireResistant = true; return this; }
    }
}
