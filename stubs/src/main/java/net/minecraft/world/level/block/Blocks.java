// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): only what sbs calls.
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

/** Vanilla blocks sbs names, registered under minecraft:<id> in the block registry. */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_60910_().m_222994_().air()));
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50122_ = register("granite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50228_ = register("diorite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49990_ = register("water", liquid(Fluid.WATER));
    public static final Block f_49991_ = register("lava", liquid(Fluid.LAVA));
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60978_(0.3F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5F)));
    public static final Block f_50322_ = register("anvil", new AnvilBlock(Properties.m_284310_().m_60913_(5.0F, 1200.0F)));
    public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50137_ = register("basalt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50138_ = register("polished_basalt", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152550_ = register("deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_152490_ = register("f_152490_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_152537_ = register("f_152537_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_152555_ = register("f_152555_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50076_ = register("f_50076_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50079_ = register("f_50079_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50197_ = register("f_50197_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50225_ = register("f_50225_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50268_ = register("f_50268_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50287_ = register("f_50287_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50290_ = register("f_50290_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50291_ = register("f_50291_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50293_ = register("f_50293_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50295_ = register("f_50295_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50296_ = register("f_50296_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50297_ = register("f_50297_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50299_ = register("f_50299_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50300_ = register("f_50300_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50301_ = register("f_50301_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50333_ = register("f_50333_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50352_ = register("f_50352_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50386_ = register("f_50386_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50450_ = register("f_50450_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50472_ = register("f_50472_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50682_ = register("f_50682_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50683_ = register("f_50683_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50684_ = register("f_50684_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50701_ = register("f_50701_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50723_ = register("f_50723_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50729_ = register("f_50729_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50734_ = register("f_50734_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50735_ = register("f_50735_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** A vanilla block the stand-in knows only by its SRG field name. */
    public static final Block f_50737_ = register("f_50737_", new Block(Properties.m_284310_().m_60913_(1.5F, 6.0F)));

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
