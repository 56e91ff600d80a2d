/*
 * Equipped Ten Rings items become a ring count that drives stat bonuses, damage reduction and a
 * regenerating "resonance" energy bar, and the same count gates the techniques a player casts.
 * mask reads both Curios families, and count turns the result into a number. The tick handler
 * refreshes attribute modifiers and the bar every server tick. cast checks readiness, training,
 * ring count, cooldown and energy, then spawns a TenRingsConstruct whose UUID is saved in the
 * player's "sbs_ten_rings" tag. The other event handlers read that same tag to reduce damage,
 * cancel falls and clean up on death, logout and respawn.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber(modid = "sbs")
public final class TenRingsService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "ten_rings");
    /**
     * Name-based UUIDs give the same modifier id on every run, so modifier can find and replace
     * its earlier bonus instead of stacking a new one.
     */
    static final UUID STRENGTH = UUID.nameUUIDFromBytes("sbs.tenrings.strength".getBytes(StandardCharsets.UTF_8));
    static final UUID VITALITY = UUID.nameUUIDFromBytes("sbs.tenrings.vitality".getBytes(StandardCharsets.UTF_8));
    static final UUID TOUGHNESS = UUID.nameUUIDFromBytes("sbs.tenrings.toughness".getBytes(StandardCharsets.UTF_8));
    static final UUID ARMOR = UUID.nameUUIDFromBytes("sbs.tenrings.armor".getBytes(StandardCharsets.UTF_8));
    /**
     * Every entry becomes a /tenrings subcommand and is accepted by cast; anything else is
     * rejected there.
     */
    public static final List<String> ACTIONS = List.of("volley", "guard", "tether", "vault", "pulse", "strike", "vortex", "recall", "harmony");

    public static List<Item> items() {
        return List.of(SidewaysMod.TEN_RING_LEFT_1.get(), SidewaysMod.TEN_RING_LEFT_2.get(), SidewaysMod.TEN_RING_LEFT_3.get(),
            SidewaysMod.TEN_RING_LEFT_4.get(), SidewaysMod.TEN_RING_LEFT_5.get(), SidewaysMod.TEN_RING_RIGHT_1.get(),
            SidewaysMod.TEN_RING_RIGHT_2.get(), SidewaysMod.TEN_RING_RIGHT_3.get(), SidewaysMod.TEN_RING_RIGHT_4.get(),
            SidewaysMod.TEN_RING_RIGHT_5.get());
    }

    // Bit i is set for a left ring in its own slot i, bit i + 5 for a right ring.
    public static int mask(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).map(curios -> {
            int result = 0;
            // A ring only counts when it is in its own family's slot with an index equal to its
            // ordinal. A second copy of one ring in another slot adds no bit, so count ranges from
            // 0 to 10.
            for (String family : List.of("left", "right")) {
                ICurioStacksHandler handler = curios.getCurios().get("ten_rings_" + family);
                if (handler == null) {
                    continue;
                }
                IDynamicStackHandler stacks = handler.getStacks();
                // Only the first five slots are read, even if the handler has more, which keeps
                // right-ring bits at 5 to 9.
                for (int i = 0; i < Math.min(5, stacks.getSlots()); i++) {
                    if (stacks.getStackInSlot(i).m_41720_() instanceof TenRingItem ring
                            && ring.slot().equals("ten_rings_" + family)
                            && ring.ordinal == i) {
                        result |= 1 << (i + (ring.left ? 0 : 5));
                    }
                }
            }
            return result;
        }).orElse(0);
    }

    public static int count(LivingEntity entity) {
        return Integer.bitCount(mask(entity));
    }

    static IPowerHolder holder(Player player) {
        // A dampened player is treated as not holding the power at all, so trained, bar and ready
        // all fail for them too.
        if (Dampening.blocked(player, POWER)) {
            return null;
        }
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    static boolean trained(Player player, String ability) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().get(ability) != null && holder.getAbilities().get(ability).isUnlocked();
    }

    static EnergyBar bar(Player player) {
        IPowerHolder holder = holder(player);
        return holder == null ? null : holder.getEnergyBars().get("resonance");
    }

    /**
     * Creates the "sbs_ten_rings" compound on first use, so callers can write to the returned tag
     * and it persists on the player.
     */
    static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("sbs_ten_rings")) {
            root.m_128365_("sbs_ten_rings", new CompoundTag());
        }
        return root.m_128469_("sbs_ten_rings");
    }

    static long now(ServerPlayer player) {
        // All cooldown and safe_landing deadlines are written and compared against this one clock
        // value.
        return player.f_8924_.m_129783_().m_46467_();
    }

    static boolean ready(ServerPlayer player) {
        // Combines the ring count, the power holder and two entity state checks with exclusions
        // from the other services; cast, damage and the harmony toggle all require it.
        return count(player) > 0 && holder(player) != null && player.m_6084_() && !player.m_5833_()
            && !StatueService.active(player) && !CompressService.captured(player)
            && !DeadmanGhost.active(player) && !DeadmanService.controlled(player) && !DeadmanService.possessing(player);
    }

    /**
     * Resonance capacity is 160 by default, 220 with "focus" and 300 with "mastery"; mastery is
     * checked first.
     */
    static int capacity(Player player) {
        return trained(player, "mastery") ? 300 : trained(player, "focus") ? 220 : 160;
    }

    /**
     * Minimum number of distinct rings from count; for example "pulse" needs 10, so every ring
     * slot must hold its matching ring.
     */
    static int required(String action) {
        return switch (action) {
            case "guard" -> 4;
            case "tether" -> 6;
            case "pulse" -> 10;
            case "strike" -> 2;
            case "vault" -> 2;
            case "vortex" -> 10;
            default -> 1;
        };
    }

    static int cost(String action) {
        return switch (action) {
            case "guard" -> 10;
            case "tether" -> 14;
            case "vault" -> 10;
            case "pulse" -> 45;
            case "strike" -> 12;
            case "vortex" -> 65;
            default -> 8;
        };
    }

    /**
     * Base cooldown in ticks, passed through MutationService.cooldown before it is stored.
     */
    static int cooldown(String action) {
        return switch (action) {
            case "guard" -> 160;
            case "tether" -> 50;
            case "vault" -> 35;
            case "pulse" -> 240;
            case "strike" -> 40;
            case "vortex" -> 400;
            default -> 16;
        };
    }

    static TenRingsConstruct active(ServerPlayer player) {
        // The construct reference is only a stored UUID; the entity is looked up in the player's
        // level each time.
        CompoundTag root = data(player);
        if (!root.m_128403_("construct")) {
            return null;
        }
        Entity entity = player.m_284548_().m_8791_(root.m_128342_("construct"));
        // Returns null when the entity is gone, is some other entity, or is flagged by m_213877_,
        // so stale UUIDs never block casting.
        return entity instanceof TenRingsConstruct construct && !construct.m_213877_() ? construct : null;
    }

    public static int style(LivingEntity entity) {
        // Returns 1 for gold and 0 for blue; an entity that never had the tag reads as blue.
        return entity.getPersistentData().m_128441_("sbs_ten_rings")
            && entity.getPersistentData().m_128469_("sbs_ten_rings").m_128471_("gold") ? 1 : 0;
    }

    static void tell(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_("[Ten Rings] " + text), true);
    }

    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        // True only when the block ray from `from` to `to` hits nothing.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    static boolean target(ServerPlayer player, LivingEntity entity) {
        // Ownable entities that have an owner are excluded, as are statues and captured entities,
        // on top of TwiceService's checks.
        return TwiceService.validTarget(player, entity) && !(entity instanceof OwnableEntity owned && owned.m_21805_() != null)
            && !StatueService.active(entity) && !CompressService.captured(entity);
    }

    static Vec3 aim(ServerPlayer player) {
        Vec3 from = player.m_146892_();
        // Looks 40 blocks along the view vector; the returned point is where the ray first hits a
        // block, or the far end if nothing is hit.
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(40.0D));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_82450_();
    }

    static LivingEntity aimedTarget(ServerPlayer player, Vec3 stop) {
        Vec3 from = player.m_146892_();
        // Searches a box spanning eye to stop, grown by 1, then keeps candidates whose box, grown
        // by 0.5, the segment crosses and that are in line of sight. It returns the nearest one,
        // or null.
        return player.m_9236_().m_6443_(LivingEntity.class, new AABB(from, stop).m_82400_(1.0D),
            candidate -> target(player, candidate) && candidate.m_20191_().m_82400_(0.5D).m_82371_(from, stop).isPresent()
            && player.m_142582_(candidate)).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    static void hurt(ServerPlayer player, LivingEntity target, float amount) {
        // Damage is applied only to a valid target in line of sight. Players take half, capped at
        // 10: 12 becomes 6, and 30 becomes 10.
        if (target(player, target) && player.m_142582_(target)) {
            target.m_6469_(player.m_269291_().m_269075_(player),
                target instanceof Player ? Math.min(10.0F, amount * 0.5F) : amount);
        }
    }

    public static int cast(ServerPlayer player, String action) {
        if (!ACTIONS.contains(action)) {
            return 0;
        }
        // Harmony flips between blue and gold without spending resonance or setting a cooldown.
        if (action.equals("harmony")) {
            return ready(player) && trained(player, "harmony") ? setStyle(player, style(player) == 0) : 0;
        }
        TenRingsConstruct active = active(player);
        // Recall and turning off an active guard skip all readiness, energy and cooldown checks,
        // so rings can always be withdrawn.
        if (action.equals("recall")) {
            if (active == null) {
                return 0;
            }
            active.m_146870_();
            data(player).m_128473_("construct");
            return 1;
        }
        if (action.equals("guard") && active != null && active.kind() == 1) {
            active.m_146870_();
            return 1;
        }
        if (!ready(player) || !trained(player, action)) {
            tell(player, "Equip the rings and unlock this technique in Palladium.");
            return 0;
        }
        if (count(player) < required(action)) {
            tell(player, "This technique requires " + required(action) + " different rings.");
            return 0;
        }
        // Only a guard construct may be replaced by a new technique; any other construct must
        // finish or be recalled first.
        if (active != null && active.kind() != 1) {
            tell(player, "Recall the rings or let them return before the next technique.");
            return 0;
        }
        CompoundTag root = data(player);
        // A cooldown still running fails without a message; a missing key reads as 0, so the first
        // cast is never blocked.
        if (now(player) < root.m_128454_(action + "_cd")) {
            return 0;
        }
        EnergyBar bar = bar(player);
        if (bar == null || bar.get() < cost(action)) {
            tell(player, "Let your resonance recover.");
            return 0;
        }
        Vec3 target = aim(player);
        LivingEntity entity = action.equals("tether") || action.equals("vortex") ? aimedTarget(player, target) : null;
        // Tether needs either a creature or a block hit; vortex without a creature falls back to
        // the aimed point.
        if (action.equals("tether") && entity == null && clear(player, player.m_146892_(), target)) {
            tell(player, "Aim at a creature or a solid surface within 40 blocks.");
            return 0;
        }
        if (entity != null) {
            // Aiming at a creature moves the target point to its mid-height.
            target = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        }
        int kind = switch (action) {
            case "guard" -> 1;
            case "tether" -> 2;
            case "vault" -> 3;
            case "pulse" -> 4;
            case "strike" -> 5;
            case "vortex" -> 6;
            default -> 0;
        };
        // Lifetime in ticks per kind: guard 120, vault and strike 14, tether 28, pulse 34, vortex
        // 42, and 20 otherwise.
        int lifetime = kind == 1 ? 120 : kind == 3 ? 14 : kind == 5 ? 14 : kind == 2 ? 28 : kind == 4 ? 34
            : kind == 6 ? 42 : 20;
        // An existing guard is discarded before spawning, so a player never has two constructs.
        if (active != null) {
            active.m_146870_();
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        TenRingsConstruct skill = TenRingsConstruct.spawn(player, kind, target, lifetime, entity);
        // If spawning fails, no resonance is spent and no cooldown is set.
        if (skill == null) {
            return 0;
        }
        // Energy, the construct UUID and the cooldown are only written after a successful spawn.
        bar.add(-cost(action));
        root.m_128362_("construct", skill.m_20148_());
        root.m_128356_(action + "_cd", now(player) + MutationService.cooldown(player, cooldown(action)));
        if (kind == 3) {
            Vec3 look = player.m_20154_();
            double power = trained(player, "momentum") ? 2.25D : 1.65D;
            // Launches along the view direction with vertical speed at least 1.0; looking straight
            // up (y=1) gives 2.6 vertical.
            player.m_20334_(look.f_82479_ * power, Math.max(1.0D, look.f_82480_ * 1.6D + 1.0D), look.f_82481_ * power);
            player.f_19864_ = true;
            // Vault and tether both grant a 200-tick window in which the fall handler cancels one
            // landing.
            root.m_128356_("safe_landing", now(player) + 200L);
        }
        if (kind == 2) {
            root.m_128356_("safe_landing", now(player) + 200L);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 0.8F,
            kind == 4 ? 0.65F : 1.35F);
        return 1;
    }

    static void modifier(ServerPlayer player, Attribute attribute, UUID id, double amount) {
        // Updates one modifier in place: it keeps a matching one, replaces one with a different
        // amount, and leaves it removed when the amount is 0.
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        if (existing != null && existing.m_22218_() == amount) {
            return;
        }
        if (existing != null) {
            instance.m_22120_(id);
        }
        if (amount != 0.0D) {
            instance.m_22118_(new AttributeModifier(id, "Ten Rings", amount,
                AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * With 3 rings this gives STRENGTH 3.6, ARMOR 3, VITALITY 3 and TOUGHNESS 1.2, and passing 0
     * strips all four.
     */
    static void attributes(ServerPlayer player, int rings) {
        modifier(player, Attributes.f_22281_, STRENGTH, rings * 1.2D);
        modifier(player, Attributes.f_22284_, ARMOR, rings);
        modifier(player, Attributes.f_22276_, VITALITY, rings);
        modifier(player, Attributes.f_22285_, TOUGHNESS, rings * 0.4D);
        // Health is clamped after a smaller VITALITY bonus lowers the maximum below the current
        // health.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        int rings = count(player);
        // The "equipped" flag lets one more tick run after the last ring is removed, so the
        // bonuses are reset to 0 before the handler goes idle.
        if (rings == 0 && !data(player).m_128471_("equipped")) {
            return;
        }
        // Dead, spectating or dampened players get zero bonuses while still wearing rings.
        attributes(player, player.m_6084_() && !player.m_5833_() && !Dampening.blocked(player, POWER) ? rings : 0);
        data(player).m_128379_("equipped", rings > 0);
        EnergyBar bar = bar(player);
        if (bar == null) {
            return;
        }
        int max = capacity(player);
        // Capacity is reapplied every tick, so unlocking focus or mastery takes effect without
        // re-equipping.
        bar.setOverriddenMaxValue(max);
        bar.setMax(max);
        // The bar starts full only the first time; later it refills through regeneration.
        if (!data(player).m_128471_("initialized")) {
            bar.set(max);
            data(player).m_128379_("initialized", true);
        }
        // Regenerates on `numerator` of every 20 ticks; slower while a construct is out.
        int numerator = active(player) == null ? 10 : 4;
        // The expression is ((tick % 20) * numerator) % 20. With 10, the value is under 10 on even
        // ticks, so 10 of every 20 ticks regenerate. With 4, only ticks 0, 5, 10 and 15 of each 20
        // regenerate.
        if ((player.f_19797_ % 20 * numerator) % 20 < numerator) {
            bar.add(1);
        }
    }

    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        // Damage sources carrying the DamageTypeTags.f_268738_ tag are left unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        TenRingsConstruct active = active(player);
        // An active guard takes 3 resonance per hit and cuts damage to 10%. Without enough
        // resonance it falls back to the ring reduction below.
        if (active != null && active.kind() == 1 && ready(player) && bar(player) != null && bar(player).get() >= 3) {
            bar(player).add(-3);
            event.setAmount(event.getAmount() * 0.1F);
            return;
        }
        if (ready(player)) {
            // Each ring removes 2%, so 10 rings scale damage by 0.8.
            event.setAmount(event.getAmount() * (1.0F - 0.02F * count(player)));
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Needs at least 2 rings and an unexpired safe_landing deadline; the key is removed so
        // only one fall is cancelled.
        if (event.getEntity() instanceof ServerPlayer player && count(player) >= 2
                && data(player).m_128454_("safe_landing") >= now(player)) {
            event.setCanceled(true);
            data(player).m_128473_("safe_landing");
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attributes(player, 0);
            TenRingsConstruct active = active(player);
            if (active != null) {
                active.m_146870_();
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The vitality bonus is kept in the saved attributes so health above the base maximum
            // is stored intact; the next tick recalculates it.
            modifier(player, Attributes.f_22281_, STRENGTH, 0.0D);
            modifier(player, Attributes.f_22284_, ARMOR, 0.0D);
            modifier(player, Attributes.f_22285_, TOUGHNESS, 0.0D);
            TenRingsConstruct active = active(player);
            if (active != null) {
                active.m_146870_();
            }
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The new player gets the original's ten-rings data except construct and safe_landing.
        // Setting "equipped" makes the first tick recalculate attribute bonuses even with no rings
        // worn.
        CompoundTag root = data(event.getOriginal()).m_6426_();
        root.m_128473_("construct");
        root.m_128473_("safe_landing");
        root.m_128379_("equipped", true);
        event.getEntity().getPersistentData().m_128365_("sbs_ten_rings", root);
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Each of the ten ring items gets its own single-roll pool with a 1% chance, so every ring
        // rolls independently in these three chest tables.
        if (!Set.of("minecraft:chests/buried_treasure", "minecraft:chests/end_city_treasure",
                "minecraft:chests/abandoned_mineshaft").contains(event.getName().toString())) {
            return;
        }
        for (Item item : items()) {
            String key = ForgeRegistries.ITEMS.getKey(item).m_135815_();
            event.getTable().addPool(LootPool.m_79043_().name("sbs_" + key)
                .m_165133_(ConstantValue.m_165692_(1.0F)).m_79080_(LootItemRandomChanceCondition.m_81927_(0.01F))
                .m_79076_(LootItem.m_79579_(item)).m_79082_());
        }
    }

    static int setStyle(ServerPlayer player, boolean gold) {
        // The choice is saved on the player for style and written to every TenRingItem in all
        // slots of both families, not just the first five.
        data(player).m_128379_("gold", gold);
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> {
            for (String family : List.of("left", "right")) {
                ICurioStacksHandler handler = curios.getCurios().get("ten_rings_" + family);
                if (handler == null) {
                    continue;
                }
                for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                    ItemStack stack = handler.getStacks().getStackInSlot(i);
                    if (stack.m_41720_() instanceof TenRingItem) {
                        stack.m_41784_().m_128379_("sbs_rings_gold", gold);
                    }
                }
            }
        });
        tell(player, gold ? "Golden harmony energy selected." : "Blue conquest energy selected.");
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /tenrings with one subcommand per ACTIONS entry plus "style blue" and "style
        // gold". Each runs for the command source's player and returns that method's result.
        var root = Commands.m_82127_("tenrings");
        for (String action : ACTIONS) {
            root.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
        }
        root.then(Commands.m_82127_("style")
            .then(Commands.m_82127_("blue").executes(context -> setStyle(context.getSource().m_81375_(), false)))
            .then(Commands.m_82127_("gold").executes(context -> setStyle(context.getSource().m_81375_(), true))));
        event.getDispatcher().register(root);
    }
}
