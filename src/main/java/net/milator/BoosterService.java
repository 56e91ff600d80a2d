/*
 * Runs a chronal power for players who wear the "skeets" Curios item and hold the sbs:booster_gold
 * Palladium power. On each server player tick it checks readiness, sets or clears up to four
 * attribute modifiers, refills the "chronal" energy bar, records position snapshots in the shared
 * HISTORY map and schedules chat quips. The /booster command sends each subcommand to cast. cast
 * checks readiness, training and per-ability cooldowns kept in the player's "sbs_booster" tag,
 * then spends energy. Hurt, fall, logout, death, dimension-change and clone handlers read, clear
 * or carry over that tag and the history.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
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
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "sbs")
public final class BoosterService {
    /**
     * Key used both to find the player's power holder and to ask Dampening whether the power is
     * currently blocked.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "booster_gold");
    /**
     * Fixed UUIDs let attribute() find and replace its own modifier on later ticks, so repeated
     * ticks never stack duplicates.
     */
    static final UUID FLIGHT = id("flight");
    static final UUID HOVER = id("hover");
    static final UUID ARMOR = id("armor");
    static final UUID STRENGTH = id("strength");
    /**
     * In-memory only, keyed by player UUID: at most 14 snapshots taken every 10 ticks, cleared on
     * logout, death, dimension change, loss of readiness and after each rewind.
     */
    static final Map<UUID, Deque<Moment>> HISTORY = new HashMap<>();
    /**
     * One line is picked at random whenever the comment timer in tick() expires, unless the player
     * has toggled quiet mode.
     */
    static final String[] LINES = {
            "Good news: history remembers you. The spelling is unfortunate.",
            "Your approval rating is up. I excluded everyone who saw that landing.",
            "Temporal integrity stable. Your hair remains a statistical anomaly.",
            "I have calculated the odds. Shall I use the encouraging numbers?",
            "Please avoid your ancestors. The paperwork is spectacular.",
            "Another flawless rescue. I have already edited out the middle part.",
            "No, sir. A sponsorship deal is not a fixed point in time.",
            "The future is unwritten. Your expense report, however, is overdue."
    };

    /**
     * Name-based UUIDs, so the same name gives the same UUID on every server start and saved
     * modifiers still match.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("sbs.booster." + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any missing piece yields false: no Curios inventory, no "skeets" slot group, a group with
     * zero slots, or a first slot that does not hold the SKEETS item.
     */
    public static boolean equipped(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).map(handler -> {
            ICurioStacksHandler skeets = handler.getCurios().get("skeets");
            return skeets != null && skeets.getStacks().getSlots() > 0
                    && skeets.getStacks().getStackInSlot(0).m_150930_(SidewaysMod.SKEETS.get());
        }).orElse(false);
    }

    /**
     * Creates the nested compound on first access, so callers can write into the returned tag and
     * it persists with the player's Forge data.
     */
    public static CompoundTag data(Player player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_("sbs_booster")) {
            tag.m_128365_("sbs_booster", new CompoundTag());
        }
        return tag.m_128469_("sbs_booster");
    }

    /**
     * Returns null when Dampening blocks the power, the player has no power handler, or no holder
     * exists under POWER; every caller must handle null.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) {
            return null;
        }
        return PowerManager.getPowerHandler(player)
                .map(handler -> (IPowerHolder) handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * True only if the ability exists in the holder and is unlocked; a dampened power counts as
     * untrained.
     */
    static boolean trained(Player player, String ability) {
        IPowerHolder power = holder(player);
        return power != null && power.getAbilities().get(ability) != null
                && ((AbilityInstance) power.getAbilities().get(ability)).isUnlocked();
    }

    static EnergyBar bar(Player player) {
        IPowerHolder power = holder(player);
        return power == null ? null : (EnergyBar) power.getEnergyBars().get("chronal");
    }

    /**
     * With the regeneration in tick() (+2 every 10 ticks), empty to full takes 500 ticks at 100
     * and 800 ticks at 160.
     */
    static int capacity(Player player) {
        return trained(player, "capacity") ? 160 : 100;
    }

    /**
     * Cooldown and shield keys in the tag store absolute values of this clock, so expiry is a
     * plain comparison with it.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Every condition must hold; any one of the other services' states (statue, captured, ghost,
     * controlled, possessing) disables the whole power.
     */
    static boolean ready(ServerPlayer player) {
        return equipped(player) && holder(player) != null && player.m_6084_() && !player.m_5833_()
                && !StatueService.active(player) && !CompressService.captured(player)
                && !DeadmanGhost.active(player) && !DeadmanService.controlled(player)
                && !DeadmanService.possessing(player);
    }

    public static void say(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_("Skeets: ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.YELLOW)));
    }

    /**
     * Deducts only when the full amount is available, so the bar never goes negative here; e.g. 10
     * charge against a 12-point blast fails and leaves the bar at 10.
     */
    static boolean spend(ServerPlayer player, int amount) {
        EnergyBar bar = bar(player);
        if (bar == null || bar.get() < amount) {
            say(player, "Insufficient chronal charge. Give the circuitry a moment.");
            return false;
        }
        bar.add(-amount);
        return true;
    }

    /**
     * Scans only the first 36 inventory slots and stops at the first match.
     */
    static boolean has(Player player, Item item) {
        for (int slot = 0; slot < 36; slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one item from the first matching stack only, then signals the change on the inventory
     * and the player's container so it is synced.
     */
    static boolean consume(Player player, Item item) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                stack.m_41774_(1);
                player.m_150109_().m_6596_();
                player.f_36096_.m_38946_();
                return true;
            }
        }
        return false;
    }

    /**
     * Skips when the player lacks the attribute or already has this modifier at the same value;
     * otherwise the old modifier is removed first, and a value of 0 means removal with nothing
     * added.
     */
    static void attribute(ServerPlayer player, Attribute attribute, UUID id, double value) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier modifier = instance.m_22111_(id);
        if (modifier != null && modifier.m_22218_() == value) {
            return;
        }
        if (modifier != null) {
            instance.m_22120_(id);
        }
        if (value != 0.0) {
            instance.m_22118_(new AttributeModifier(id, "Booster Gold circuitry", value,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * The Palladium flight and levitation attributes are skipped when not registered. On: flight
     * 0.8 (1.4 with "flight2"), hover 0.2, then 6 and 3 on the two vanilla attributes. Off passes
     * 0, which strips every modifier.
     */
    static void attributes(ServerPlayer player, boolean on) {
        Attribute flight = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "flight_speed"));
        Attribute hover = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "levitation_speed"));
        if (flight != null) {
            attribute(player, flight, FLIGHT, on ? (trained(player, "flight2") ? 1.4 : 0.8) : 0.0);
        }
        if (hover != null) {
            attribute(player, hover, HOVER, on ? 0.2 : 0.0);
        }
        attribute(player, Attributes.f_22284_, ARMOR, on ? 6.0 : 0.0);
        attribute(player, Attributes.f_22281_, STRENGTH, on ? 3.0 : 0.0);
    }

    /**
     * The order of checks matters: "return" runs before the readiness check so a player can always
     * try to get home, "quiet" needs readiness but no training, and chart and sphere skip the
     * shared "_cd" check. Returns 1 on success and 0 otherwise, and this is the command result.
     */
    public static int cast(ServerPlayer player, String ability) {
        if (ability.equals("return")) {
            return BoosterTravel.returnHome(player) ? 1 : 0;
        }
        if (!ready(player)) {
            return 0;
        }
        if (ability.equals("quiet")) {
            // The flag is read back after being flipped, so the message reflects the new state.
            data(player).m_128379_("quiet", !data(player).m_128471_("quiet"));
            say(player, data(player).m_128471_("quiet") ? "Discretion mode. I will judge silently."
                    : "Commentary restored. A wise decision, statistically speaking.");
            return 1;
        }
        if (!trained(player, ability)) {
            return 0;
        }
        if (ability.equals("chart")) {
            return BoosterTravel.chart(player) ? 1 : 0;
        }
        if (ability.equals("sphere")) {
            return summon(player);
        }
        // Each ability keeps its own key, e.g. "blast_cd", holding the tick when it may fire
        // again.
        long now = now(player);
        CompoundTag tag = data(player);
        if (now < tag.m_128454_(ability + "_cd")) {
            return 0;
        }

        // Energy is spent before targeting, so a miss still costs 12. The 28-block segment is cut
        // short at the first colliding block. The candidate whose inflated box contains or crosses
        // the segment, passes TenRingsService.target and is in line of sight, and is nearest the
        // player, is hit.
        if (ability.equals("blast")) {
            if (!spend(player, 12)) {
                return 0;
            }
            Vec3 start = player.m_146892_().m_82520_(0.0, -0.25, 0.0);
            Vec3 end = start.m_82549_(player.m_20154_().m_82490_(28.0));
            Vec3 finalEnd = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player)).m_82450_();
            LivingEntity target = player.m_9236_().m_6443_(LivingEntity.class,
                            new AABB(start, finalEnd).m_82400_(0.6),
                            candidate -> TenRingsService.target(player, candidate) && (candidate.m_20191_().m_82400_(0.4).m_82390_(start)
                                    || candidate.m_20191_().m_82400_(0.4).m_82371_(start, finalEnd).isPresent())
                                    && player.m_142582_(candidate))
                    .stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            Vec3 end2 = finalEnd;
            if (target != null) {
                end2 = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
                // 6 damage against players and 12 against other mobs, followed by a small push
                // along the player's horizontal facing with a fixed 0.12 upward part.
                target.m_6469_(player.m_269291_().m_269075_(player), target instanceof Player ? 6.0F : 12.0F);
                Vec3 push = player.m_20154_().m_82490_(0.45);
                target.m_5997_(push.f_82479_, 0.12, push.f_82481_);
                target.f_19864_ = true;
            }
            // Drawn to the target's mid-height when something was hit, otherwise to the clipped
            // end of the ray.
            BoosterEffect.spawn(player, 0, start, end2, 10);
            // Base 18 ticks, passed through MutationService.cooldown like every other cooldown
            // here.
            tag.m_128356_("blast_cd", now + MutationService.cooldown(player, 18L));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.5F, 1.8F);
            return 1;
        }

        if (ability.equals("shield")) {
            if (!spend(player, 25)) {
                return 0;
            }
            // damage() reads shield_until, so the 80-tick window is what gives the damage
            // reduction.
            tag.m_128356_("shield_until", now + 80L);
            tag.m_128356_("shield_cd", now + MutationService.cooldown(player, 200L));
            BoosterEffect.spawn(player, 1, player.m_20182_(), player.m_20182_(), 80);
            return 1;
        }

        if (ability.equals("rewind")) {
            Deque<Moment> moments = HISTORY.get(player.m_20148_());
            if (moments == null) {
                return 0;
            }
            // Latest recorded moment at least 100 ticks old in the current dimension.
            Moment moment = moments.stream().filter(candidate -> now - candidate.time >= 100L
                    && candidate.dimension.equals(player.m_9236_().m_46472_().m_135782_())).reduce((first, second) -> second).orElse(null);
            // 64 * 64 compares against squared distance, so the saved spot must be within 64
            // blocks. Energy is spent only after the location checks pass. With 14 snapshots 10
            // ticks apart, only about the oldest four are at least 100 ticks old.
            if (moment == null || player.m_20238_(moment.position) > 64.0 * 64.0
                    || !BoosterTravel.safe(player.m_284548_(), player, moment.position)) {
                say(player, "That moment is obstructed. I recommend a less dramatic timeline.");
                return 0;
            }
            if (!spend(player, 35)) {
                return 0;
            }
            Vec3 from = player.m_20182_();
            player.f_8906_.m_9774_(moment.position.f_82479_, moment.position.f_82480_, moment.position.f_82481_,
                    player.m_146908_(), player.m_146909_());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // Health never drops and rises at most 6 toward the saved value, capped at max:
            // current 8, saved 18, max 20 gives 14; current 15, saved 10 stays 15.
            player.m_21153_(Math.min(player.m_21233_(), Math.max(player.m_21223_(),
                    Math.min(moment.health, player.m_21223_() + 6.0F))));
            // Clearing forces a fresh 100+ ticks of history before another rewind can find a
            // moment.
            moments.clear();
            tag.m_128356_("rewind_cd", now + MutationService.cooldown(player, 600L));
            BoosterEffect.spawn(player, 2, from, player.m_20182_(), 24);
            return 1;
        }
        return 0;
    }

    /**
     * Keeps its own cooldown because cast() routes "sphere" here before the shared cooldown check.
     */
    static int summon(ServerPlayer player) {
        if (now(player) < data(player).m_128454_("sphere_cd")) {
            return 0;
        }
        // Three blocks out along the horizontal part of the view direction; the vertical part is
        // dropped before scaling.
        Vec3 at = player.m_20182_().m_82549_(player.m_20154_()
                .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(3.0));
        TimeSphere sphere = new TimeSphere(SidewaysMod.TIME_SPHERE.get(), player.m_9236_());
        sphere.m_146884_(at);
        // Border and collision checks come before spend(), so a blocked spot costs nothing.
        if (!player.m_9236_().m_6857_().m_61935_(sphere.m_20191_())
                || !player.m_9236_().m_45756_(sphere, sphere.m_20191_())) {
            say(player, "A clear space, please. The sphere is not insured for walls.");
            return 0;
        }
        if (!spend(player, 30)) {
            return 0;
        }
        sphere.owner = player.m_20148_();
        sphere.expires = player.m_9236_().m_46467_() + 2400L;
        // If the level refuses the entity, the 30 spent is refunded and no cooldown is set.
        if (!player.m_284548_().m_7967_(sphere)) {
            bar(player).add(30);
            return 0;
        }
        data(player).m_128356_("sphere_cd", now(player) + MutationService.cooldown(player, 200L));
        say(player, "Sphere deployed. Right-click its frame to navigate.");
        return 1;
    }

    /**
     * Runs only at the END phase on the server side.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag tag = data(player);
        boolean on = equipped(player);

        // In an era dimension the player is sent home when unequipped, dampened, or too low: below
        // y 30 in STREAM, otherwise within 5 blocks of the level's minimum height.
        if (BoosterTravel.era(player.m_9236_().m_46472_()) && (!on || Dampening.blocked(player, POWER)
                || player.m_20186_() < (player.m_9236_().m_46472_() == BoosterTravel.STREAM
                ? 30 : player.m_9236_().m_141937_() + 5))) {
            BoosterTravel.returnHome(player);
        }

        // Players who are unequipped now and were unequipped last tick exit here. The first tick
        // after removal still runs so attributes are stripped and "equipped" is saved as false.
        if (!on && !tag.m_128471_("equipped")) {
            return;
        }
        boolean live = ready(player);
        attributes(player, live);
        tag.m_128379_("equipped", on);
        // A player who is equipped but not ready loses history and any active shield but keeps the
        // stored "equipped" flag.
        if (!live) {
            HISTORY.remove(player.m_20148_());
            tag.m_128473_("shield_until");
            return;
        }

        EnergyBar bar = bar(player);
        int capacity = capacity(player);
        // Capacity is reapplied every tick so unlocking "capacity" raises the cap at once. The
        // "initialized" flag fills the bar only the first time.
        if (bar != null) {
            bar.setOverriddenMaxValue(capacity);
            bar.setMax(capacity);
            if (!tag.m_128471_("initialized")) {
                bar.set(capacity);
                tag.m_128379_("initialized", true);
            }
            if (player.f_19797_ % 10 == 0) {
                bar.add(2);
            }
        }

        // Uses the same 10-tick rhythm as regeneration; trimming from the front keeps the newest
        // 14.
        if (player.f_19797_ % 10 == 0) {
            Deque<Moment> moments = HISTORY.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
            moments.addLast(new Moment(now(player), player.m_9236_().m_46472_().m_135782_(),
                    player.m_20182_(), player.m_21223_()));
            while (moments.size() > 14) {
                moments.removeFirst();
            }
        }

        // The next quip is due 3600 ticks later plus a random extra; the timer advances even in
        // quiet mode, so toggling quiet never causes a burst of lines.
        if (now(player) >= tag.m_128454_("comment_at")) {
            tag.m_128356_("comment_at", now(player) + 3600L + player.m_217043_().m_188503_(2400));
            if (!tag.m_128471_("quiet")) {
                say(player, LINES[player.m_217043_().m_188503_(LINES.length)]);
            }
        }
    }

    /**
     * While the shield window is open, each hit costs 4 charge and is cut to a quarter, e.g. 8
     * becomes 2. Sources with the checked damage-type tag pass through untouched.
     */
    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player)
                || now(player) >= data(player).m_128454_("shield_until")
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        EnergyBar bar = bar(player);
        // Running dry ends the shield early instead of waiting out its window.
        if (bar == null || bar.get() < 4) {
            data(player).m_128473_("shield_until");
            return;
        }
        bar.add(-4);
        event.setAmount(event.getAmount() * 0.25F);
    }

    /**
     * Any fall by a ready player is cancelled outright, so no fall damage applies.
     */
    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ready(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Strips the modifiers so the saved player never carries them while the item is absent.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attributes(player, false);
            HISTORY.remove(player.m_20148_());
            data(player).m_128473_("shield_until");
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attributes(player, false);
            HISTORY.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        HISTORY.remove(event.getEntity().m_20148_());
    }

    /**
     * The new player takes the original's booster tag without "trip" and "shield_until".
     * "equipped" is forced true so the next tick passes the early exit and reapplies or strips
     * attributes on the new entity.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag saved = data(event.getOriginal()).m_6426_();
        saved.m_128473_("trip");
        saved.m_128473_("shield_until");
        saved.m_128379_("equipped", true);
        event.getEntity().getPersistentData().m_128365_("sbs_booster", saved);
    }

    /**
     * Registers /booster with one literal per ability name routed to cast, plus /booster travel
     * <word> routed to BoosterTravel.travel.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("booster");
        for (String name : List.of("blast", "shield", "rewind", "sphere", "chart", "return", "quiet")) {
            root.then(Commands.m_82127_(name).executes(context ->
                    cast(((CommandSourceStack) context.getSource()).m_81375_(), name)));
        }
        root.then(Commands.m_82127_("travel").then(Commands.m_82129_("destination",
                StringArgumentType.word())
                .executes(context -> BoosterTravel.travel(((CommandSourceStack) context.getSource()).m_81375_(),
                        StringArgumentType.getString(context, "destination")) ? 1 : 0)));
        event.getDispatcher().register(root);
    }

    /**
     * One snapshot: game time at capture, dimension id, position and health.
     */
    record Moment(long time, ResourceLocation dimension, Vec3 position, float health) {
    }
}
