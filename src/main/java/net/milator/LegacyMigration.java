/*
 * Moves data saved under the "sideways" namespace to "sbs". rewrite and rewriteList walk nested
 * tags and rename "sideways:" keys and string values in place. remap answers Forge's
 * missing-mappings event by pointing each missing "sideways" item or entity type at the same path
 * under "sbs" when that target exists.
 */
package net.milator;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "sbs")
public final class LegacyMigration {
    /**
     * Only the exact 9-character prefix "sideways:" is replaced, so "sideways:dragon_heart"
     * becomes "sbs:dragon_heart" and anything else is returned unchanged.
     */
    public static String name(String id) {
        return id.startsWith("sideways:") ? "sbs:" + id.substring(9) : id;
    }

    /**
     * Loops over a snapshot of the keys because keys are added and removed during the loop. Nested
     * compounds and lists are changed in place. When the renamed key already exists, its value is
     * kept and the old key is dropped.
     */
    public static void rewrite(CompoundTag tag) {
        for (String key : List.copyOf(tag.m_128431_())) {
            Tag value = tag.m_128423_(key);
            if (value instanceof CompoundTag compound) {
                rewrite(compound);
            } else if (value instanceof ListTag list) {
                rewriteList(list);
            } else if (value instanceof StringTag text) {
                value = StringTag.m_129297_(name(text.m_7916_()));
            }

            String renamed = name(key);
            if (!renamed.equals(key)) {
                if (!tag.m_128441_(renamed)) tag.m_128365_(renamed, value);
                tag.m_128473_(key);
            } else {
                tag.m_128365_(key, value);
            }
        }
    }

    /**
     * Works by index so string elements can be replaced in their slots; compounds and nested lists
     * are rewritten in place.
     */
    private static void rewriteList(ListTag list) {
        for (int index = 0; index < list.size(); index++) {
            Tag value = list.get(index);
            if (value instanceof CompoundTag compound) rewrite(compound);
            else if (value instanceof ListTag nested) rewriteList(nested);
            else if (value instanceof StringTag text) list.set(index, StringTag.m_129297_(name(text.m_7916_())));
        }
    }

    /**
     * Items are remapped unless the lookup gives null or Items.f_41852_. Entity types are remapped
     * only when the "sbs" key is present in the registry.
     */
    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "sideways")) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("sbs", mapping.getKey().m_135815_()));
            if (item != null && item != Items.f_41852_) mapping.remap(item);
        }
        for (MissingMappingsEvent.Mapping<EntityType<?>> mapping : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "sideways")) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("sbs", mapping.getKey().m_135815_()));
            if (ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("sbs", mapping.getKey().m_135815_()))) mapping.remap((EntityType) type);
        }
    }
}
