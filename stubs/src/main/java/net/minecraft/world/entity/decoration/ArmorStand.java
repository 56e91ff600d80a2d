// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.decoration.ArmorStand): only what is called.
package net.minecraft.world.entity.decoration;

import java.util.Arrays;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    @Override public Iterable<ItemStack> m_6168_() { return Arrays.asList(armorItems); }

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? handItems[slot.m_20749_()] : armorItems[slot.m_20749_()];
    }

    /**
     * Stores the stack with none of the game's item check or equip sound.
     */
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) handItems[slot.m_20749_()] = stack;
        else armorItems[slot.m_20749_()] = stack;
    }

    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

}
