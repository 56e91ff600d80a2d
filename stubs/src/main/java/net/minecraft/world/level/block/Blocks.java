// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): only what is called.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Vanilla blocks the mod names, registered under minecraft:<id> in the block registry. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_280170_().m_60910_().m_222994_().air()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50122_ = register("granite", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50228_ = register("diorite", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    /**
     * Water and lava have no level property here, so each has one state, always a source, where
     * Minecraft's liquid blocks carry a level from 0 to 15 and flow.
     */
    public static final Block f_49990_ = register("water", liquid(Fluid.WATER));
    public static final Block f_49991_ = register("lava", liquid(Fluid.LAVA));
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60978_(0.6F)));
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60978_(0.3F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60999_().m_60913_(3.0F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60999_().m_60913_(5.0F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60999_().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_60910_().m_280170_()));
    /**
     * This chest has a single state, without the facing, type and waterlogged properties
     * Minecraft's chest has.
     */
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5F)));
    /**
     * The stub anvil has no facing property, unlike Minecraft's anvil, which faces one of four
     * horizontal directions.
     */
    public static final Block f_50322_ = register("anvil", new AnvilBlock(Properties.m_284310_().m_60913_(5.0F, 1200.0F)));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(Properties.m_284310_().m_60978_(2.5F)));
    /**
     * Ice sets no friction here, whereas Minecraft's ice is slippery with a friction of 0.98.
     */
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60999_().m_60978_(0.2F)));
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60978_(0.4F)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60978_(0.6F)));
    /**
     * No speed factor is set, so soul sand does not slow entities as Minecraft's does with 0.4.
     */
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.m_284310_().m_60978_(0.5F)));
    public static final Block f_50137_ = register("basalt", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50138_ = register("polished_basalt", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152550_ = register("deepslate", new Block(Properties.m_284310_().m_60999_().m_60913_(3.0F, 6.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_().m_60999_().m_60913_(3.5F, 6.0F)));
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60999_().m_60978_(0.75F)));
    public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_60999_().m_60978_(1.5F)));
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 1.0F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_60999_().m_60913_(3.5F, 6.0F)));
    public static final Block f_50076_ = register("bricks", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50197_ = register("nether_bricks", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50268_ = register("emerald_block", new Block(Properties.m_284310_().m_60999_().m_60913_(5.0F, 6.0F)));
    public static final Block f_50287_ = register("white_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50290_ = register("light_blue_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50293_ = register("pink_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50295_ = register("light_gray_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50296_ = register("cyan_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50297_ = register("purple_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50299_ = register("brown_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50300_ = register("green_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50301_ = register("red_terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    public static final Block f_50333_ = register("quartz_block", new Block(Properties.m_284310_().m_60999_().m_60978_(0.8F)));
    public static final Block f_50352_ = register("terracotta", new Block(Properties.m_284310_().m_60999_().m_60913_(1.25F, 4.2F)));
    /**
     * No light level is set on sea_lantern, shroomlight, magma_block, crying_obsidian, fire or the
     * campfires, all of which emit light in Minecraft.
     */
    public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60978_(0.3F)));
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60999_().m_60978_(0.5F)));
    public static final Block f_50472_ = register("smooth_quartz", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50682_ = register("soul_lantern", new Block(Properties.m_284310_().m_60999_().m_60978_(3.5F)));
    public static final Block f_50683_ = register("campfire", new Block(Properties.m_284310_().m_60978_(2.0F)));
    public static final Block f_50684_ = register("soul_campfire", new Block(Properties.m_284310_().m_60978_(2.0F)));
    public static final Block f_50701_ = register("shroomlight", new Block(Properties.m_284310_().m_60978_(1.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_60999_().m_60913_(50.0F, 1200.0F)));
    public static final Block f_50729_ = register("lodestone", new Block(Properties.m_284310_().m_60999_().m_60978_(3.5F)));
    public static final Block f_50734_ = register("polished_blackstone", new Block(Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50065_ = register("note_block", new NoteBlock(Properties.m_284310_().m_60978_(0.8F)));
    public static final Block f_50131_ = register("jukebox", new JukeboxBlock(Properties.m_284310_().m_60913_(2.0F, 6.0F)));

    private static Block register(String id, Block block) {
        ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).m_255290_(ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation("minecraft", id)), block);
        return block;
    }

    private static Block liquid(Fluid fluid) {
        return new Block(Properties.m_284310_().m_60910_().m_280170_().m_222994_()) {
            private final FluidState source = new FluidState(fluid, true);
            @Override public FluidState fluidState(BlockState state) { return source; }
        };
    }
}
