// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.NbtUtils): only what is called.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static GameProfile m_129228_(CompoundTag tag) {
        String name = tag.m_128425_("Name", Tag.TAG_STRING) ? tag.m_128461_("Name") : null;
        UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        try {
            GameProfile profile = new GameProfile(id, name);
            if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
                CompoundTag properties = tag.m_128469_("Properties");
                for (String key : properties.m_128431_()) {
                    ListTag list = properties.m_128437_(key, Tag.TAG_COMPOUND);
                    for (int i = 0; i < list.size(); i++) {
                        CompoundTag p = list.m_128728_(i);
                        String value = p.m_128461_("Value");
                        if (p.m_128425_("Signature", Tag.TAG_STRING)) profile.getProperties().put(key, new Property(key, value, p.m_128461_("Signature")));
                        else profile.getProperties().put(key, new Property(key, value));
                    }
                }
            }
            return profile;
        } catch (Throwable e) {
            return null;
        }
    }

    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) tag.m_128359_("Name", profile.getName());
        if (profile.getId() != null) tag.m_128362_("Id", profile.getId());
        if (!profile.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (String key : profile.getProperties().keySet()) {
                ListTag list = new ListTag();
                for (Property p : profile.getProperties().get(key)) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Value", p.getValue());
                    if (p.hasSignature()) entry.m_128359_("Signature", p.getSignature());
                    list.add(entry);
                }
                properties.m_128365_(key, list);
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    /**
     * Writes only Name, while the real method also stores the state's property values under a
     * Properties compound.
     */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        tag.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        return tag;
    }

    /**
     * Always gives the block's default state and ignores any Properties compound, which the real
     * reader applies to the state it returns.
     */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        return blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id))
                .map(holder -> holder.m_203334_().m_49966_())
                .orElse(Blocks.f_50016_.m_49966_());
    }
}
