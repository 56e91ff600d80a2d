/*
 * Registers the mod's entity types, items, Palladium power providers, structure types and one
 * creative tab through Forge DeferredRegisters held in static fields, then attaches them and many
 * other content and network classes to the mod event bus when Forge constructs the mod. Many item
 * entries are anonymous Item subclasses whose use override acts only for a ServerPlayer: each
 * checks gates in ServerPowerRules, SuperpowerUtil or a per-power service and, if they pass,
 * grants a power and calls stack.m_41774_(1) unless the player's m_150110_().f_35937_ flag is set.
 * When a gate fails, and on the client, the stack is left unchanged. Each RegistryObject field can
 * be resolved with get() only after the constructor has attached its DeferredRegister and Forge
 * has fired registration.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.milator.client.ClientBootstrap;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.provider.PowerProvider;

@Mod(SidewaysMod.ID)
public class SidewaysMod {
    public static final String ID = "sbs";
    /**
     * Power ids in the ID namespace. The rift catalyst grants and checks POWER; ONE_FOR_ALL_POWER
     * and NOVA_POWER are declared here but not read anywhere in this class.
     */
    public static final ResourceLocation ONE_FOR_ALL_POWER = new ResourceLocation(ID, "one_for_all");
    public static final ResourceLocation POWER = new ResourceLocation(ID, "sideways");
    public static final ResourceLocation NOVA_POWER = new ResourceLocation(ID, "nova");
    /**
     * Entity types are registered lazily. Each supplier below runs only when Forge fires
     * registration after ENTITIES.register(modBus) in the constructor, so none of the builder
     * chains runs at class load.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);
    /**
     * Each entity builder starts from the entity's constructor reference and a MobCategory. Its
     * last call receives ID + ":scarlet_rune", which matches the name given to register. Keep the
     * two strings identical when renaming, as every other entity entry here does.
     */
    public static final RegistryObject<EntityType<ScarletRuneEntity>> SCARLET_RUNE = ENTITIES.register("scarlet_rune", () -> EntityType.Builder.<ScarletRuneEntity>m_20704_(ScarletRuneEntity::new, MobCategory.MISC).m_20699_(1.4F, 2.2F).m_20702_(80).m_20717_(5).m_20719_().m_20712_(ID + ":scarlet_rune"));
    /**
     * Holds every item declared in this class, including the nine spell hands added by the static
     * block. Its entries are also the only source the creative tab lists.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);
    public static final RegistryObject<EntityType<RiftEntity>> RIFT = ENTITIES.register("rift", () -> EntityType.Builder.<RiftEntity>m_20704_(RiftEntity::new, MobCategory.MISC).m_20699_(2.0F, 3.0F).m_20702_(96).m_20717_(1).m_20719_().m_20712_(ID + ":rift"));
    public static final RegistryObject<EntityType<TimeBubbleEntity>> TIME_BUBBLE = ENTITIES.register("time_bubble",
            () -> EntityType.Builder.<TimeBubbleEntity>m_20704_(TimeBubbleEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(128).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":time_bubble"));
    /**
     * Grants FlashtimeService.POWER on the server. Three guards run in order:
     * ServerPowerRules.natural must allow the power, the player must not hold it yet, and this
     * level's PowerManager must know the id. The second guard keeps the id from being added twice.
     * Any failing guard returns the m_19100_ holder with the stack untouched and no message.
     */
    public static final RegistryObject<Item> CHRONAL_CATALYST = ITEMS.register("chronal_catalyst", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // Only a ServerPlayer reaches the grant. On the client nothing is granted or consumed,
            // and control falls through to the final return.
            if (player instanceof ServerPlayer serverPlayer) {
                if (!ServerPowerRules.natural(serverPlayer, FlashtimeService.POWER)
                        || SuperpowerUtil.hasSuperpower(player, FlashtimeService.POWER)
                        || PowerManager.getInstance(level).getPower(FlashtimeService.POWER) == null) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Copies the current id list into a new ArrayList, appends the power and hands the
                // whole list back to setSuperpowerIds. For example, ids [a, b] become [a, b,
                // FlashtimeService.POWER]; existing ids keep their order.
                java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                labels.add(FlashtimeService.POWER);
                SuperpowerUtil.setSuperpowerIds(player, labels);
                // m_41774_(1) runs only when the m_150110_().f_35937_ flag is false. The grant and
                // the message below happen whether or not the stack changes.
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                player.m_213846_(Component.m_237113_("Flashtime awakened. Open Palladium's skill tree and bind Enter Flashtime. /flashtime toggle also works."));
            }
            // Reached by every non-server call and by each successful server grant. Both paths
            // return the same m_19092_ holder built from the stack and level.f_46443_.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    });
    /**
     * Unlike the catalysts that add a Palladium superpower id, this one writes an "attuned"
     * boolean into EtriganService.data and reports the grant through ServerPowerRules.record.
     * EtriganService.attuned serves as the already-bound check, so a second use fails and keeps
     * the stack.
     */
    public static final RegistryObject<Item> DEMON_CATALYST = ITEMS.register("demon_catalyst", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()) {
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                if (!ServerPowerRules.natural(serverPlayer, EtriganService.POWER) || EtriganService.attuned(serverPlayer)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                // The flag is written before ServerPowerRules.record and before the stack changes.
                // Nothing after this point can fail or return early, so a successful gate check
                // always ends in a grant.
                EtriganService.data(serverPlayer).m_128379_("attuned", true);
                ServerPowerRules.record(serverPlayer, EtriganService.POWER);
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                serverPlayer.m_213846_(Component.m_237113_("Etrigan is bound to you. Say: Gone, gone the form of man, rise the demon Etrigan!"));
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    });
    public static final RegistryObject<EntityType<RedTornadoEffectEntity>> RED_TORNADO_EFFECT = ENTITIES.register("red_tornado_effect",
            () -> EntityType.Builder.<RedTornadoEffectEntity>m_20704_(RedTornadoEffectEntity::new, MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(96).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":red_tornado_effect"));
    /**
     * Attunement is an "attuned" flag in RedTornadoService.data. It is set to true before
     * ServerPowerRules.record and RedTornadoService.boot run, so boot sees the player as already
     * attuned.
     */
    public static final RegistryObject<Item> TORNADO_CORE = ITEMS.register("tornado_core",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // The natural-power rule and the stored flag are the only gates. A player
                        // whose flag is already true is turned away before boot runs again.
                        if (!ServerPowerRules.natural(serverPlayer, RedTornadoService.POWER)
                                || RedTornadoService.data(serverPlayer).m_128471_("attuned")) {
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        RedTornadoService.data(serverPlayer).m_128379_("attuned", true);
                        ServerPowerRules.record(serverPlayer, RedTornadoService.POWER);
                        // When boot returns false, the flag is cleared and the stack kept, so the
                        // item can be used again. The earlier ServerPowerRules.record call is not
                        // reversed on this path.
                        if (!RedTornadoService.boot(serverPlayer)) {
                            RedTornadoService.data(serverPlayer).m_128379_("attuned", false);
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        // Consumption happens only after boot succeeds, which keeps a failed boot
                        // from costing the item.
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    public static final RegistryObject<Item> HANDS = ITEMS.register("rift_hands", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Registers Palladium PowerProvider entries under this mod's namespace. Despite the field
     * name, it carries five providers: cosmic staff hotbar, Yondu fin, ten rings, skeets and
     * mirror gun.
     */
    public static final DeferredRegister<PowerProvider> STAFF_PROVIDERS = DeferredRegister.create(PowerProvider.REGISTRY.getRegistryKey(), ID);
    public static final RegistryObject<PowerProvider> STAFF_PROVIDER = STAFF_PROVIDERS.register("cosmic_staff_hotbar",
            CosmicStaffProvider::new);
    public static final RegistryObject<PowerProvider> YONDU_PROVIDER = STAFF_PROVIDERS.register("yondu_fin",
            YonduProvider::new);
    public static final RegistryObject<Item> YONDU_FIN = ITEMS.register("yondu_head_fin",
            YonduFin::new);
    public static final RegistryObject<PowerProvider> TEN_RINGS_PROVIDER = STAFF_PROVIDERS.register("ten_rings",
            TenRingsProvider::new);
    /**
     * Ten ring items. The boolean is true for the "left" names and false for the "right" names,
     * and the int is zero-based, so the registry suffix is the index plus one. For example,
     * "ten_ring_right_03" is TenRingItem(false, 2).
     */
    public static final RegistryObject<Item> TEN_RING_LEFT_1 = ITEMS.register("ten_ring_left_01",
            () -> new TenRingItem(true, 0));
    public static final RegistryObject<Item> TEN_RING_LEFT_2 = ITEMS.register("ten_ring_left_02",
            () -> new TenRingItem(true, 1));
    public static final RegistryObject<Item> TEN_RING_LEFT_3 = ITEMS.register("ten_ring_left_03",
            () -> new TenRingItem(true, 2));
    public static final RegistryObject<Item> TEN_RING_LEFT_4 = ITEMS.register("ten_ring_left_04",
            () -> new TenRingItem(true, 3));
    public static final RegistryObject<Item> TEN_RING_LEFT_5 = ITEMS.register("ten_ring_left_05",
            () -> new TenRingItem(true, 4));
    public static final RegistryObject<Item> TEN_RING_RIGHT_1 = ITEMS.register("ten_ring_right_01",
            () -> new TenRingItem(false, 0));
    public static final RegistryObject<Item> TEN_RING_RIGHT_2 = ITEMS.register("ten_ring_right_02",
            () -> new TenRingItem(false, 1));
    public static final RegistryObject<Item> TEN_RING_RIGHT_3 = ITEMS.register("ten_ring_right_03",
            () -> new TenRingItem(false, 2));
    public static final RegistryObject<Item> TEN_RING_RIGHT_4 = ITEMS.register("ten_ring_right_04",
            () -> new TenRingItem(false, 3));
    public static final RegistryObject<Item> TEN_RING_RIGHT_5 = ITEMS.register("ten_ring_right_05",
            () -> new TenRingItem(false, 4));
    public static final RegistryObject<EntityType<TenRingsConstruct>> TEN_RINGS_CONSTRUCT = ENTITIES.register(
            "ten_rings_construct", () -> EntityType.Builder.<TenRingsConstruct>m_20704_(TenRingsConstruct::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F).m_20702_(80).m_20717_(1).m_20719_().m_20712_(ID + ":ten_rings_construct"));
    /**
     * Both inhibitor items use InhibitorItem. "basic_neural_inhibitor" passes true, while
     * "inhibitor_chip" uses the no-argument constructor.
     */
    public static final RegistryObject<Item> BASIC_NEURAL_INHIBITOR = ITEMS.register("basic_neural_inhibitor",
            () -> new InhibitorItem(true));
    public static final RegistryObject<Item> INHIBITOR_CHIP = ITEMS.register("inhibitor_chip",
            InhibitorItem::new);
    public static final RegistryObject<Item> QUANTUM_DEVICE = ITEMS.register("quantum_device",
            QuantumDeviceItem::new);
    public static final RegistryObject<Item> SKEETS = ITEMS.register("skeets",
            SkeetsItem::new);
    /**
     * The chronal crafting items have no use override and no m_41487_ argument, unlike the
     * catalysts, which pass 1. Only their Rarity differs: UNCOMMON for the cell, RARE for both
     * fragments, EPIC for the matrix.
     */
    public static final RegistryObject<Item> CHRONAL_CELL = ITEMS.register("chronal_cell",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> PAST_FRAGMENT = ITEMS.register("past_fragment",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> FUTURE_FRAGMENT = ITEMS.register("future_fragment",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> CHRONAL_MATRIX = ITEMS.register("chronal_matrix",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * "skeets" is also an item name in ITEMS. Registry names only need to be unique within one
     * DeferredRegister, which is also why "yaka_arrow" and "mirror_gun" each appear in two
     * registers here.
     */
    public static final RegistryObject<PowerProvider> BOOSTER_PROVIDER = STAFF_PROVIDERS.register("skeets",
            BoosterProvider::new);
    public static final RegistryObject<EntityType<TimeSphere>> TIME_SPHERE = ENTITIES.register("time_sphere",
            () -> EntityType.Builder.<TimeSphere>m_20704_(TimeSphere::new, MobCategory.MISC)
                    .m_20699_(2.4F, 2.8F).m_20702_(80).m_20717_(20).m_20719_()
                    .m_20712_(ID + ":time_sphere"));
    public static final RegistryObject<EntityType<BoosterEffect>> BOOSTER_EFFECT = ENTITIES.register("booster_effect",
            () -> EntityType.Builder.<BoosterEffect>m_20704_(BoosterEffect::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(80).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":booster_effect"));
    /**
     * Structure types are registered against the vanilla registry key Registries.f_256938_. Each
     * entry's supplier returns a StructureType lambda, and that lambda returns the codec
     * BoosterSiteStructure builds for the same name string used as the registry name.
     */
    public static final DeferredRegister<StructureType<?>> BOOSTER_STRUCTURES = DeferredRegister.create(
            Registries.f_256938_, ID);
    /**
     * The name is written twice, once for register and once for codec. Changing only one makes the
     * codec and the registry entry differ.
     */
    public static final RegistryObject<StructureType<BoosterSiteStructure>> BOOSTER_WRECK = BOOSTER_STRUCTURES.register(
            "time_sphere_wreck", () -> () -> BoosterSiteStructure.codec("time_sphere_wreck"));
    public static final RegistryObject<StructureType<BoosterSiteStructure>> BOOSTER_PAST_SITE = BOOSTER_STRUCTURES.register(
            "past_observatory", () -> () -> BoosterSiteStructure.codec("past_observatory"));
    public static final RegistryObject<StructureType<BoosterSiteStructure>> BOOSTER_FUTURE_SITE = BOOSTER_STRUCTURES.register(
            "future_observatory", () -> () -> BoosterSiteStructure.codec("future_observatory"));
    public static final RegistryObject<Item> YAKA_ARROW = ITEMS.register("yaka_arrow",
            YakaArrowItem::new);
    public static final RegistryObject<EntityType<YakaArrowEntity>> YAKA_ENTITY = ENTITIES.register(
            "yaka_arrow", () -> EntityType.Builder.<YakaArrowEntity>m_20704_(YakaArrowEntity::new, MobCategory.MISC)
                    .m_20699_(0.15F, 0.15F).m_20702_(96).m_20717_(1).m_20719_()
                    .m_20712_(ID + ":yaka_arrow"));
    public static final RegistryObject<Item> COSMIC_STAFF = ITEMS.register("cosmic_staff",
            CosmicStaffItem::new);
    public static final RegistryObject<EntityType<CosmicStaffRelic>> COSMIC_RELIC = ENTITIES.register(
            "cosmic_staff_relic", () -> EntityType.Builder.<CosmicStaffRelic>m_20704_(CosmicStaffRelic::new, MobCategory.MISC)
                    .m_20699_(1.6F, 0.5F).m_20702_(64).m_20717_(20).m_20719_()
                    .m_20712_(ID + ":cosmic_staff_relic"));
    public static final RegistryObject<EntityType<PowerplexEffect>> POWERPLEX_EFFECT = ENTITIES.register("powerplex_effect",
            () -> EntityType.Builder.<PowerplexEffect>m_20704_(PowerplexEffect::new, MobCategory.MISC).m_20699_(0.1F, 0.1F)
                    .m_20702_(64).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":powerplex_effect"));
    /**
     * This builder and the compress effect below omit the m_20719_ call. Most other MISC entity
     * types in this class include it.
     */
    public static final RegistryObject<EntityType<ThrownMarble>> THROWN_MARBLE = ENTITIES.register("thrown_marble",
            () -> EntityType.Builder.<ThrownMarble>m_20704_(ThrownMarble::new, MobCategory.MISC)
                    .m_20699_(0.15F, 0.15F).m_20702_(64).m_20717_(1)
                    .m_20712_(ID + ":thrown_marble"));
    public static final RegistryObject<EntityType<CompressEffect>> COMPRESS_EFFECT = ENTITIES.register(
            "compress_effect", () -> EntityType.Builder.<CompressEffect>m_20704_(CompressEffect::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(64).m_20717_(2)
                    .m_20712_(ID + ":compress_effect"));
    public static final RegistryObject<Item> COMPRESS_MARBLE = ITEMS.register("compress_marble",
            CompressMarble::new);
    /**
     * Delegates every check to CompressService.awaken. False keeps the stack and returns m_19100_;
     * true lets the m_41774_ step run. TEKTITE_SERUM, LEGACY_SPARK, the statue, double and mimic
     * catalysts, and the later service-backed items follow the same shape, each with its own
     * service.
     */
    public static final RegistryObject<Item> COMPRESS_CATALYST = ITEMS.register("compress_catalyst",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!CompressService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    public static final RegistryObject<Item> TEKTITE_SERUM = ITEMS.register("tektite_serum",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ResurrectionService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * Grants nothing. On the server it only sends a text through m_5661_ with true, and on both
     * sides it returns m_19100_ with the stack unchanged. isLegacyItem matches this item, so the
     * creative tab leaves it out.
     */
    public static final RegistryObject<Item> BIOTHERMAL_DISC = ITEMS.register("biothermal_disc",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("Powerplex now awakens through Rift splinters at an Awakening Focus."), true);
                    }
                    return InteractionResultHolder.m_19100_(stack);
                }
            });
    public static final RegistryObject<EntityType<CosmicStaffEffect>> COSMIC_EFFECT = ENTITIES.register(
            "cosmic_staff_effect", () -> EntityType.Builder.<CosmicStaffEffect>m_20704_(CosmicStaffEffect::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(64).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":cosmic_staff_effect"));
    public static final RegistryObject<Item> LEGION_RING = ITEMS.register("legion_ring",
            LegionRingItem::new);
    public static final RegistryObject<EntityType<OneForAllEffectEntity>> ONE_FOR_ALL_EFFECT = ENTITIES.register(
            "one_for_all_effect", () -> EntityType.Builder.<OneForAllEffectEntity>m_20704_(OneForAllEffectEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(64).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":one_for_all_effect"));
    public static final RegistryObject<Item> LEGACY_SPARK = ITEMS.register("legacy_spark",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!OneForAllService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * CREATURE-category type with the same builder values as TWICE_DOUBLE and LOKI_DOUBLE. It gets
     * its attribute entry from the EntityAttributeCreationEvent listener in the constructor.
     */
    public static final RegistryObject<EntityType<LoopEcho>> LOOP_ECHO = ENTITIES.register("loop_echo",
            () -> EntityType.Builder.<LoopEcho>m_20704_(LoopEcho::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(64).m_20717_(2)
                    .m_20712_(ID + ":loop_echo"));
    public static final RegistryObject<Item> MIRROR_GUN = ITEMS.register("mirror_gun", MirrorGunItem::new);
    public static final RegistryObject<PowerProvider> MIRROR_PROVIDER = STAFF_PROVIDERS.register("mirror_gun",
            MirrorProvider::new);
    public static final RegistryObject<EntityType<MirrorSurface>> MIRROR_SURFACE = ENTITIES.register("mirror_surface",
            () -> EntityType.Builder.<MirrorSurface>m_20704_(MirrorSurface::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F).m_20702_(64).m_20717_(2).m_20719_()
                    .m_20712_(ID + ":mirror_surface"));
    public static final RegistryObject<EntityType<AerokenesisCurrent>> AEROKENESIS_CURRENT = ENTITIES.register("aerokenesis_current",
            () -> EntityType.Builder.<AerokenesisCurrent>m_20704_(AerokenesisCurrent::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20702_(64).m_20717_(1).m_20719_()
                    .m_20712_(ID + ":aerokenesis_current"));
    public static final RegistryObject<EntityType<TwiceDouble>> TWICE_DOUBLE = ENTITIES.register("twice_double",
            () -> EntityType.Builder.<TwiceDouble>m_20704_(TwiceDouble::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F).m_20702_(64).m_20717_(2)
                    .m_20712_(ID + ":twice_double"));
    public static final RegistryObject<Item> STATUE_CATALYST = ITEMS.register("statue_catalyst",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!StatueService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        // Reads the abilities through sp rather than player; both name the same
                        // object here, so the consumption rule matches the other catalysts.
                        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    public static final RegistryObject<Item> DOUBLE_CATALYST = ITEMS.register("double_catalyst",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!TwiceService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    public static final RegistryObject<Item> MIMIC_CATALYST = ITEMS.register("mimic_catalyst",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ShapeshiftService.awaken(sp)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * Same three-gate superpower grant as the chronal catalyst, for DeadmanService.POWER. It only
     * differs in the message sent after a successful grant.
     */
    public static final RegistryObject<Item> SOUL_TALISMAN = ITEMS.register("soul_talisman",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ServerPowerRules.natural(sp, DeadmanService.POWER)
                                || SuperpowerUtil.hasSuperpower(player, DeadmanService.POWER)
                                || PowerManager.getInstance(level).getPower(DeadmanService.POWER) == null) {
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                        labels.add(DeadmanService.POWER);
                        SuperpowerUtil.setSuperpowerIds(player, labels);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                        player.m_213846_(Component.m_237113_(
                                "Deadman awakened. Bind Possess, Release Host, Host Inventory and Host Instinct in Palladium. Double-jump to fly as a spirit."));
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * Same three-gate grant for AnimalChannelService.POWER. The PowerManager null check refuses
     * the grant if the power definition is not loaded for this level.
     */
    public static final RegistryObject<Item> ANIMAL_TOTEM = ITEMS.register("animal_totem",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ServerPowerRules.natural(sp, AnimalChannelService.POWER)
                                || SuperpowerUtil.hasSuperpower(player, AnimalChannelService.POWER)
                                || PowerManager.getInstance(level).getPower(AnimalChannelService.POWER) == null) {
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                        labels.add(AnimalChannelService.POWER);
                        SuperpowerUtil.setSuperpowerIds(player, labels);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                        player.m_213846_(Component.m_237113_(
                                "Animal Channeling awakened. Bind Spirit Scan, Spirit Library, Native Instinct and Release in Palladium. /animalchannel opens your library."));
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * Same three-gate grant for BeastBoyService.POWER. A player who already has the power gets
     * m_19100_ back silently.
     */
    public static final RegistryObject<Item> CHANGELING_SERUM = ITEMS.register("changeling_serum",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ServerPowerRules.natural(sp, BeastBoyService.POWER)
                                || SuperpowerUtil.hasSuperpower(player, BeastBoyService.POWER)
                                || PowerManager.getInstance(level).getPower(BeastBoyService.POWER) == null) {
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                        labels.add(BeastBoyService.POWER);
                        SuperpowerUtil.setSuperpowerIds(player, labels);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                        player.m_213846_(Component.m_237113_(
                                "Beast Boy awakened. Bind Scan, Genome Database, Native Instinct and Return to Human in Palladium. /beastboy opens your database."));
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });
    /**
     * Same three-gate grant for MatterEaterService.POWER, with one extra step after consumption.
     */
    public static final RegistryObject<Item> BISMOLLIAN_CATALYST = ITEMS.register("bismollian_catalyst",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
                @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer sp) {
                        if (!ServerPowerRules.natural(sp, MatterEaterService.POWER)
                                || SuperpowerUtil.hasSuperpower(player, MatterEaterService.POWER)
                                || PowerManager.getInstance(level).getPower(MatterEaterService.POWER) == null) {
                            return InteractionResultHolder.m_19100_(stack);
                        }
                        java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                        labels.add(MatterEaterService.POWER);
                        SuperpowerUtil.setSuperpowerIds(player, labels);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                        // Runs only on the success path, after the id list is written. It calls
                        // m_38707_(4, 0.5F) on the object returned by sp.m_36324_().
                        sp.m_36324_().m_38707_(4, 0.5F);
                        sp.m_213846_(Component.m_237113_(
                                "Bismollian digestion awakened! Open Palladium to bind Eat Anything, Eating Tunnel and Bite. /mattereater"));
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });

    /**
     * Returns true only for BIOTHERMAL_DISC, and the creative tab filter uses it to hide that
     * item. It calls get(), so it is valid only after item registration has run.
     */
    public static boolean isLegacyItem(Item item) {
        return item == BIOTHERMAL_DISC.get();
    }

    public static final RegistryObject<Item> FATE_HELMET = ITEMS.register("doctor_fate_helmet", FateHelmet::new);
    /**
     * Spell hand items keyed by their registry name, with a LinkedHashMap preserving the array's
     * order. The static block fills it during class initialization, which comes before the
     * constructor attaches ITEMS, so all nine entries are queued in time.
     */
    public static final Map<String, RegistryObject<Item>> FATE_HANDS = new LinkedHashMap<>();
    static {
        // Each string is both the map key and the registry name. Adding a name here registers one
        // more item and, through isVisualOnlyItem, hides it from the creative tab.
        for (String hand : new String[]{"blackspells", "bloodspells", "arcanespells", "allspells",
                "airspells", "eldritchspells", "explosionspells", "frostspells", "holyspells"}) {
            FATE_HANDS.put(hand, ITEMS.register(hand,
                    () -> new Item(new Item.Properties().m_41487_(1))));
        }
    }

    public static final RegistryObject<EntityType<EtriganEffectEntity>> ETRIGAN_EFFECT =
            ENTITIES.register("etrigan_effect", () -> EntityType.Builder.<EtriganEffectEntity>m_20704_(EtriganEffectEntity::new,
                            MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(64)
                    .m_20717_(2).m_20719_().m_20712_(ID + ":etrigan_effect"));

    public static final RegistryObject<EntityType<FateEffectEntity>> FATE_EFFECT =
            ENTITIES.register("fate_effect", () -> EntityType.Builder.<FateEffectEntity>m_20704_(FateEffectEntity::new,
                            MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(96)
                    .m_20717_(2).m_20719_().m_20712_(ID + ":fate_effect"));

    public static final RegistryObject<Item> NOVA_HELMET = ITEMS.register("nova_helmet", NovaHelmet::new);

    public static final RegistryObject<EntityType<NovaEffectEntity>> NOVA_EFFECT =
            ENTITIES.register("nova_effect", () -> EntityType.Builder.<NovaEffectEntity>m_20704_(NovaEffectEntity::new,
                            MobCategory.MISC).m_20699_(0.1F, 0.1F).m_20702_(160)
                    .m_20717_(2).m_20719_().m_20712_(ID + ":nova_effect"));

    /**
     * Grants POWER with the same three gates as the other superpower catalysts, but checks them
     * one at a time. A player who is already attuned gets a hint through m_5661_, while the other
     * two failures stay silent.
     */
    public static final RegistryObject<Item> CATALYST = ITEMS.register("rift_catalyst", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)) {
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                if (!ServerPowerRules.natural(serverPlayer, POWER)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (SuperpowerUtil.hasSuperpower(player, POWER)) {
                    player.m_5661_(Component.m_237113_("You are already attuned to the rifts. Open Palladium's power menu to train."), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (PowerManager.getInstance(level).getPower(POWER) == null) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Same copy-append-write of the id list as the other catalysts. The earlier
                // hasSuperpower check ensures POWER is not already present.
                java.util.List<ResourceLocation> labels = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
                labels.add(POWER);
                SuperpowerUtil.setSuperpowerIds(player, labels);
                // Besides the id list, this writes "initialize_meter" = true into
                // RiftService.data. It is the only item in this class that touches RiftService.
                RiftService.data(serverPlayer).m_128379_("initialize_meter", true);
                // The braces only group the single m_41774_ call. The message below is sent
                // whether or not the stack changed.
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                player.m_213846_(Component.m_237113_("Sideways awakened. Use the Palladium power menu for your skill tree; G opens Rift Control. /sideways help lists commands."));
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    });
    /**
     * Delegates to IronFistService.awaken, consuming the item only on a true result.
     * PSIONIC_CATALYST below does the same with ManchesterService.
     */
    public static final RegistryObject<Item> DRAGON_HEART = ITEMS.register("dragon_heart", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                if (!IronFistService.awaken(serverPlayer)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    });
    public static final RegistryObject<Item> PSIONIC_CATALYST = ITEMS.register("psionic_catalyst", () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (player instanceof ServerPlayer serverPlayer) {
                if (!ManchesterService.awaken(serverPlayer)) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    });

    /**
     * The only MONSTER-category type in this class. Its attributes come from
     * TrigonEntity.attributes() in the constructor's listener rather than an inline chain.
     */
    public static final RegistryObject<EntityType<TrigonEntity>> TRIGON = ENTITIES.register("trigon",
            () -> EntityType.Builder.<TrigonEntity>m_20704_(TrigonEntity::new, MobCategory.MONSTER)
                    .m_20699_(2.8F, 5.2F).m_20719_().m_20702_(96).m_20717_(2)
                    .m_20712_(ID + ":trigon"));

    public static final RegistryObject<EntityType<RavenSoulEntity>> RAVEN_SOUL = ENTITIES.register("raven_soul",
            () -> EntityType.Builder.<RavenSoulEntity>m_20704_(RavenSoulEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F).m_20702_(80).m_20717_(1)
                    .m_20712_(ID + ":raven_soul"));

    public static final RegistryObject<Item> AZARATH_GEM = ITEMS.register("azarath_gem",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (!RavenService.awaken(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });

    /**
     * This item has no m_41774_ call, so the stack never changes. For a ServerPlayer,
     * RavenRealm.travel runs on every use, and a result of 0 returns m_19100_. Any other result,
     * and every client call, returns m_19092_.
     */
    public static final RegistryObject<Item> TRIGON_SIGIL = ITEMS.register("trigon_sigil",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    if (player instanceof ServerPlayer serverPlayer && RavenRealm.travel(serverPlayer) == 0) {
                        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
                    }
                    return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
                }
            });

    /**
     * CREATURE-category type whose attributes are set inline in the constructor's listener. Its
     * two builder floats are 1.8 then 0.6, the reverse of the pair used by the doubles.
     */
    public static final RegistryObject<EntityType<NegativeBodyEntity>> NEGATIVE_BODY =
            ENTITIES.register("negative_body", () -> EntityType.Builder.<NegativeBodyEntity>m_20704_(NegativeBodyEntity::new,
                            MobCategory.CREATURE).m_20699_(1.8F, 0.6F).m_20702_(96).m_20717_(2)
                    .m_20712_(ID + ":negative_body"));

    public static final RegistryObject<Item> RADIATION_BANDAGES = ITEMS.register("radiation_bandages",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (!NegativeManService.awaken(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });

    public static final RegistryObject<EntityType<ClayMassEntity>> CLAY_MASS =
            ENTITIES.register("clay_mass", () -> EntityType.Builder.<ClayMassEntity>m_20704_(ClayMassEntity::new,
                            MobCategory.MISC).m_20699_(0.5F, 0.25F).m_20702_(64).m_20717_(1)
                    .m_20712_(ID + ":clay_mass"));

    public static final RegistryObject<Item> RENU_COMPOUND = ITEMS.register("renu_compound",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (!ClayfaceService.awaken(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });

    public static final RegistryObject<Item> LOKI_HELMET = ITEMS.register("loki_helmet", LokiHelmet::new);

    public static final RegistryObject<EntityType<LokiDouble>> LOKI_DOUBLE =
            ENTITIES.register("loki_double", () -> EntityType.Builder.<LokiDouble>m_20704_(LokiDouble::new,
                            MobCategory.CREATURE).m_20699_(0.6F, 1.8F).m_20702_(64).m_20717_(2)
                    .m_20712_(ID + ":loki_double"));

    public static final RegistryObject<Item> MOTHERBOX_FRAGMENT = ITEMS.register("motherbox_fragment",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
                    ItemStack stack = player.m_21120_(hand);
                    if (player instanceof ServerPlayer serverPlayer) {
                        if (!CyborgService.awaken(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    }
                    return InteractionResultHolder.m_19092_(stack, level.f_46443_);
                }
            });

    public static final RegistryObject<Item> CELLULAR_FORTIFICATION_SERUM = ITEMS.register(
            "cellular_fortification_serum", LukeCageSerum::new);

    /**
     * Creative tabs go through their own DeferredRegister, keyed by Registries.f_279569_, and are
     * attached in the constructor like the others.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, ID);

    /**
     * The tab's title uses the translation key "itemGroup." + ID + ".superpowers", and its icon
     * supplier reads CATALYST. Both suppliers run after registration, so their get() calls
     * resolve.
     */
    public static final RegistryObject<CreativeModeTab> CREATIVE_TAB = CREATIVE_TABS.register("superpowers", () ->
            CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup." + ID + ".superpowers"))
                    .m_257737_(() -> new ItemStack(CATALYST.get()))
                    .m_257501_((parameters, output) -> ITEMS.getEntries().stream()
                            .filter(item -> !isVisualOnlyItem(item.get()) && !isLegacyItem(item.get()))
                            .sorted(Comparator.comparing(item -> item.getId().m_135815_()))
                            .forEach(item -> output.m_246326_(item.get())))
                    .m_257652_());

    /**
     * True for StarroContent.FACE and for any of the nine FATE_HANDS items. The anyMatch scan
     * walks the whole map for each item the tab checks, which is nine comparisons at most.
     */
    public static boolean isVisualOnlyItem(Item item) {
        return item == StarroContent.FACE.get()
                || FATE_HANDS.values().stream().anyMatch(hand -> hand.get() == item);
    }

    /**
     * Forge runs this once when it constructs the mod. ServerPowerRules and ServerConfig are set
     * up first. Then each content class receives the mod bus or an init call, this class attaches
     * its registers, client-only setup runs, an attribute listener is added, the structure
     * register is attached, and the network classes are initialized last.
     */
    public SidewaysMod() {
        ServerPowerRules.init();
        ServerConfig.init();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        QuantumContent.register(modBus);
        PeacemakerContent.register(modBus);
        GlideContent.init(modBus);
        IcemanContent.init();
        BullseyeContent.init();
        PathogenContent.init();
        StarroContent.init();
        DoomContent.init(modBus);
        DoomEquipment.init();
        ZatannaContent.init(modBus);
        TSphereContent.init(modBus);
        UltronContent.init(modBus);
        RetiredPowerMigration.init();
        AwakeningContent.register(modBus);
        HeroDialContent.init(modBus);
        MirrorRealmContent.register(modBus);
        RoguesGear.init();
        BlackBoltPower.ABILITIES.register(modBus);
        BlackBoltFX.SOUNDS.register(modBus);
        AerokenesisCondition.REGISTRY.register(modBus);
        // Each DeferredRegister in this class must be attached here, before Forge fires
        // registration. Otherwise its RegistryObjects stay empty and their get() calls fail.
        STAFF_PROVIDERS.register(modBus);
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        CREATIVE_TABS.register(modBus);
        // The double lambda keeps ClientBootstrap from being loaded unless the physical side is
        // Dist.CLIENT, so a dedicated server never calls install.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientBootstrap.install(modBus));
        // Forge requires an attribute supplier for each custom living entity type, and this
        // listener supplies them for five types. NEGATIVE_BODY gets f_22276_ 20 and f_22279_ 0,
        // LOKI_DOUBLE gets f_22276_ 1 and f_22279_ 0, TWICE_DOUBLE gets four overrides, and
        // LOOP_ECHO uses the Mob.m_21552_ builder unchanged.
        modBus.addListener((EntityAttributeCreationEvent event) -> {
            // Calls TRIGON.get() inside the event, after entity registration, so the
            // RegistryObject resolves.
            event.put(TRIGON.get(), TrigonEntity.attributes().m_22265_());
            event.put(NEGATIVE_BODY.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 20.0D)
                    .m_22268_(Attributes.f_22279_, 0.0D).m_22265_());
            event.put(LOKI_DOUBLE.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 1.0D)
                    .m_22268_(Attributes.f_22279_, 0.0D).m_22265_());
            event.put(LOOP_ECHO.get(), Mob.m_21552_().m_22265_());
            event.put(TWICE_DOUBLE.get(), Mob.m_21552_().m_22268_(Attributes.f_22276_, 6.0D)
                    .m_22268_(Attributes.f_22279_, 0.3D).m_22268_(Attributes.f_22277_, 24.0D)
                    .m_22268_(Attributes.f_22281_, 4.0D).m_22265_());
        });
        // Attached after the listener but still during construction. Forge fires registration only
        // after mod construction, so this ordering is early enough.
        BOOSTER_STRUCTURES.register(modBus);
        // Each network class gets a no-argument static init, run after every register and listener
        // above. BlackBoltFX.init() sits among them, although its SOUNDS register was attached
        // earlier.
        ZatannaNetwork.init();
        PlasticNetwork.init();
        StarfireNetwork.init();
        VisionNetwork.init();
        GlideNetwork.init();
        IcemanNetwork.init();
        PathogenNetwork.init();
        StarroNetwork.init();
        RogueNetwork.init();
        OmegaNetwork.init();
        DoomNetwork.init();
        ScarletNetwork.init();
        BullseyeNetwork.init();
        ShowtimeNetwork.init();
        UltronNetwork.init();
        AwakeningNetwork.init();
        MutationNetwork.init();
        RavenNetwork.init();
        NegativeNetwork.init();
        ClayfaceNetwork.init();
        LokiNetwork.init();
        CyborgNetwork.init();
        ManchesterNetwork.init();
        IronFistNetwork.init();
        RiftNetwork.init();
        BoosterNetwork.init();
        InhibitorNetwork.init();
        BlackBoltFX.init();
        HeroDialNetwork.init();
        LoopNetwork.init();
        MetamorphoNetwork.init();
        MirrorNetwork.init();
        TechJacketNetwork.init();
        AerokenesisNetwork.init();
    }
}
