// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ItemStack): only what is called.
package net.minecraft.world.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    private ItemStack(Item item, int count, CompoundTag tag) {
        this(item, count);
        this.tag = tag;
    }

    /** ItemStack.of: reads "id", "Count" and "tag" as written by save. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", Tag.TAG_COMPOUND)) stack.tag = nbt.m_128469_("tag").m_6426_();
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = key(m_41720_());
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    private static ResourceLocation key(Item item) {
        if (item == null) return null;
        if (item.vanillaId != null) return new ResourceLocation(item.vanillaId);
        return ForgeRegistries.ITEMS.getKey(item);
    }

    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    /** use: hands on to the item. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_41682_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); }
    /** useOn: the item's use on a block. */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) { return m_41720_().m_6225_(context); }
    /** interactLivingEntity: the item's use on a living entity. */
    public net.minecraft.world.InteractionResult m_41647_(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) { return m_41720_().m_6880_(this, player, target, hand); }
    public boolean m_204117_(TagKey<Item> key) {
        ResourceLocation id = key(m_41720_());
        return id != null && TagKey.contains(key, id);
    }

    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41774_(int amount) { this.count -= amount; }
    public int m_41741_() { return m_41720_().m_41459_(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        return new ItemStack(item, count, tag == null ? null : tag.m_6426_());
    }
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        if (a.m_41619_() || b.m_41619_()) return false;
        return a.m_41613_() == b.m_41613_() && a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    public int m_41773_() { return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage")); }
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }
    public int m_41776_() { return m_41720_().m_41462_(); }
    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }

    /**
     * This stub applies the full amount every time, while vanilla skips the client side and
     * players in creative mode and lets Unbreaking cancel some of the damage.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBreak) {
        if (!m_41763_() || amount <= 0) return;
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBreak.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    public String m_41778_() { return m_41720_().m_5524_(); }

    /**
     * Only a Name holding a JSON object with a text field becomes the name here; vanilla parses
     * any serialized component and removes a Name it cannot read.
     */
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128441_("Name")) {
            try {
                JsonObject json = JsonParser.parseString(display.m_128461_("Name")).getAsJsonObject();
                if (json.has("text")) return Component.m_237113_(json.get("text").getAsString());
            } catch (RuntimeException ignored) {}
        }
        return Component.m_237115_(m_41778_());
    }
    /**
     * Only the plain text of the name is stored here, while vanilla serializes the whole component
     * with its style and translation.
     */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) { display.m_128473_("Name"); }
        else {
            JsonObject json = new JsonObject();
            json.addProperty("text", name.getString());
            display.m_128359_("Name", json.toString());
        }
        m_41784_().m_128365_("display", display);
        return this;
    }
    public void m_41787_() {
        if (tag == null || !tag.m_128441_("display")) return;
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Name");
        if (display.m_128456_()) tag.m_128473_("display");
        if (tag.m_128456_()) tag = null;
    }

    public boolean m_41614_() { return m_41720_().m_41472_(); }
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }

    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag nbt = m_41784_();
        ListTag list = nbt.m_128437_("Enchantments", Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(Enchantments.key(enchantment)));
        entry.m_128376_("lvl", (short) level);
        list.add(entry);
        nbt.m_128365_("Enchantments", list);
    }

    /**
     * Modifiers saved in the stack's AttributeModifiers list are ignored here; vanilla uses them
     * in place of the item's defaults when the list is present.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return HashMultimap.create(m_41720_().m_7167_(slot));
    }

    /** Forge IForgeItemStack.canElytraFly: asks the item. */
    public boolean canElytraFly(LivingEntity entity) { return m_41720_().canElytraFly(this, entity); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
