/*
 * Sets up deferred registries for the awakening blocks, their shared block entity type and a
 * world-generation feature. It also registers items on SidewaysMod.ITEMS: the focus block item,
 * one splinter per Aspect and the ash residue. Aspect sorts power ids into four groups, each with
 * a display color. register must be given the event bus for the three registries here to take
 * effect. The static initializer fills FRAGMENTS and RESIDUE when the class loads.
 */
package net.milator;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AwakeningContent {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sbs");
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sbs");
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.f_256833_, "sbs");

    /**
     * Faultstone's state function returns 0 once SPENT is set and 8 otherwise. The boolean passed
     * to AwakeningBlock is false here and true for the focus.
     */
    public static final RegistryObject<AwakeningBlock> FAULTSTONE = BLOCKS.register("faultstone", () -> new AwakeningBlock(false,
            BlockBehaviour.Properties.m_284310_().m_60913_(4, 1200).m_60918_(SoundType.f_154677_).m_60955_().m_222994_().m_60953_(state ->
                    state.m_61143_(AwakeningBlock.SPENT) ? 0 : 8)));
    public static final RegistryObject<AwakeningBlock> FOCUS = BLOCKS.register("awakening_focus", () -> new AwakeningBlock(true,
            BlockBehaviour.Properties.m_284310_().m_60913_(4, 1200).m_60918_(SoundType.f_154654_).m_60955_().m_60953_(state -> 5)));
    /**
     * One block entity type serves both blocks; the supplier calls FAULTSTONE.get() and
     * FOCUS.get(), so it resolves only after those blocks are registered.
     */
    public static final RegistryObject<BlockEntityType<AwakeningStone>> STONE = ENTITIES.register("awakening_stone",
            () -> BlockEntityType.Builder.m_155273_(AwakeningStone::new, FAULTSTONE.get(), FOCUS.get()).m_58966_(null));
    public static final RegistryObject<AwakeningFeature> FEATURE = FEATURES.register("faultstone", AwakeningFeature::new);

    /**
     * The block item supplier calls FOCUS.get(), so it depends on the block registry being
     * populated first.
     */
    public static final RegistryObject<Item> FOCUS_ITEM = SidewaysMod.ITEMS.register("awakening_focus",
            () -> new BlockItem(FOCUS.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * Empty until the static initializer below runs; it is declared above that block, so the map
     * exists when it is filled.
     */
    public static final Map<Aspect, RegistryObject<Item>> FRAGMENTS = new EnumMap<>(Aspect.class);
    public static final RegistryObject<Item> RESIDUE;

    public enum Aspect {
        RIFT("rift", 0x67DBE8, List.of("time_loop", "sideways", "flashtime", "deadman", "negative_man", "powerplex")),
        VEIL("veil", 0xC797EF, List.of("zatanna", "scarlet_witch", "omega_beams", "starro", "raven", "etrigan", "loki", "manchester_black", "iron_fist")),
        VITAL("vital", 0xA6D67B, List.of("black_bolt", "aerokenesis", "metamorpho", "plastic_man", "starfire", "glide",
                "bullseye", "dazzler", "domino", "ascendant", "rogue", "pathogen", "luke_cage", "beast_boy",
                "animal_channel", "clayface", "resurrection_man", "compress", "statue", "twice", "shapeshifter", "matter_eater", "one_for_all")),
        MACHINE("machine", 0xF5B66A, List.of("tech_jacket", "vision", "doctor_doom", "ultron", "cyborg", "red_tornado"));

        public final String id;
        public final int color;
        public final List<ResourceLocation> powers;
        /**
         * Each power name becomes a ResourceLocation in the sbs namespace; for example, RIFT's
         * list starts with sbs:time_loop.
         */
        Aspect(String id, int color, List<String> powers) {
            this.id = id;
            this.color = color;
            this.powers = powers.stream().map(power -> new ResourceLocation("sbs", power)).toList();
        }
        /**
         * floorMod wraps any integer, negatives included: with four aspects, stage 5 gives VEIL
         * and -1 gives MACHINE.
         */
        public static Aspect of(int stage) { return values()[Math.floorMod(stage, values().length)]; }
    }

    /**
     * Item that records its Aspect; every aspect gets the same tooltip text.
     */
    public static final class Splinter extends Item {
        public final Aspect aspect;
        Splinter(Aspect aspect) { super(new Item.Properties().m_41497_(Rarity.UNCOMMON)); this.aspect = aspect; }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
            tip.add(Component.m_237113_("Three of a kind. One circle. Something answers."));
            tip.add(Component.m_237113_("Use on an Awakening Focus. Sneak-use an empty hand to inspect."));
        }
    }

    static {
        // Registers one item per aspect, named from its id, such as rift_splinter, in declaration
        // order.
        for (Aspect aspect : Aspect.values()) {
            FRAGMENTS.put(aspect, SidewaysMod.ITEMS.register(aspect.id + "_splinter", () -> new Splinter(aspect)));
        }
        // RESIDUE is final, so it is assigned exactly once here, as an anonymous Item subclass
        // that only adds tooltip lines.
        RESIDUE = SidewaysMod.ITEMS.register("quiet_ash", () -> new Item(new Item.Properties()) {
            @Override public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
                tip.add(Component.m_237113_("The part of an awakening that stayed behind."));
                tip.add(Component.m_237113_("Three ash + amethyst + an aspect ingredient restore a splinter."));
            }
        });
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        FEATURES.register(bus);
    }
}
