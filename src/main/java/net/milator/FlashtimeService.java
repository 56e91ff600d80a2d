/*
 * Runs the flashtime power. Each player owns at most one time-bubble entity, whose radius and
 * slowdown rate depend on which abilities are unlocked, and it charges a focus energy bar while
 * the bubble is open. toggle opens or closes the bubble. abilityKey and scroll let a player
 * holding the key change the stored rate. The server tick keeps bubbles in sync, drains or refills
 * focus, and closes bubbles whose owner is gone or out of focus. ACTIVE, HELD and LAST_SCROLL are
 * static, keyed by player UUID and shared by every handler, while the chosen rate and cooldown
 * live in the player's state tag via data.
 */
package net.milator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class FlashtimeService {
    public static final ResourceLocation POWER =
            new ResourceLocation("sbs", "flashtime");
    /**
     * Holds one bubble per player; an entry exists from toggle until close, the tick sweep or a
     * level unload removes it.
     */
    private static final Map<UUID, TimeBubbleEntity> ACTIVE = new HashMap<>();
    /**
     * Players whose ability key is down, as reported to abilityKey; scroll acts only for these.
     */
    private static final Set<UUID> HELD = new HashSet<>();
    /**
     * Time of each player's last accepted scroll, used to drop scrolls less than two time units
     * apart.
     */
    private static final java.util.Map<UUID, Long> LAST_SCROLL = new java.util.HashMap<>();
    /**
     * Selectable slowdown divisors in ascending order; stepRate depends on that order.
     */
    private static final int[] RATES = {2, 4, 8, 16, 1000};

    /**
     * Returns null when Dampening blocks the power or the player has no holder for it; every other
     * check in this class goes through here.
     */
    public static IPowerHolder holder(ServerPlayer player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player)
                .map(h -> (IPowerHolder) h.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Returns false for a missing holder or an unknown ability name, so callers need no null
     * checks.
     */
    public static boolean unlocked(ServerPlayer player, String name) {
        IPowerHolder holder = holder(player);
        return holder != null && holder.getAbilities().containsKey(name)
                && ((AbilityInstance) holder.getAbilities().get(name)).isUnlocked();
    }

    /**
     * Checks the highest tier first, so with radius3 and radius5 both unlocked the result is 50;
     * with none unlocked it is 10.
     */
    public static int radius(ServerPlayer player) {
        for (int value = 5; value >= 2; value--)
            if (unlocked(player, "radius" + value))
                return value * 10;
        return 10;
    }

    /**
     * stasis gives 1000; otherwise dilationN gives 2^N, so dilation3 gives 8, falling back to 2.
     */
    public static int maxRate(ServerPlayer player) {
        if (unlocked(player, "stasis")) return 1000;
        for (int power = 4; power >= 2; power--)
            if (unlocked(player, "dilation" + power)) return 1 << power;
        return 2;
    }

    /**
     * A stored choice is clamped into [2, max], so a saved 16 with the maximum now 8 yields 8;
     * with nothing stored the maximum is used.
     */
    public static int rate(ServerPlayer player) {
        int max = maxRate(player);
        CompoundTag data = data(player);
        return data.m_128441_("selected_rate")
                ? Math.min(max, Math.max(2, data.m_128451_("selected_rate")))
                : max;
    }

    /**
     * Finds the largest entry not above current, moves one place in the step's direction, then
     * clamps to the highest entry not above max. With current 8, max 16 and step +1, the index
     * goes 2 to 3, the limit is 3 and the result is 16; current 2 with step -1 clamps at index 0
     * and stays 2.
     */
    public static int stepRate(int current, int max, int step) {
        int index = 0;
        for (int i = 0; i < RATES.length; i++)
            if (RATES[i] <= current) index = i;
        index += step > 0 ? 1 : -1;
        int limit = IntStream.range(0, RATES.length)
                .filter(i -> RATES[i] <= max).max().orElse(0);
        return RATES[Math.max(0, Math.min(index, limit))];
    }

    /**
     * Each rate is priced as ceil((0.12 + 0.04*radius/10 + 0.025*min(rate,32)) * 20), times 0.55
     * with efficiency. With radius 10, no efficiency and rate 4, rate 2 costs ceil(4.2)=5 and rate
     * 4 costs ceil(5.2)=6, so the result is 6.
     */
    public static int drainPerSecond(ServerPlayer player) {
        int drain = 0;
        int selected = rate(player);
        // Each rate step up to the selected one costs at least one more than the previous.
        for (int step : RATES) {
            if (step > selected) break;
            drain = Math.max(drain + 1,
                    (int) Math.ceil((0.12 + 0.04 * radius(player) / 10.0
                            + 0.025 * Math.min(step, 32))
                            * (unlocked(player, "efficiency") ? 0.55 : 1.0) * 20.0));
        }
        return drain;
    }

    /**
     * Never marks a player under DeadmanService control as holding the key; returns true only when
     * the key is pressed and the m_6144_ check holds.
     */
    public static boolean abilityKey(ServerPlayer player, boolean pressed) {
        if (pressed && !DeadmanService.controlled(player))
            HELD.add(player.m_20148_());
        else
            HELD.remove(player.m_20148_());
        return pressed && player.m_6144_();
    }

    public static int scroll(ServerPlayer player, int steps) {
        // Accepts only single steps in either direction; any other value, or any failed check
        // below, returns 0 and changes nothing.
        if (steps != 1 && steps != -1) return 0;
        if (!player.m_6084_() || player.m_5833_()
                || DeadmanService.controlled(player) || !player.m_6144_()
                || !HELD.contains(player.m_20148_())
                || !unlocked(player, "bubble")) return 0;

        long now = player.f_8924_.m_129783_().m_46467_();

        // The very negative default makes the first scroll's difference huge, so it passes without
        // the subtraction overflowing.
        if (now - LAST_SCROLL.getOrDefault(player.m_20148_(),
                -4611686018427387904L) < 2)
            return 0;

        // Stored before the rate changes, so the two-unit gap counts from every accepted scroll.
        LAST_SCROLL.put(player.m_20148_(), now);

        // Starts from the saved choice clamped to the current maximum, so a lost unlock narrows
        // the rate before stepping.
        int newRate = stepRate(rate(player), maxRate(player), steps);
        data(player).m_128405_("selected_rate", newRate);

        // Reconfigures an open bubble at once rather than waiting for the next tick.
        TimeBubbleEntity bubble = ACTIVE.get(player.m_20148_());
        if (bubble != null)
            bubble.setup(player, radius(player), newRate);

        // Shows the drain at the new rate, since the rate was just saved, and flags when it equals
        // the player's maximum.
        player.m_5661_(Component.m_237113_(
                "FLASHTIME  |  1/" + newRate + " time  |  "
                        + drainPerSecond(player) + " Focus/s"
                        + (newRate == maxRate(player) ? "  |  Unlocked maximum" : "")),
                true);
        return 1;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the key and debounce entries, then closes any bubble so its entity does not
        // outlive the session.
        HELD.remove(event.getEntity().m_20148_());
        LAST_SCROLL.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player)
            close(player);
    }

    /**
     * Returns the flashtime sub-tag of the DeadmanService state root, creating it on first use so
     * every read and write here uses the same stored tag.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = DeadmanService.stateRoot(player);
        if (!root.m_128441_("skipz_flashtime"))
            root.m_128365_("skipz_flashtime", new CompoundTag());
        return root.m_128469_("skipz_flashtime");
    }

    public static void close(ServerPlayer player) {
        // The cooldown is written only when a bubble was open, so closing nothing leaves it
        // untouched; its base is 200, or 100 with recovery, passed through
        // MutationService.cooldown.
        TimeBubbleEntity bubble = ACTIVE.remove(player.m_20148_());
        if (bubble != null) {
            bubble.m_146870_();
            data(player).m_128356_("cooldown",
                    player.f_8924_.m_129783_().m_46467_()
                            + MutationService.cooldown(player,
                            unlocked(player, "recovery") ? 100 : 200));
        }
    }

    public static int toggle(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) {
            close(player);
            return 1;
        }
        IPowerHolder holder = holder(player);
        // unlocked is false without a holder, so past this check holder is non-null.
        if (!player.m_6084_() || player.m_5833_()
                || !unlocked(player, "bubble")) return 0;
        EnergyBar focus = (EnergyBar) holder.getEnergyBars().get("focus");
        // Opening needs an expired cooldown and at least 20 focus; 10 is spent at once and tick
        // drains the rest per second.
        if (data(player).m_128454_("cooldown")
                > player.f_8924_.m_129783_().m_46467_() || focus == null
                || focus.get() < 20) {
            player.m_5661_(Component.m_237113_(
                    "Flashtime: recharge Focus or wait for recovery."), true);
            return 0;
        }
        focus.add(-10);
        TimeBubbleEntity bubble = new TimeBubbleEntity(
                (EntityType) SidewaysMod.TIME_BUBBLE.get(), player.m_9236_());
        bubble.setup(player, radius(player), rate(player));
        // The bubble is put in ACTIVE before it is added to the world, with its radius and rate
        // already set.
        ACTIVE.put(player.m_20148_(), bubble);
        player.m_284548_().m_7967_(bubble);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11738_, SoundSource.PLAYERS, .75F, .5F);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12288_, SoundSource.PLAYERS, .25F, .5F);
        return 1;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Discards and removes bubbles whose owner is offline, fails the liveness checks, is in a
        // different level from the bubble, or has lost the power holder.
        ACTIVE.entrySet().removeIf(entry -> {
            TimeBubbleEntity bubble = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || player.m_9236_() != bubble.m_9236_()
                    || holder(player) == null) {
                bubble.m_146870_();
                return true;
            }
            return false;
        });

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            IPowerHolder holder = holder(player);
            if (holder == null) continue;
            EnergyBar focus = (EnergyBar) holder.getEnergyBars().get("focus");
            if (focus == null) continue;

            // Focus capacity is reapplied every tick, so gaining or losing reserve switches it
            // between 100 and 200 within a tick.
            int max = unlocked(player, "reserve") ? 200 : 100;
            focus.setMax(max);
            focus.setOverriddenMaxValue(max);

            TimeBubbleEntity bubble = ACTIVE.get(player.m_20148_());
            if (bubble != null) {
                // Radius and rate are pushed to the bubble every tick so that unlocks or a new
                // choice apply while it is open.
                bubble.setup(player, radius(player), rate(player));
                // Drain and refill happen only when the server's time value is a multiple of 20,
                // once per second at 20 ticks per second; the empty-focus check runs every tick.
                if (server.m_129783_().m_46467_() % 20 == 0)
                    focus.add(-drainPerSecond(player));
                if (focus.get() <= 0) close(player);
            } else if (server.m_129783_().m_46467_() % 20 == 0) {
                focus.add(unlocked(player, "recovery") ? 6 : 4);
            }
            // The once-per-second status line is sent only while a bubble is open.
            if (server.m_129783_().m_46467_() % 20 == 0 && bubble != null)
                player.m_5661_(Component.m_237113_(
                        "FLASHTIME  |  " + radius(player) + "m  |  1/" + rate(player)
                                + " time  |  " + drainPerSecond(player) + " Focus/s"
                                + "  |  Focus "
                                + Math.round(focus.get()) + "/" + max), true);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /flashtime toggle and /flashtime close for the command's source player; close
        // always reports success.
        event.getDispatcher().register(Commands.m_82127_("flashtime")
                .then(Commands.m_82127_("toggle").executes(context ->
                        toggle(((CommandSourceStack) context.getSource()).m_81375_())))
                .then(Commands.m_82127_("close").executes(context -> {
                    close(((CommandSourceStack) context.getSource()).m_81375_());
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Clears TimeFlow state for the unloading level and drops its bubbles from ACTIVE without
        // calling close, so no cooldown is recorded for them.
        if (event.getLevel() instanceof Level level) {
            TimeFlow.clear(level);
            ACTIVE.entrySet().removeIf(entry ->
                    entry.getValue().m_9236_() == level);
        }
    }
}
