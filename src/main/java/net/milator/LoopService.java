/*
 * Records a short "moment" of a player's movement and attacks, then lets the player jump back to
 * where it began, leaving a LoopEcho entity behind that replays what was captured. Per-player
 * state lives in static maps keyed by UUID, and the owning player's persistent NBT holds
 * Continuity charge and cooldowns. The tick handler grows or ends each tape and regenerates
 * charge. Attack events feed capture while the echo drives replay, and a death handler can trigger
 * an automatic return. Commands and the sub-ability strings all go through cast, and most changes
 * push a snapshot to the client through sync.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class LoopService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs:time_loop");
    public static final String TAG = "sbs_time_loop";
    /**
     * Holds at most one tape per player UUID, and the presence of a key is what "armed" means in
     * the snapshot.
     */
    static final Map<UUID, Tape> TAPES = new HashMap<>();
    /**
     * Insertion-ordered, so streams over it meet each owner's oldest echo first, which echo relies
     * on when evicting.
     */
    static final Set<LoopEcho> ECHOES = new LinkedHashSet<>();
    // REPLAYING: owners whose echo is dealing damage right now, so those hits are not recorded again
    static final Set<UUID> REPLAYING = new HashSet<>(), RETURNING = new HashSet<>();
    // short damage immunity after a return, until the stored tick
    static final Map<UUID, Long> PROTECTED = new HashMap<>();
    /**
     * Fixed id of the max-health modifier, so advance can test for, add and remove exactly this
     * one modifier.
     */
    static final UUID BODY = UUID.fromString("9cb86258-b63c-48c1-88d3-2ef55a6e2e94");

    /**
     * One captured hit: aim is the offset from the player's eye to the target's box centre,
     * replayed later from the echo's eye.
     */
    static final class Action {
        final Vec3 aim;
        final float damage;
        final Holder<DamageType> type;
        final boolean melee;
        Action(Vec3 aim, float damage, Holder<DamageType> type, boolean melee) {
            this.aim = aim; this.damage = damage; this.type = type; this.melee = melee;
        }
    }

    /**
     * A single tick of recorded pose; actions collects the hits landed during that tick.
     */
    static final class Frame {
        final Vec3 position; final float yaw, pitch, body; int flags; final List<Action> actions = new ArrayList<>();
        Frame(ServerPlayer p) {
            position = p.m_20182_(); yaw = p.m_146908_(); pitch = p.m_146909_(); body = p.f_20883_;
            // pose and movement state packed as bit flags
            flags = (p.m_6047_() ? 1 : 0) | ((p.m_6069_() || p.m_21255_()) ? 2 : 0)
                    | (p.m_20096_() ? 4 : 0) | (p.m_20142_() ? 8 : 0) | (p.f_20911_ ? 16 : 0) | (p.m_6117_() ? 32 : 0);
        }
    }

    /**
     * Everything needed to return and to build an echo: the anchor point, rotation, health,
     * equipment, attribute values and effects at the start, plus the growing frame list.
     */
    static final class Tape {
        final ResourceKey<net.minecraft.world.level.Level> dimension; final Vec3 anchor;
        final float yaw, pitch, health, absorption; final long start; final List<Frame> frames = new ArrayList<>();
        final CompoundTag wardrobe = new CompoundTag(); final Map<Attribute, Double> attributes = new LinkedHashMap<>();
        final List<MobEffectInstance> effects = new ArrayList<>(); boolean recording = true; long expires;
        /**
         * Tapes expire 1200 ticks after start regardless of recording state; advance discards them
         * once now reaches expires.
         */
        Tape(ServerPlayer p) {
            dimension = p.m_9236_().m_46472_(); anchor = p.m_20182_(); yaw = p.m_146908_(); pitch = p.m_146909_();
            health = p.m_21223_(); absorption = p.m_6103_(); start = now(p); expires = start + 1200L;
            // Equipment is stored as reduced copies from visual, keyed by slot name, so only
            // cosmetic and identifying item data ends up on the tape.
            for (EquipmentSlot s : EquipmentSlot.values()) wardrobe.m_128365_(s.m_20751_(), visual(p.m_6844_(s)).m_41739_(new CompoundTag()));
            // Captures the current value of every registered attribute the player actually has an
            // instance of.
            for (Attribute a : ForgeRegistries.ATTRIBUTES.getValues())
                if (p.m_21051_(a) != null) attributes.put(a, p.m_21133_(a));
            // Only effects whose type passes m_19486_ and carries no m_19485_ entries are copied,
            // each as a new instance.
            for (MobEffectInstance e : p.m_21220_())
                if (e.m_19544_().m_19486_() && e.m_19544_().m_19485_().isEmpty()) effects.add(new MobEffectInstance(e));
            // Seeds one frame so frames is never empty, which capture and advance both assume when
            // reading the last frame.
            frames.add(new Frame(p));
        }
    }

    static long now(ServerPlayer p) { return ShowtimePower.now(p); }
    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
    static boolean trained(ServerPlayer p, String ability) { return ShowtimePower.trained(p, POWER, ability); }
    /**
     * Gate for all abilities: the player must hold the power and not be under any of the listed
     * control or transformation states from other services.
     */
    static boolean available(ServerPlayer p) { return !p.m_5833_() && ShowtimePower.holder(p, POWER) != null && !DeadmanGhost.active(p) && !DeadmanService.possessing(p) && !DeadmanService.controlled(p) && !StarroService.controlled(p) && !NegativeManService.projecting(p) && !CompressService.captured(p) && !ManchesterService.locked(p) && !CyborgService.autopilot(p) && !StatueService.active(p); }
    public static boolean ready(ServerPlayer p) { return p.m_6084_() && available(p); }
    static boolean borrowed(ServerPlayer p) { IPowerHolder h = ShowtimePower.holder(p, POWER); return h instanceof RoguePowerHolder || h instanceof BorrowedPowerHolder; }
    /**
     * Borrowed rogue holders get their charge cap from caps, 60 by default; everyone else gets
     * 100.
     */
    static int capacity(ServerPlayer p) { return ShowtimePower.holder(p, POWER) instanceof RoguePowerHolder r ? r.caps.getOrDefault("charge", 60) : 100; }
    /**
     * On first use a fresh record gets full charge and Second Chance armed; after that the stored
     * charge is clamped to the current capacity, e.g. 100 stored with a rogue cap of 60 becomes
     * 60.
     */
    static void init(ServerPlayer p) { CompoundTag d = data(p); if (!d.m_128441_("charge")) { d.m_128350_("charge", capacity(p)); d.m_128379_("second_chance", true); } d.m_128350_("charge", Math.min(capacity(p), d.m_128457_("charge"))); bar(p); }
    static void bar(ServerPlayer p) { IPowerHolder h = ShowtimePower.holder(p, POWER); if (h == null) return; EnergyBar b = h.getEnergyBars().get("charge"); if (b != null) { b.setMax(capacity(p)); b.set(Math.round(data(p).m_128457_("charge"))); } }
    /**
     * Charge is only deducted when it covers the full cost; otherwise the player is told the cost
     * and nothing changes.
     */
    static boolean pay(ServerPlayer p, float cost) { CompoundTag d = data(p); float c = d.m_128457_("charge"); if (c < cost) { ShowtimePower.tell(p, "The moment needs " + (int) cost + " Continuity."); return false; } d.m_128350_("charge", c - cost); bar(p); return true; }
    /**
     * Cooldowns are stored as absolute end ticks under "cd_" plus the name, so a missing key reads
     * as 0 and counts as cooled.
     */
    static boolean cooled(ServerPlayer p, String n) { return data(p).m_128454_("cd_" + n) <= now(p); }
    static void cooldown(ServerPlayer p, String n, int ticks) { ShowtimePower.cooldown(p, data(p), n, ticks); }

    /**
     * Returns a bare copy of the item carrying only whitelisted tag keys; empty stacks map to the
     * shared empty stack.
     */
    static ItemStack visual(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack out = new ItemStack(stack.m_41720_()); CompoundTag root = stack.m_41783_();
        if (root != null) {
            CompoundTag tag = new CompoundTag();
            for (String key : List.of("Damage", "Enchantments", "StoredEnchantments", "display", "CustomModelData", "Trim", "Unbreakable", "SkullOwner", "Potion", "CustomPotionColor"))
                if (root.m_128441_(key)) tag.m_128365_(key, root.m_128423_(key).m_6426_());
            // A filtered tag whose string form exceeds 12000 characters is dropped entirely,
            // leaving the item with no tag.
            if (tag.toString().length() <= 12000) out.m_41751_(tag);
        }
        return out;
    }
    /**
     * Rejects non-finite vectors and heights outside the level's vertical range, keeping a
     * two-block margin below the top, then asks the level and its border to accept the block
     * position.
     */
    static boolean loaded(net.minecraft.world.level.Level l, Vec3 v) { return Double.isFinite(v.m_82556_()) && v.f_82480_ > l.m_141937_() && v.f_82480_ < l.m_151558_() - 2 && l.m_46805_(BlockPos.m_274446_(v)) && l.m_6857_().m_61937_(BlockPos.m_274446_(v)); }
    /**
     * A spot is safe when the player's box fits there without collision, the block and the one
     * above hold no fluid, and a solid collision shape is found within four blocks below with none
     * of the five listed blocks met first; an empty column returns false.
     */
    static boolean safe(ServerPlayer p, Vec3 v) { if (!loaded(p.m_9236_(), v)) return false; AABB box = p.m_20191_().m_82383_(v.m_82546_(p.m_20182_())); if (!p.m_9236_().m_45756_(p, box)) return false; BlockPos b = BlockPos.m_274446_(v); if (!p.m_9236_().m_6425_(b).m_76178_() || !p.m_9236_().m_6425_(b.m_7494_()).m_76178_()) return false; for (int i = 0; i < 5; i++) { BlockState s = p.m_9236_().m_8055_(b.m_6625_(i)); if (s.m_60713_(Blocks.f_50083_) || s.m_60713_(Blocks.f_50084_) || s.m_60713_(Blocks.f_50128_) || s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50683_)) return false; if (i > 0 && !s.m_60812_(p.m_9236_(), b.m_6625_(i)).m_83281_()) return true; } return false; }
    /**
     * Tries the anchor first, then rings of radius 1 and 2 around it at heights 0, 1 and 2; the
     * Chebyshev check keeps only ring edges, giving 8 plus 16 cells per height, 72 candidates in
     * all.
     */
    static Vec3 destination(ServerPlayer p, Tape t) { if (p.m_9236_().m_46472_() != t.dimension || p.m_20238_(t.anchor) > 9216) return null; if (safe(p, t.anchor)) return t.anchor; for (int y = 0; y <= 2; y++) for (int r = 1; r <= 2; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) { if (Math.max(Math.abs(x), Math.abs(z)) != r) continue; Vec3 v = t.anchor.m_82520_(x, y, z); if (safe(p, v)) return v; } return null; }

    /**
     * Toggles between two states: a second call while a tape exists seals it instead of starting a
     * new one.
     */
    static int record(ServerPlayer p) {
        Tape finished = TAPES.get(p.m_20148_());
        if (finished != null) { finished.recording = false; sync(p); ShowtimePower.tell(p, "Moment sealed. Use Reprise to return."); return 1; }
        // Starting requires an expired record cooldown, no vehicle or sleeping state, standing on
        // safe ground, and not being carried by aerokinesis or glide.
        if (!cooled(p, "record") || p.m_20159_() || p.m_5803_() || !p.m_20096_() || !safe(p, p.m_20182_()) || AerokenesisService.riding(p) || GlideService.locked(p)) { ShowtimePower.tell(p, "Set your moment on safe ground."); return 0; }
        if (!pay(p, 20)) return 0;
        // The new tape replaces any previous one for this UUID and costs 20 charge plus a 100-tick
        // record cooldown.
        TAPES.put(p.m_20148_(), new Tape(p)); cooldown(p, "record", 100); sync(p); fx(p, 0, p.m_20182_(), p.m_20182_(), 28); return 1;
    }

    /**
     * Spawns the replay entity for a finished return, or returns null when config caps are zero,
     * the world-wide echo limit is reached, or spawning fails.
     */
    static LoopEcho echo(ServerPlayer p, Tape t) {
        // Drops echoes already flagged as removed before counting; the per-player cap is the
        // smaller of the config value and 2 with paradox trained, otherwise 1.
        ECHOES.removeIf(Entity::m_213877_); int cap = Math.min(ServerConfig.i(ServerConfig.LOOP_ECHOES), trained(p, "paradox") ? 2 : 1);
        if (cap <= 0 || ECHOES.size() >= ServerConfig.i(ServerConfig.LOOP_WORLD)) return null;
        List<LoopEcho> own = ECHOES.stream().filter(a -> p.m_20148_().equals(a.m_21805_())).toList();
        // Only the single oldest own echo is dissolved, so with a cap of 2 and two echoes present,
        // the first one spawned goes.
        if (own.size() >= cap) own.get(0).dissolve();
        LoopEcho e = SidewaysMod.LOOP_ECHO.get().m_20615_(p.m_284548_()); e.configure(p, t); if (!p.m_284548_().m_7967_(e)) return null; ECHOES.add(e); return e;
    }

    /**
     * Shared by the Reprise ability and the death handler; miracle selects the higher costs and
     * cooldowns and needs the LOOP_DEATH config switch.
     */
    static boolean rewind(ServerPlayer p, boolean miracle) {
        // Miracle returns check available instead of ready, skipping ready's extra m_6084_ check,
        // because they run from inside a death event; at least 10 recorded frames are required.
        Tape t = TAPES.get(p.m_20148_()); if (t == null || t.frames.size() < 10 || !(miracle ? available(p) : ready(p)) || p.m_20159_() || p.m_5803_() || !cooled(p, "return") || (miracle && !ServerConfig.on(ServerConfig.LOOP_DEATH))) return false;
        Vec3 target = destination(p, t); if (target == null) { ShowtimePower.tell(p, "That moment is no longer safe to return to."); return false; }
        // Charge is paid and the tape removed before moving, so a return always consumes the tape
        // even if a later step throws.
        if (!pay(p, miracle ? 45 : 20)) return false; TAPES.remove(p.m_20148_()); Vec3 origin = p.m_20182_();
        // A normal return costs 20 with cooldowns of 160 and 100 ticks; a miracle costs 45 and
        // locks both for 1800 ticks.
        cooldown(p, "return", miracle ? 1800 : 160); cooldown(p, "record", miracle ? 1800 : 100); RETURNING.add(p.m_20148_());
        // After teleporting, motion is zeroed and sent to the client, fall distance reset, health
        // restored to the recorded value clamped to at least 1 and at most max, and 20 ticks of
        // protection set for grace before the echo spawns.
        try { AerokenesisService.clear(p, true); p.m_8999_(p.m_284548_(), target.f_82479_, target.f_82480_, target.f_82481_, t.yaw, t.pitch); p.m_20256_(Vec3.f_82478_); p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p)); p.f_19789_ = 0; p.m_20095_(); p.m_21153_(Math.max(1, Math.min(p.m_21233_(), t.health))); p.f_19802_ = Math.max(p.f_19802_, 20); PROTECTED.put(p.m_20148_(), now(p) + 20); echo(p, t); fx(p, miracle ? 3 : 1, origin, target, 32); sync(p); }
        finally { RETURNING.remove(p.m_20148_()); }
        return true;
    }

    /**
     * Sets a 20-tick gesture window read by snapshot, sends the visual through LoopNetwork and
     * plays a sound whose pitch is lower for kind 3, the miracle return.
     */
    static void fx(ServerPlayer p, int kind, Vec3 a, Vec3 b, int count) { data(p).m_128356_("gesture_until", now(p) + 20); LoopNetwork.effect(p, kind, a, b, count); p.m_9236_().m_5594_(null, p.m_20183_(), kind == 0 ? SoundEvents.f_276532_ : SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, 0.55F, kind == 3 ? 0.65F : 1.25F); }
    /**
     * Builds the client view: remaining and cooldown values are converted from absolute ticks to
     * ticks left, floored at 0, and anchor coordinates are only included while a tape exists.
     */
    static CompoundTag snapshot(ServerPlayer p) { CompoundTag d = p.getPersistentData().m_128469_(TAG), out = new CompoundTag(); Tape t = TAPES.get(p.m_20148_()); out.m_128379_("active", ready(p)); out.m_128350_("charge", d.m_128457_("charge")); out.m_128379_("armed", t != null); out.m_128379_("recording", t != null && t.recording); out.m_128379_("death", d.m_128471_("second_chance")); out.m_128405_("gesture", (int) Math.max(0, d.m_128454_("gesture_until") - now(p))); out.m_128405_("frames", t == null ? 0 : t.frames.size()); out.m_128405_("remaining", t == null ? 0 : (int) Math.max(0, t.expires - now(p))); out.m_128356_("return_cooldown", Math.max(0, d.m_128454_("cd_return") - now(p))); if (t != null) { out.m_128347_("x", t.anchor.f_82479_); out.m_128347_("y", t.anchor.f_82480_); out.m_128347_("z", t.anchor.f_82481_); } return out; }
    static void sync(ServerPlayer p) { LoopNetwork.sync(p, snapshot(p)); }

    /**
     * Returns 1 on success and 0 on failure, which the command layer passes straight back as the
     * command result; unknown ability names fall through to 0.
     */
    public static int cast(ServerPlayer p, String ability) {
        // Cancel is handled before the ready and training checks, so a tape can always be
        // discarded.
        if (ability.equals("cancel")) { TAPES.remove(p.m_20148_()); sync(p); return 1; } if (!ready(p) || !trained(p, ability)) return 0; init(p);
        switch (ability) {
            case "record" -> { return record(p); }
            case "reprise" -> { return rewind(p, false) ? 1 : 0; }
            case "lifeline" -> { data(p).m_128379_("second_chance", !data(p).m_128471_("second_chance")); sync(p); ShowtimePower.tell(p, "Second Chance " + (data(p).m_128471_("second_chance") ? "armed" : "disabled") + " for your next recorded moment."); return 1; }
            // Walks the horizontal facing, built from yaw with zero pitch, from 5 blocks down to 1
            // in half-block steps and takes the first loaded, collision-free spot with a clear eye
            // line; 15 charge and a 140-tick cooldown.
            case "step" -> { if (!cooled(p, ability) || p.m_20159_()) return 0; Vec3 from = p.m_20182_(), dir = Vec3.m_82498_(0, p.m_146908_()), hit = null; for (double d = 5; d >= 1; d -= .5) { Vec3 c = from.m_82549_(dir.m_82490_(d)); if (!loaded(p.m_9236_(), c) || !p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(c.m_82546_(from))) || !ShowtimePower.clear(p, p.m_146892_(), c.m_82520_(0, p.m_20192_(), 0))) continue; hit = c; break; } if (hit == null || !pay(p, 15)) return 0; p.m_6021_(hit.f_82479_, hit.f_82480_, hit.f_82481_); p.f_19789_ = 0; cooldown(p, ability, 140); fx(p, 1, from, hit, 18); return 1; }
            // Swaps into the first owned echo in the same level, within range and standing on a
            // safe spot, dissolving it; 25 charge and a 240-tick cooldown.
            case "crossfade" -> { if (!cooled(p, ability) || p.m_20159_()) return 0; LoopEcho target = ECHOES.stream().filter(a -> !a.m_213877_() && a.owner() == p && a.m_9236_() == p.m_9236_() && p.m_20280_(a) < 1024 && safe(p, a.m_20182_())).findFirst().orElse(null); if (target == null || !pay(p, 25)) return 0; Vec3 from = p.m_20182_(), to = target.m_20182_(); target.dissolve(); p.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_); p.f_19789_ = 0; cooldown(p, ability, 240); fx(p, 1, from, to, 24); return 1; }
            // Charge and cooldown are spent before targets are checked, so the cast succeeds even
            // with no one in reach; at most 8 entities within 7 and in clear sight get both
            // 60-tick effects.
            case "fracture" -> { if (!cooled(p, ability) || !pay(p, 25)) return 0; cooldown(p, ability, 300); for (LivingEntity e : ShowtimePower.nearby(p, 7).stream().limit(8).toList()) if (ShowtimePower.clear(p, p.m_146892_(), e.m_20191_().m_82399_())) { e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3, false, false)); e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, false)); LoopNetwork.effect(p, 4, e.m_20182_(), e.m_20182_().m_82520_(0, e.m_20206_(), 0), 60); } fx(p, 2, p.m_20182_(), p.m_20182_(), 28); return 1; }
            // Each owned echo deals 6 damage to valid targets within 3 of its box that it can see,
            // then dissolves; this ability checks no charge or cooldown.
            case "collapse" -> { List<LoopEcho> owned = ECHOES.stream().filter(a -> a.owner() == p && !a.m_213877_()).toList(); if (owned.isEmpty()) return 0; for (LoopEcho e : owned) { for (LivingEntity target : p.m_284548_().m_6443_(LivingEntity.class, e.m_20191_().m_82400_(3), q -> ShowtimePower.target(p, q) && !(q instanceof LoopEcho))) if (e.m_142582_(target)) target.m_6469_(p.m_269291_().m_269104_(e, p), 6); e.dissolve(); } return 1; }
        }
        return 0;
    }

    /**
     * Attaches a hit to the newest frame only while recording, skipping hits made by replays,
     * non-targets, frames already holding 4 actions, degenerate or distant aims and non-positive
     * or non-finite amounts; damage is capped at 2000.
     */
    static void capture(ServerPlayer p, LivingAttackEvent e) { Tape t = TAPES.get(p.m_20148_()); if (t == null || !t.recording || REPLAYING.contains(p.m_20148_()) || t.frames.isEmpty() || !ShowtimePower.target(p, e.getEntity())) return; Frame f = t.frames.get(t.frames.size() - 1); if (f.actions.size() >= 4) return; Vec3 aim = e.getEntity().m_20191_().m_82399_().m_82546_(p.m_146892_()); if (aim.m_82556_() < .01 || aim.m_82556_() > 1024 || !Float.isFinite(e.getAmount()) || e.getAmount() <= 0) return; f.actions.add(new Action(aim, Math.min(2000, e.getAmount()), e.getSource().m_269150_(), e.getSource().m_7640_() == p)); f.flags |= 16; }
    /**
     * Melee reach is the aim length plus 0.5 capped at 4.3, ranged plus 1 capped at 32; e.g. a
     * melee aim of length 3 reaches 3.5, one of 5 reaches 4.3. The ray stops at block colliders,
     * and the nearest intersected living non-echo target takes the recorded damage scaled by
     * LOOP_DAMAGE.
     */
    static void replay(LoopEcho echo, Action a) { ServerPlayer p = echo.owner(); if (p == null) return; Vec3 eye = echo.m_146892_(); double range = a.melee ? Math.min(4.3, a.aim.m_82553_() + .5) : Math.min(32, a.aim.m_82553_() + 1); Vec3 ray = eye.m_82549_(a.aim.m_82541_().m_82490_(range)); Vec3 end = p.m_9236_().m_45547_(new ClipContext(eye, ray, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, echo)).m_82450_(); LivingEntity hit = null; double best = eye.m_82557_(end) + .001; for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(.35), q -> q != echo && !(q instanceof LoopEcho) && ShowtimePower.target(p, q))) { var c = e.m_20191_().m_82400_(a.melee ? .25 : .15).m_82371_(eye, end); if (c.isPresent() && eye.m_82557_(c.get()) < best) { best = eye.m_82557_(c.get()); hit = e; } } echo.m_6674_(InteractionHand.MAIN_HAND); LoopNetwork.effect(p, 5, eye, end, 9); if (hit != null) { REPLAYING.add(p.m_20148_()); try { hit.m_6469_(new DamageSource(a.type, echo, p), (float) (a.damage * ServerConfig.d(ServerConfig.LOOP_DAMAGE))); } finally { REPLAYING.remove(p.m_20148_()); } } }

    /**
     * Runs once per player tick at the END phase and keeps charge, the bonus-health modifier, the
     * tape and echoes consistent with whether the power is usable.
     */
    static void advance(ServerPlayer p) {
        AttributeInstance health = p.m_21051_(Attributes.f_22276_);
        // The else binds to the inner if, so the modifier is added once when ready and absent, and
        // removed whenever the player is not ready.
        if (health != null) if (ready(p) && health.m_22111_(BODY) == null) health.m_22118_(new AttributeModifier(BODY, "Time Loop resilience", 4, AttributeModifier.Operation.ADDITION));
        else if (!ready(p)) health.m_22120_(BODY);
        // Losing readiness discards the tape and every owned echo; iterating a copy lets dissolve
        // change ECHOES safely.
        if (!ready(p)) { if (TAPES.remove(p.m_20148_()) != null) sync(p); for (LoopEcho e : List.copyOf(ECHOES)) if (e.owner() == p) e.dissolve(); return; }
        init(p); CompoundTag d = data(p); Tape t = TAPES.get(p.m_20148_());
        // A tape is dropped on expiry, dimension change, straying too far from the anchor or
        // m_20159_; while recording a single-tick move larger than the threshold also drops it,
        // and recording seals itself at LOOP_SECONDS times 20 frames, e.g. 10 seconds gives 200.
        if (t != null) { if (now(p) >= t.expires || p.m_9236_().m_46472_() != t.dimension || p.m_20238_(t.anchor) > 9216 || p.m_20159_()) { TAPES.remove(p.m_20148_()); sync(p); } else if (t.recording) { Frame latest = t.frames.get(t.frames.size() - 1); if (p.m_20182_().m_82557_(latest.position) > 16) { TAPES.remove(p.m_20148_()); sync(p); } else if (t.frames.size() < ServerConfig.i(ServerConfig.LOOP_SECONDS) * 20) t.frames.add(new Frame(p)); else { t.recording = false; sync(p); ShowtimePower.tell(p, "Moment sealed. Reprise is ready."); } } }
        // Expired protection entries are removed here so PROTECTED does not keep stale players.
        if (PROTECTED.getOrDefault(p.m_20148_(), 0L) <= now(p)) PROTECTED.remove(p.m_20148_());
        // When f_19797_ is a multiple of 20, charge regains 3 only with no tape and no return
        // cooldown, e.g. 98 of 100 becomes 100, not 101.
        if (p.f_19797_ % 20 == 0) { if (t == null && cooled(p, "return")) d.m_128350_("charge", Math.min(capacity(p), d.m_128457_("charge") + 3)); bar(p); sync(p); }
    }

    /**
     * Matches echoes by m_21805_ rather than owner(), so it also catches echoes whose owner lookup
     * no longer finds this player object.
     */
    static void clear(ServerPlayer p) { TAPES.remove(p.m_20148_()); PROTECTED.remove(p.m_20148_()); for (LoopEcho e : List.copyOf(ECHOES)) if (p.m_20148_().equals(e.m_21805_())) e.dissolve(); sync(p); }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) advance(p); }
    /**
     * Lowest priority so capture sees the attack after other handlers; the side check skips client
     * levels.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void attack(LivingAttackEvent e) { if (!e.getEntity().m_9236_().f_46443_ && e.getSource().m_7639_() instanceof ServerPlayer p) capture(p, e); }
    /**
     * High priority lets a successful miracle return cancel the death before later listeners
     * react; two damage type tags are excluded from saving the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void fatal(LivingDeathEvent e) { if (!(e.getEntity() instanceof ServerPlayer p) || e.getSource().m_269533_(DamageTypeTags.f_268738_) || e.getSource().m_269533_(DamageTypeTags.f_268630_) || !trained(p, "lifeline") || !data(p).m_128471_("second_chance")) return; if (rewind(p, true)) e.setCanceled(true); }
    /**
     * Highest priority cancels incoming attacks during the post-return window, except sources in
     * the f_268738_ tag.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void grace(LivingAttackEvent e) { if (e.getEntity() instanceof ServerPlayer p && PROTECTED.getOrDefault(p.m_20148_(), 0L) > now(p) && !e.getSource().m_269533_(DamageTypeTags.f_268738_)) e.setCanceled(true); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * A teleport farther than the movement threshold discards an armed tape, unless the player is
     * inside rewind's own return.
     */
    @SubscribeEvent public static void teleport(EntityTeleportEvent e) { if (e.getEntity() instanceof ServerPlayer p && !RETURNING.contains(p.m_20148_()) && TAPES.containsKey(p.m_20148_()) && p.m_20182_().m_82557_(new Vec3(e.getTargetX(), e.getTargetY(), e.getTargetZ())) > 16) { TAPES.remove(p.m_20148_()); sync(p); } }
    /**
     * Copies the persistent loop compound onto the respawned player so charge, cooldowns and
     * Second Chance persist, then clears runtime state keyed to the old entity.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (e.getOriginal() instanceof ServerPlayer original && e.getEntity() instanceof ServerPlayer p) { if (original.getPersistentData().m_128441_(TAG)) p.getPersistentData().m_128365_(TAG, data(original).m_6426_()); clear(original); } }
    /**
     * Runs after fatal; Forge does not pass cancelled events to default subscribers, so this
     * clears state only when the death actually goes ahead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof ServerPlayer target) LoopNetwork.to(p, target, snapshot(target)); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract e) { if (e.getTarget() instanceof LoopEcho) { e.setCanceled(true); e.setCancellationResult(InteractionResult.FAIL); } }
    @SubscribeEvent public static void drop(LivingDropsEvent e) { if (e.getEntity() instanceof LoopEcho) { e.getDrops().clear(); e.setCanceled(true); } }
    /**
     * Discards every echo and empties all static state, since none of it survives a server
     * restart.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (LoopEcho echo : List.copyOf(ECHOES)) echo.m_146870_(); ECHOES.clear(); TAPES.clear(); PROTECTED.clear(); REPLAYING.clear(); RETURNING.clear(); }

    /**
     * The bare command prints status, converting frames to seconds by dividing by 20, e.g. 150
     * frames shows 7.5s; each subcommand name is passed straight to cast as the ability.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) { var root = Commands.m_82127_("timeloop").executes(c -> { ServerPlayer p = c.getSource().m_81375_(); Tape t = TAPES.get(p.m_20148_()); ShowtimePower.tell(p, t == null ? "Set the Moment, act, then Reprise. Inventory and world changes stay real." : "Recorded " + String.format(java.util.Locale.ROOT, "%.1f", t.frames.size() / 20F) + "s. " + (t.recording ? "Recording" : "Sealed") + "; Second Chance " + (data(p).m_128471_("second_chance") ? "armed" : "off")); return 1; }); for (String a : List.of("record", "reprise", "lifeline", "step", "crossfade", "fracture", "collapse", "cancel")) root.then(Commands.m_82127_(a).executes(c -> cast(c.getSource().m_81375_(), a))); e.getDispatcher().register(root); }
}
