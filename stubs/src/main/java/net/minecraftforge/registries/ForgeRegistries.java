// Stand-in for Forge 47 (net.minecraftforge.registries.ForgeRegistries): only what is called.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = make(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = make(Keys.ITEMS);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make(Keys.BLOCK_ENTITY_TYPES);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make(Keys.ATTRIBUTES);

    /**
     * Each call notes its key with GameData, so a RegisterEvent fires only for registries named
     * here or by a DeferredRegister, while Forge fires one for every registry.
     */
    private static <T> IForgeRegistry<T> make(ResourceKey<Registry<T>> key) {
        GameData.noteRegistry(key);
        return RegistryManager.ACTIVE.getRegistry(key);
    }

    static void init() {}

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("block_entity_type");
        public static final ResourceKey<Registry<Attribute>> ATTRIBUTES = key("attribute");
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = key("forge:global_loot_modifier_serializers");

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.m_135788_(new ResourceLocation(name));
        }

        private Keys() {}
    }
}
