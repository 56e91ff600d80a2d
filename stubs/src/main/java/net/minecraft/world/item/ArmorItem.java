// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ArmorItem): only what is called.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    protected final ArmorItem.Type f_265916_;
    protected final ArmorMaterial f_40350_;
    private static final java.util.EnumMap<ArmorItem.Type, java.util.UUID> ARMOR_MODIFIER_UUID_PER_TYPE = new java.util.EnumMap<>(java.util.Map.of(
            Type.BOOTS, java.util.UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"),
            Type.LEGGINGS, java.util.UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"),
            Type.CHESTPLATE, java.util.UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"),
            Type.HELMET, java.util.UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150")));
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        // Unlike the game, no dispenser behaviour is registered for this item here.
        super(properties.m_41503_(material.m_266425_(type)));
        this.f_40350_ = material;
        this.f_265916_ = type;
        java.util.UUID uuid = ARMOR_MODIFIER_UUID_PER_TYPE.get(type);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22284_, new AttributeModifier(uuid, "Armor modifier", material.m_7366_(type), AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22285_, new AttributeModifier(uuid, "Armor toughness", material.m_6651_(), AttributeModifier.Operation.ADDITION));
        if (material.m_6649_() > 0)
            builder.put(Attributes.f_22278_, new AttributeModifier(uuid, "Armor knockback resistance", material.m_6649_(), AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == f_265916_.m_266308_() ? defaultModifiers : super.m_7167_(slot);
    }

    /** use: puts the armour on from the hand, swapping it with what is worn in its slot. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return m_269277_(this, level, player, hand);
    }

    public ArmorItem.Type m_266204_() { return f_265916_; }
    @Override public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot m_266308_() { return slot; }
    }
}
