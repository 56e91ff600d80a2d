/*
 * Runs a hold-to-petrify power for players. While key input keeps arriving and the Palladium
 * "resolve" bar lasts, a player is pinned at the x, z and facing captured when the hold began and
 * can only drop straight down. Damage, death, knockback, dimension travel, interaction and attacks
 * are cancelled for that player. input() starts a hold by storing a State in STATES. The server
 * tick handler maintains the bar, drives physics(), and calls finish() once the hold lapses, the
 * player stops qualifying or the bar empties.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class StatueService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "statue");

    /**
     * Snapshot taken when petrification starts; x, z, yaw, pitch and gravity stay fixed for the
     * whole hold, while physics() rewrites fall and tick on each call.
     */
    public static final class State {
        /**
         * tick starts at Long.MIN_VALUE so that the first physics() call never matches a real game
         * time and always runs.
         */
        public final double x, z; public final float yaw, pitch; public final boolean gravity; public double fall; public long tick = Long.MIN_VALUE;
        /**
         * Math.min with 0 discards any positive value of the captured f_82480_ component, so fall
         * never starts above 0.
         */
        public State(Player p) { x = p.m_20185_(); z = p.m_20189_(); yaw = p.m_146908_(); pitch = p.m_146909_(); gravity = p.m_20068_(); fall = Math.min(0, p.m_20184_().f_82480_); }
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    public static final Map<UUID, State> CLIENT = new HashMap<>();
    /**
     * Game time until which the current hold counts as pressed; input() pushes it forward and
     * tick() ends the hold once it falls behind.
     */
    private static final Map<UUID, Long> HELD = new HashMap<>();
    /**
     * Players whose bar ran out during a hold; they cannot restart until input() reports a release
     * or they log out, so keeping the key down through a refill does not petrify again.
     */
    private static final Set<UUID> EXHAUSTED = new HashSet<>();
    /**
     * True only while physics() is inside its try block on this thread; moving() reads it.
     */
    private static final ThreadLocal<Boolean> PHYSICS = ThreadLocal.withInitial(() -> false);

    public static boolean moving() { return PHYSICS.get(); }
    /**
     * Reads CLIENT when the player's level has f_46443_ set and STATES otherwise; a missing key
     * gives null, which means not petrified.
     */
    public static State state(Player p) { return (p.m_9236_().f_46443_ ? CLIENT : STATES).get(p.m_20148_()); }
    /**
     * Null and non-player entities are never active, because instanceof is false for both.
     */
    public static boolean active(Entity e) { return e instanceof Player p && state(p) != null; }
    public static IPowerHolder holder(Player p) { if (Dampening.blocked(p, POWER)) return null; return PowerManager.getPowerHandler(p).map(h -> h.getPowerHolders().get(POWER)).orElse(null); }
    /**
     * Creates the sbs_statue compound inside persistent data on first use, so callers can read and
     * write flags without a presence check.
     */
    static CompoundTag data(Player p) { CompoundTag t = p.getPersistentData(); if (!t.m_128441_("sbs_statue")) t.m_128365_("sbs_statue", new CompoundTag()); return t.m_128469_("sbs_statue"); }
    static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * tick() ends any active hold as soon as one of these conditions fails, including the player
     * entering a Deadman ghost, control or possession state.
     */
    static boolean ready(ServerPlayer p) { return p.m_6084_() && !p.m_5833_() && !p.m_20159_() && !p.m_5803_() && holder(p) != null && !DeadmanGhost.active(p) && !DeadmanService.controlled(p) && !DeadmanService.possessing(p); }

    /**
     * The highest unlocked reserve tier wins, checked from 3 down; for example, reserve1 and
     * reserve2 unlocked gives 100 + 2 * 100 = 300, and no holder or no tier gives 100.
     */
    static int capacity(Player p) {
        IPowerHolder h = holder(p); if (h == null) return 100;
        for (int tier = 3; tier >= 1; tier--)
            if (h.getAbilities().get("reserve" + tier).isUnlocked())
                return 100 + tier * 100;
        return 100;
    }

    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (holder(player) != null || SuperpowerUtil.hasSuperpower(player, POWER) || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        // The id list is copied before POWER is appended, so existing superpowers are kept.
        List<ResourceLocation> powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player)); powers.add(POWER); SuperpowerUtil.setSuperpowerIds(player, powers);
        player.m_213846_(Component.m_237113_("Statue awakened. Bind Statue in Palladium, then hold its ability key to petrify.")); return true;
    }

    public static void input(ServerPlayer player, boolean held) {
        if (!held) { HELD.remove(player.m_20148_()); EXHAUSTED.remove(player.m_20148_()); finish(player); return; }
        if (!ready(player)) return;
        // With now at 100 the deadline is 112, so tick() ends the hold from game time 113 unless
        // another press arrives.
        HELD.put(player.m_20148_(), now(player) + 12); // the hold lapses unless input keeps arriving
        EnergyBar bar = holder(player).getEnergyBars().get("resolve");
        // Starting needs at least 10 resolve, no current hold and no exhaustion; an active hold is
        // only extended by the HELD update above.
        if (!active(player) && !EXHAUSTED.contains(player.m_20148_()) && bar != null && bar.get() >= 10) {
            // The State is captured before the calls below change the player, so it keeps the
            // values from before petrification.
            STATES.put(player.m_20148_(), new State(player));
            player.m_5810_(); player.m_6858_(false); player.m_6915_();
            RiftNetwork.statue(player, true);
        }
    }

    /**
     * With no stored State this does nothing, so every exit path can call it without checking
     * first.
     */
    static void finish(ServerPlayer player) {
        State old = STATES.remove(player.m_20148_());
        if (old != null) { player.m_20242_(old.gravity); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0; RiftNetwork.statue(player, false); }
    }

    public static void physics(Player entity) {
        State cached = state(entity); if (cached == null) return;
        // The stamp turns repeated calls within one game time into no-ops, so the fall step runs
        // at most once per tick.
        long gameTime = entity.m_9236_().m_46467_(); if (cached.tick == gameTime) return; cached.tick = gameTime;
        entity.m_146922_(cached.yaw); entity.m_146926_(cached.pitch); entity.f_19859_ = entity.f_20885_ = entity.f_20883_ = cached.yaw; entity.f_20884_ = entity.f_20886_ = cached.yaw; entity.f_19860_ = cached.pitch;
        entity.m_20242_(false); entity.f_19794_ = false; entity.m_150110_().f_35935_ = false; entity.m_6858_(false); entity.m_5810_(); ((PalladiumPlayerExtension) entity).palladium$getFlightHandler().setFlightType(FlightHandler.FlightType.NONE);
        // Otherwise fall follows (fall - 0.08) * 0.98, for example 0, then -0.0784, then about
        // -0.1552; -3.92 is the value this recurrence approaches, so the clamp caps fall there.
        cached.fall = entity.m_20096_() ? -0.08 : Math.max(-3.92, (cached.fall - 0.08) * 0.98);
        // The finally block clears the flag, so an exception during the move cannot leave it stuck
        // true.
        PHYSICS.set(true);
        try {
            // Y is kept while x and z are reset, so the fall accumulates vertically but any
            // sideways shift is undone.
            entity.m_6034_(cached.x, entity.m_20186_(), cached.z); entity.m_20334_(0, cached.fall, 0); entity.m_6478_(MoverType.SELF, new Vec3(0, cached.fall, 0)); entity.m_20256_(Vec3.f_82478_); entity.f_19789_ = 0;
            // With m_20096_() false the send happens on game times divisible by 3; with it true,
            // only on those divisible by 20. At 60 both cases send, and at 63 only the first does.
            if (entity instanceof ServerPlayer server && (entity.m_9236_().m_46467_() % 3 == 0 || entity.m_20096_())
                    && (!entity.m_20096_() || entity.m_9236_().m_46467_() % 20 == 0))
                server.f_8906_.m_9774_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), cached.yaw, cached.pitch);
        } finally { PHYSICS.set(false); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            // holder is fetched before finish(), so the bar upkeep below still runs for a player
            // whose hold has just ended.
            IPowerHolder holder = holder(player); if (!ready(player) || HELD.getOrDefault(player.m_20148_(), 0L) < now(player)) finish(player);
            if (holder == null) return;
            EnergyBar bar = holder.getEnergyBars().get("resolve");
            if (bar == null) return;
            int max = capacity(player);
            bar.setOverriddenMaxValue(max); bar.setMax(max);
            // The flag is kept in persistent data and carried over by clone(), so the bar is
            // filled to max only once, not after every respawn.
            if (!data(player).m_128471_("initialized")) { bar.set(max); data(player).m_128379_("initialized", true); }
            // Draining 1 per tick empties a 100 bar in 100 ticks; when not petrified, 4 is
            // regained every 20 ticks, so refilling from 0 to 100 takes 500 ticks.
            if (active(player)) { physics(player); bar.add(-1); if (bar.get() <= 0) { EXHAUSTED.add(player.m_20148_()); finish(player); } }
            else if (now(player) % 20 == 0) bar.add(4);
        } else if (event.player.m_9236_().f_46443_ && event.player.m_7578_()) physics(event.player);
    }

    /**
     * Cancels the attack if the victim or the source's m_7639_() entity is petrified, so statues
     * neither take nor deal hits.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void hurt(LivingAttackEvent event) { if (active(event.getEntity()) || active(event.getSource().m_7639_())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void travel(EntityTravelToDimensionEvent event) { if (active(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void damage(LivingDamageEvent event) { if (active(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void death(LivingDeathEvent event) { if (active(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void knockback(LivingKnockBackEvent event) { if (active(event.getEntity())) event.setCanceled(true); }
    /**
     * isCancelable() is checked because not every PlayerInteractEvent subtype can be cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void interact(PlayerInteractEvent event) { boolean locked = active(event.getEntity()); if (event instanceof PlayerInteractEvent.EntityInteract e) locked |= active(e.getTarget()); if (event instanceof PlayerInteractEvent.EntityInteractSpecific e) locked |= active(e.getTarget()); if (locked && event.isCancelable()) event.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(AttackEntityEvent event) { if (active(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof Player target && active(target)) RiftNetwork.statueTo(watcher, target.m_20148_(), true); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { HELD.remove(player.m_20148_()); EXHAUSTED.remove(player.m_20148_()); finish(player); } }
    /**
     * EXHAUSTED is kept, so an exhausted player must still release the key after changing
     * dimension.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { HELD.remove(player.m_20148_()); finish(player); } }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal().getPersistentData().m_128441_("sbs_statue")) event.getEntity().getPersistentData().m_128365_("sbs_statue", event.getOriginal().getPersistentData().m_128469_("sbs_statue").m_6426_()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { STATES.clear(); HELD.clear(); EXHAUSTED.clear(); }
}
