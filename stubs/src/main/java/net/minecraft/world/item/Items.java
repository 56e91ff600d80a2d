// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Items): only what is called. Each constant is a real Item under its vanilla id.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item f_41910_ = register("kelp", new Item(new Item.Properties()));
    public static final Item f_41940_ = register("poppy", new Item(new Item.Properties()));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(5, -2.4, new Item.Properties().m_41503_(250)));
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(6, -2.4, new Item.Properties().m_41503_(1561)));
    /**
     * The diamond axe is only a tiered item here, so using it on a block passes; vanilla makes it
     * an axe that can strip logs.
     */
    public static final Item f_42391_ = register("diamond_axe", new TieredItem(8, -3.0, new Item.Properties().m_41503_(1561)));
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(food(5, 0.6F).m_38767_())));
    public static final Item f_42410_ = register("apple", new Item(new Item.Properties().m_41489_(food(4, 0.3F).m_38767_())));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42414_ = register("charcoal", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42418_ = register("netherite_ingot", new Item(new Item.Properties()));
    /**
     * Vanilla gives the golden apple rare rarity; here it stays common.
     */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41489_(food(4, 1.2F).m_38762_(new MobEffectInstance(MobEffects.f_19605_, 100, 1), 1.0F)
            .m_38762_(new MobEffectInstance(MobEffects.f_19617_, 2400, 0), 1.0F).m_38765_().m_38767_())));
    /**
     * Bucket, ender pearl, compass, glass bottle, bone meal and ender eye are plain items here, so
     * using them falls to Item's defaults; vanilla gives each its own item class.
     */
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    /**
     * Water, lava and milk buckets get no crafting remainder here, while vanilla leaves an empty
     * bucket behind.
     */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42448_ = register("lava_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    public static final Item f_42455_ = register("milk_bucket", new MilkBucketItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42461_ = register("clay_ball", new Item(new Item.Properties()));
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item f_42501_ = register("sugar", new Item(new Item.Properties()));
    public static final Item f_42522_ = register("compass", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties().m_41489_(food(2, 0.1F).m_38767_())));
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties().m_41489_(food(2, 0.1F).m_38767_())));
    public static final Item f_42542_ = register("magma_cream", new Item(new Item.Properties()));
    /**
     * Vanilla marks beef as meat; this stub does not.
     */
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().m_41489_(food(3, 0.3F).m_38767_())));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42593_ = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item f_42619_ = register("carrot", new Item(new Item.Properties().m_41489_(food(3, 0.6F).m_38767_())));
    public static final Item f_42647_ = register("oak_planks", new Item(new Item.Properties()));
    public static final Item f_42695_ = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    public static final Item f_42749_ = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item f_41904_ = register("glass", new BlockItem(net.minecraft.world.level.block.Blocks.f_50058_, new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42499_ = register("bone_meal", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("ender_eye", new Item(new Item.Properties()));
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42702_ = register("music_disc_cat", new RecordItem(2, net.minecraft.sounds.SoundEvent.m_262824_(new ResourceLocation("minecraft", "music_disc.cat")),
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), 185));

    static {
        forge("ingots/iron", "iron_ingot");
        forge("ingots/gold", "gold_ingot");
        forge("ingots/copper", "copper_ingot");
        forge("ingots/netherite", "netherite_ingot");
        forge("gems/diamond", "diamond");
    }

    private static Item register(String id, Item item) {
        item.vanillaId = "minecraft:" + id;
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
        return item;
    }

    private static FoodProperties.Builder food(int nutrition, float saturation) { return new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation); }

    private static void forge(String tag, String item) {
        TagKey.bind(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", tag)), List.of(new ResourceLocation("minecraft", item)));
    }
}
