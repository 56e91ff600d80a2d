/*
 * Registers the Hero Dial item, its Palladium power provider and a global loot modifier, and
 * defines all three types. Using the item as a ServerPlayer calls HeroDialService.open. The
 * provider supplies HeroDialService.POWER only while HeroDialService.transformed holds. The loot
 * modifier can add a dial to ancient city chest loot and records the find in HeroDialHistory. init
 * must receive an event bus so that LOOT, and with it CODEC, is registered.
 */
package net.milator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.milator.client.HeroDialItemRenderer;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public final class HeroDialContent {
    /**
     * ITEM and PROVIDER use SidewaysMod's registers, while LOOT is a separate "sbs" register that
     * only init attaches to a bus.
     */
    public static final RegistryObject<Item> ITEM = SidewaysMod.ITEMS.register("hero_dial", DialItem::new);
    public static final RegistryObject<PowerProvider> PROVIDER = SidewaysMod.STAFF_PROVIDERS.register("hero_dial", DialProvider::new);
    static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT = DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "sbs");
    static final RegistryObject<Codec<DialLoot>> CODEC = LOOT.register("hero_dial", DialLoot::makeCodec);

    public static void init(IEventBus bus) { LOOT.register(bus); }

    public static final class DialItem extends Item {
        public DialItem() { super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer p) HeroDialService.open(p, hand);
            // The held stack is returned unchanged. Opening happens only for a ServerPlayer, so
            // other callers get only this result.
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }
        @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.m_237113_("PUBLIC TELEPHONE").m_130940_(ChatFormatting.DARK_GRAY));
            lines.add(Component.m_237113_("Dial H-E-R-O. Become someone extraordinary.").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("O-R-E-H returns you. One hour; one identity at a time.").m_130940_(ChatFormatting.GRAY));
        }
        @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(new IClientItemExtensions() {
                HeroDialItemRenderer renderer;
                @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // The renderer is created on first request and reused by this extensions
                    // object afterwards.
                    if (renderer == null) renderer = new HeroDialItemRenderer();
                    return renderer;
                }
            });
        }
    }

    public static final class DialProvider extends PowerProvider {
        @Override public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
            // Entities that are not transformed get nothing, and a power id with no loaded
            // definition is skipped without error.
            if (!HeroDialService.transformed(entity)) return;
            var power = PowerManager.getInstance(entity.m_9236_()).getPower(HeroDialService.POWER);
            // The supplied condition repeats the transformed check on whichever entity it is
            // given.
            if (power != null) collector.addPower(power, () -> (e, p) -> HeroDialService.transformed(e));
        }
    }

    public static final class DialLoot extends LootModifier {
        static Codec<DialLoot> makeCodec() { return RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, DialLoot::new)); }
        public DialLoot(LootItemCondition[] conditions) { super(conditions); }
        // Ancient city chests may yield the dial, remembering where it was found.
        @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generated, LootContext context) {
            // The table is returned untouched if any of these holds: it is a different table,
            // DIAL_NATURAL is off, the power is not rollable, or ServerPowerRules.OP_ONLY is in
            // effect on this server.
            if (!context.getQueriedLootTableId().equals(new ResourceLocation("minecraft:chests/ancient_city")) || !ServerConfig.on(ServerConfig.DIAL_NATURAL) || !ServerConfig.rollable(HeroDialService.POWER) || ServerConfig.effective(context.m_78952_().m_7654_(), ServerPowerRules.OP_ONLY))
                return generated;
            var history = HeroDialHistory.get(context.m_78952_().m_7654_());
            // HeroDialHistory.discover decides, using a value drawn from the context's m_230907_
            // source, whether this chest yields a dial. Each new stack is tagged with
            // history.original under "dial".
            if (history.discover(context.m_230907_().m_188501_())) {
                var stack = new ItemStack(ITEM.get());
                stack.m_41784_().m_128362_("dial", history.original);
                var origin = context.m_78953_(LootContextParams.f_81460_);
                // foundAt combines the level's m_46472_ location with the origin's m_123344_
                // string. When the loot context has no origin, "unknown" is used instead.
                history.foundAt = context.m_78952_().m_46472_().m_135782_() + " / " + (origin == null ? "unknown" : BlockPos.m_274446_(origin).m_123344_());
                generated.add(stack);
            }
            return generated;
        }
        @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
    }
}
