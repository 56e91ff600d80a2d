/*
 * Defines Doom's wearables: a chestplate and a helmet that share one material, and a mask worn
 * through the Curios API. It also offers static checks for whether an entity wears each one.
 * armoured and hooded read the chest and head equipment slots, while masked reads only the first
 * stack of the Curios "doom_mask" slot. init is empty, and calling it just forces class
 * initialization so the three registry entries are created.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class DoomEquipment {
  /**
   * Every numeric value of the material is 0, so the garments draw no protection from it.
   */
  static final ArmorMaterial MATERIAL = new ArmorMaterial() {
    public int m_266425_(ArmorItem.Type type) { return 0; } public int m_7366_(ArmorItem.Type type) { return 0; } public int m_6646_() { return 0; } public SoundEvent m_7344_() { return SoundEvents.f_11677_; } public Ingredient m_6230_() { return Ingredient.f_43901_; } public String m_6082_() { return "sbs:doom"; } public float m_6651_() { return 0; } public float m_6649_() { return 0; }
  };
  public static final RegistryObject<Item> ARMOUR = SidewaysMod.ITEMS.register("doom_armour", () -> new Garment(ArmorItem.Type.CHESTPLATE));
  public static final RegistryObject<Item> HOOD = SidewaysMod.ITEMS.register("doom_hood", () -> new Garment(ArmorItem.Type.HELMET));
  public static final RegistryObject<Item> MASK = SidewaysMod.ITEMS.register("doom_mask", Mask::new);
  public static void init() {}
  /**
   * A null entity gives false, and a match needs the registered ARMOUR item itself in the chest
   * slot.
   */
  public static boolean armoured(LivingEntity entity) { return entity != null && entity.m_6844_(EquipmentSlot.CHEST).m_150930_(ARMOUR.get()); }
  public static boolean hooded(LivingEntity entity) { return entity != null && entity.m_6844_(EquipmentSlot.HEAD).m_150930_(HOOD.get()); }
  /**
   * Gives false for a null entity, a missing Curios inventory, no "doom_mask" slot or a slot with
   * zero stacks. Only stack 0 is compared with MASK.
   */
  public static boolean masked(LivingEntity entity) { return entity != null && CuriosApi.getCuriosInventory(entity).map(handler -> { ICurioStacksHandler slot = handler.getCurios().get("doom_mask"); return slot != null && slot.getStacks().getSlots() > 0 && slot.getStacks().getStackInSlot(0).m_150930_(MASK.get()); }).orElse(false); }
  /**
   * Stacks to 1 and is RARE. The tooltip text is chosen by whether the type is CHESTPLATE.
   */
  static final class Garment extends ArmorItem { Garment(Type type) { super(MATERIAL, type, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)); } @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237113_(m_266204_() == Type.CHESTPLATE ? "Wear in the chest slot. Doom's power is required for powered systems and protection." : "Wear in the head slot. Includes Doom's hood, cloak and tunic.")); } }
  /**
   * canEquip accepts only the "doom_mask" slot identifier, the same key masked reads.
   * canEquipFromUse returning true allows equipping by using the item.
   */
  static final class Mask extends Item implements ICurioItem { Mask() { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE)); } @Override public boolean canEquip(SlotContext ctx, ItemStack stack) { return ctx.identifier().equals("doom_mask"); } @Override public boolean canEquipFromUse(SlotContext ctx, ItemStack stack) { return true; } @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237113_("Equip in the Curios Mask slot. Can be worn beneath Doom's hood.")); } }
}
