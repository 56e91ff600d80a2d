/*
 * Runs the companion power's actions: cast sends an action name to a handler, which checks its
 * targets and inventory and then acts, charging a cooldown through paid only on success.
 * Per-player state lives in a compound under TAG in the player's persistent data, with timed
 * windows stored as absolute ticks and compared against now. pocket and catchArrow put objects
 * into server-wide storage under a token carried by a marble, and release turns a stored compound
 * back into an entity. Event handlers run the timed parts: arrow catching each tick, the softened
 * landing after escape, and clearing windows on logout and clone.
 */
package net.milator;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ready-only companion actions: throws, captures, catches and escape timing. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class CompressTricks {
    /**
     * Names that cast accepts; "capture" is handed off before the readiness and training checks,
     * and any unlisted name returns 0.
     */
    public static final List<String> ACTIONS = List.of("capture", "pocket", "pitch", "fan", "snap", "catch", "partial", "escape");
    /**
     * The event handlers act only on players whose persistent data already holds this key.
     */
    static final String TAG = "sbs_compress_tricks";
    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
    static long now(ServerPlayer p) { return CompressService.now(p); }
    /**
     * Needs a ready power, a trained action, and both this action's "cd_" deadline and the shared
     * "breath" deadline passed; missing keys read as 0, so a fresh player passes both time checks.
     */
    static boolean available(ServerPlayer p, String a) {
        return CompressService.ready(p) && CompressService.trained(p, a) && data(p).m_128454_("cd_" + a) <= now(p) && data(p).m_128454_("breath") <= now(p);
    }
    /**
     * The 4-tick "breath" gap blocks every action checked by available, so two actions cannot fire
     * on back-to-back ticks even when their own cooldowns allow it.
     */
    static void paid(ServerPlayer p, String a, int cd) {
        ShowtimePower.cooldown(p, data(p), a, cd); data(p).m_128356_("breath", now(p) + 4);
        p.m_21011_(InteractionHand.MAIN_HAND, true);
    }
    static void sound(ServerPlayer p, float pitch) {
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, pitch);
    }

    /**
     * Returns 1 if the action happened and 0 if not; a refused action charges no cooldown.
     */
    public static int cast(ServerPlayer p, String a) {
        if (a.equals("capture")) return CompressService.cast(p);
        if (!ACTIONS.contains(a) || !available(p, a)) return 0;
        return switch (a) {
            case "pocket" -> pocket(p);
            case "pitch" -> toss(p, 1);
            case "fan" -> toss(p, 3);
            case "snap" -> snap(p);
            case "catch" -> {
                // Opens a 30-tick window that tick polls for arrows, and resets the counter so up
                // to four arrows can be caught in it.
                data(p).m_128356_("catch_until", now(p) + 30);
                data(p).m_128405_("caught", 0); paid(p, a, 160);
                CompressEffect.trick(p.m_284548_(), p.m_146892_(), 3, 1.3f, Vec3.f_82478_, 0, -1); sound(p, 1.5f); yield 1;
            }
            case "partial" -> partial(p);
            case "escape" -> escape(p);
            default -> 0;
        };
    }

    /**
     * A prop is an untagged block item without a block entity whose block has a full collision
     * shape at the player's position; only props deal area knockback on release.
     */
    static boolean prop(ServerPlayer p, ItemStack s) {
        return s.m_41720_() instanceof BlockItem bi && !s.m_41782_() && !bi.m_40614_().m_49966_().m_155947_()
            && Block.m_49916_(bi.m_40614_().m_49966_().m_60812_(p.m_9236_(), p.m_20183_()));
    }

    /**
     * Packs the offhand stack into storage, or if the offhand is empty the nearest dropped item on
     * the look ray, and gives back a marble holding its token.
     */
    static int pocket(ServerPlayer p) {
        ItemStack held = p.m_21206_(); ItemEntity target = null;
        if (held.m_41619_()) {
            Vec3 a = p.m_146892_(), b = a.m_82549_(p.m_20154_().m_82490_(4));
            // 16 is 4 squared, matching the 4-block ray; each closer hit along the ray replaces
            // the target.
            double best = 16;
            // Only live items with no pickup delay that are unowned or dropped by this player
            // count; hitboxes grow by 0.35 so thin items are easier to hit.
            for (ItemEntity e : p.m_284548_().m_6443_(ItemEntity.class, p.m_20191_().m_82400_(4), e -> e.m_6084_() && !e.m_32063_() && (e.m_19749_() == null || e.m_19749_() == p)))
                if (e.m_20191_().m_82400_(0.35).m_82371_(a, b).isPresent() && a.m_82557_(e.m_20191_().m_82400_(0.35).m_82371_(a, b).get()) < best && ShowtimePower.clear(p, a, e.m_20182_())) { best = a.m_82557_(e.m_20191_().m_82400_(0.35).m_82371_(a, b).get()); target = e; }
            if (target != null) held = target.m_32055_();
        }
        // Marbles and stacks with block entity data are refused, so a marble never goes inside a
        // marble.
        if (held.m_41619_() || held.m_150930_(SidewaysMod.COMPRESS_MARBLE.get()) || held.m_41782_() && held.m_41783_().m_128441_("BlockEntityTag")) { CompressService.tell(p, "Put an object in your offhand, or look at a dropped item. Containers stay outside the trick."); return 0; }
        // A negative free-slot index means a full inventory; it is checked before anything is
        // stored.
        if (p.m_150109_().m_36062_() < 0) { CompressService.tell(p, "Make room for the marble first."); return 0; }
        // Props are capped at 16 and other items at their max stack size: 40 props give a marble
        // of 16, while 40 of an item that stacks to 64 give all 40.
        boolean isProp = prop(p, held); int count = Math.min(held.m_41613_(), isProp ? 16 : held.m_41741_());
        ItemStack object = held.m_41777_(); object.m_41764_(count);
        CompoundTag object_tag = new CompoundTag(); object_tag.m_128359_("sbs_kind", isProp ? "prop" : "item");
        object_tag.m_128365_("stack", object.m_41739_(new CompoundTag()));
        // The object is stored first so that its token can go into the marble.
        CompressStorage storage = CompressStorage.get(p.f_8924_); UUID token = storage.put(object_tag);
        ItemStack marble = CompressService.marble(token, count + " × " + held.m_41786_().getString());
        marble.m_41784_().m_128359_("kind", isProp ? "prop" : "item");
        // Only prop marbles carry a block state id; for other marbles the effect below reads 0
        // from the missing key.
        if (isProp) marble.m_41784_().m_128405_("block", Block.m_49956_(((BlockItem) held.m_41720_()).m_40614_().m_49966_()));
        // If the marble can't be added, the stored entry is removed so no token is left without a
        // marble, and the source stack is unchanged.
        if (!p.m_150109_().m_36054_(marble)) { storage.remove(token); return 0; }
        // The source loses only the packed count; a dropped item that is emptied is discarded.
        held.m_41774_(count); if (target != null && held.m_41619_()) target.m_146870_();
        CompressEffect.trick(p.m_284548_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(0.7)), 0, 0.6f, p.m_146892_(), marble.m_41783_().m_128451_("block"), p.m_19879_()); paid(p, "pocket", 20); sound(p, 1.8f); return 1;
    }

    /**
     * This player's live thrown marbles within 96 blocks; launch compares their number with the
     * configured cap.
     */
    static List<ThrownMarble> flying(ServerPlayer p) { return p.m_284548_().m_6443_(ThrownMarble.class, p.m_20191_().m_82400_(96), m -> m.m_19749_() == p && !m.m_213877_()); }
    /**
     * Tries the offhand, then the main hand, then the first inventory marble with a token; an
     * empty stack means there is none.
     */
    static ItemStack next(ServerPlayer p) {
        if (p.m_21206_().m_150930_(SidewaysMod.COMPRESS_MARBLE.get())) return p.m_21206_();
        if (p.m_21205_().m_150930_(SidewaysMod.COMPRESS_MARBLE.get())) return p.m_21205_();
        return p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(SidewaysMod.COMPRESS_MARBLE.get()) && s.m_41782_() && s.m_41783_().m_128403_("token")).findFirst().orElse(ItemStack.f_41583_);
    }
    static boolean launch(ServerPlayer p, ItemStack stack, float yaw, boolean command) {
        // Refuses if the stack has no token, the power is not ready, or the flying count has
        // reached the cap.
        if (stack.m_41619_() || !stack.m_41782_() || !stack.m_41783_().m_128403_("token") || !CompressService.ready(p) || flying(p).size() >= ServerConfig.i(ServerConfig.MARBLE_CAP)) return false;
        ThrownMarble m = new ThrownMarble(SidewaysMod.THROWN_MARBLE.get(), p.m_9236_()); m.m_5602_(p); m.m_6034_(p.m_20185_(), p.m_20188_() - .15, p.m_20189_()); m.m_37446_(stack.m_41777_()); m.arm(command); m.m_37251_(p, p.m_146909_(), p.m_146908_() + yaw, 0, 1.9f, .2f);
        // The stack shrinks only after the level accepts the entity, so a refused spawn keeps the
        // marble.
        if (!p.m_9236_().m_7967_(m)) return false; stack.m_41774_(1); return true;
    }
    static int toss(ServerPlayer p, int count) {
        int thrown = 0; boolean command = p.m_6144_() && CompressService.trained(p, "snap");
        // Yaw offset is (i - 1) * 7, so a fan spreads -7, 0 and 7 degrees while a pitch flies
        // straight; throwing stops at the first failure.
        for (int i = 0; i < count; i++) if (launch(p, next(p), count == 1 ? 0 : (i - 1) * 7, command)) thrown++; else break;
        if (thrown == 0) { CompressService.tell(p, "Prepare a marble first. At most twelve may be in play nearby."); return 0; }
        // Pitch costs 10 ticks and fan 70, charged once no matter how many marbles left the hand.
        paid(p, count == 1 ? "pitch" : "fan", count == 1 ? 10 : 70); p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.65f, count == 1 ? 1.3f : 0.9f); return 1;
    }
    static int snap(ServerPlayer p) {
        // 1024 is 32 squared, since the distance is compared squared; the cap bounds how many open
        // at once.
        List<ThrownMarble> chosen = flying(p).stream().filter(m -> p.m_20280_(m) <= 1024 && ShowtimePower.clear(p, p.m_146892_(), m.m_20182_()))
            .limit(ServerConfig.i(ServerConfig.MARBLE_CAP)).toList();
        if (chosen.isEmpty()) { CompressService.tell(p, "No visible marbles to open within 32 blocks."); return 0; }
        for (ThrownMarble m : chosen) m.finish(m.m_20182_());
        paid(p, "snap", 30); CompressEffect.trick(p.m_284548_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(0.45)), 4, 0.5f, Vec3.f_82478_, 0, p.m_19879_()); sound(p, 1.9f); return 1;
    }
    static int partial(ServerPlayer p) {
        LivingEntity e = ShowtimePower.aim(p, 3.5, .15); if (e == null || CompressService.captured(e)) return 0;
        // If the hit is refused, no effects or cooldown follow.
        if (!e.m_6469_(p.m_269291_().m_269075_(p), e instanceof Player ? 6f : 18f)) return 0;
        e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0)); e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 1));
        CompressEffect.trick(p.m_284548_(), ShowtimePower.center(e), 2, Math.min(1.4f, e.m_20205_()), p.m_146892_(), 0, e.m_19879_()); paid(p, "partial", 100); sound(p, 0.85f); return 1;
    }
    /**
     * Refused while riding, sleeping or airborne. The look is flattened to horizontal and
     * normalized; looking straight up or down leaves it near zero, so (0, 0, 1) is used instead.
     */
    static int escape(ServerPlayer p) {
        // step backward relative to facing; sneaking steps forward instead.
        if (p.m_20159_() || p.m_5803_() || !p.m_20096_()) return 0; Vec3 h = p.m_20154_().m_82542_(1, 0, 1); if (h.m_82556_() < 1.0e-6) h = new Vec3(0, 0, 1); Vec3 v = h.m_82541_().m_82490_(p.m_6144_() ? 1 : -1);
        // The box moved 0.6 along the step and raised 0.25 must be free; launch speed is 1.15
        // times the unit step plus 0.52 upward, and the motion packet makes the client move at
        // once.
        if (!p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(v.m_82490_(.6)).m_82386_(0, .25, 0))) return 0; p.m_20256_(v.m_82490_(1.15).m_82520_(0, .52, 0)); p.f_19864_ = true; p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
        // The 40-tick landing window lets fall remove 5 blocks of fall distance, once.
        data(p).m_128356_("landing", now(p) + 40); CompressEffect.trick(p.m_284548_(), p.m_20182_().m_82520_(0, .6, 0), 5, 1.1f, p.m_146892_(), 0, p.m_19879_()); paid(p, "escape", 120); p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 0.9f, 0.8f); return 1;
    }
    static boolean catchArrow(ServerPlayer p, AbstractArrow arrow) {
        // Takes only plain arrows shot by someone else and moving faster than 0.2 blocks per tick,
        // only if a living owner passes ShowtimePower.target, and only with a free slot.
        if (!(arrow instanceof Arrow) || arrow.m_19749_() == p || arrow.m_20184_().m_82556_() < 0.04 || arrow.m_19749_() instanceof LivingEntity owner && !ShowtimePower.target(p, owner) || p.m_150109_().m_36062_() < 0) return false;
        // The arrow must be heading toward the eyes (positive dot product), lie roughly ahead
        // (cosine to the look above 0.1) and be in sight.
        Vec3 toward = p.m_146892_().m_82546_(arrow.m_20182_()); if (arrow.m_20184_().m_82526_(toward) <= 0 || p.m_20154_().m_82526_(arrow.m_20182_().m_82546_(p.m_146892_()).m_82541_()) < .1 || !ShowtimePower.clear(p, p.m_146892_(), arrow.m_20182_())) return false;
        // The arrow's saved data becomes the stored object; if saving fails, nothing is caught.
        CompoundTag object = new CompoundTag(), tag = new CompoundTag(); if (!arrow.m_20223_(tag)) return false; object.m_128359_("sbs_kind", "arrow"); object.m_128365_("entity", tag);
        CompressStorage storage = CompressStorage.get(p.f_8924_); UUID token = storage.put(object); ItemStack marble = CompressService.marble(token, "Caught arrow"); marble.m_41784_().m_128359_("kind", "arrow");
        if (!p.m_150109_().m_36054_(marble)) { storage.remove(token); return false; }
        // The arrow is discarded only after its marble is in the inventory.
        CompressEffect.trick(p.m_284548_(), arrow.m_20182_(), 0, 0.45f, p.m_146892_(), 0, p.m_19879_()); arrow.m_146870_(); return true;
    }

    /**
     * Returns false, leaving storage and the marble as they were, whenever the object cannot be
     * spawned at the given position.
     */
    static boolean release(ServerPlayer p, ItemStack gun, Vec3 at, CompoundTag o, UUID token, boolean knockback) {
        String kind = o.m_128461_("sbs_kind");
        if (kind.equals("arrow")) {
            // Refuses while any level still has an entity with the saved UUID, so the same arrow
            // can't exist twice.
            CompoundTag tag = o.m_128469_("entity"); if (tag.m_128403_("UUID")) for (ServerLevel level : p.f_8924_.m_129785_()) if (level.m_8791_(tag.m_128342_("UUID")) != null) return false;
            Entity entity = EntityType.m_20645_(tag.m_6426_(), p.m_284548_(), e -> e); if (!(entity instanceof Arrow arrow)) return false; arrow.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
            // Relaunched as the player's own at 2.6 along the look, with pickup barred, no crit
            // and base damage 3.5; it must sit inside the border and be free of collisions before
            // it is added.
            arrow.m_5602_(p); arrow.m_20256_(p.m_20154_().m_82490_(2.6)); arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED; arrow.m_36762_(false); arrow.m_36781_(3.5); if (!p.m_9236_().m_6857_().m_61935_(arrow.m_20191_()) || !p.m_9236_().m_45786_(arrow) || !p.m_284548_().m_7967_(arrow)) return false;
        } else if (kind.equals("item") || kind.equals("prop")) {
            // Needs a non-empty stack, a height within the level's build range and a block inside
            // the border.
            ItemStack stack = ItemStack.m_41712_(o.m_128469_("stack")); if (stack.m_41619_() || at.f_82480_ < p.m_9236_().m_141937_() || at.f_82480_ > p.m_9236_().m_151558_() || !p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(at))) return false;
            ItemEntity item = new ItemEntity(p.m_9236_(), at.f_82479_, at.f_82480_ + .15, at.f_82481_, stack); item.m_20334_(0, .15, 0); item.m_32060_(); if (!p.m_284548_().m_7967_(item)) return false;
        } else return false;
        // Reached only after a spawn succeeds; the token then leaves storage and one marble is
        // used up.
        CompressStorage.get(p.f_8924_).remove(token); gun.m_41774_(1); if (kind.equals("prop")) {
            ItemStack stack = ItemStack.m_41712_(o.m_128469_("stack")); int state = stack.m_41720_() instanceof BlockItem bi ? Block.m_49956_(bi.m_40614_().m_49966_()) : 0;
            // The burst scales with the stack: 16 props give 0.65 + 16 * 0.045 = 1.37.
            CompressEffect.trick(p.m_284548_(), at.m_82520_(0, .6, 0), 1, .65f + Math.min(16, stack.m_41613_()) * .045f, Vec3.f_82478_, state, -1);
            if (knockback) {
                // Bonus damage for non-players: 16 props add 10.4, for 24.4 in total; players take
                // a flat 8.
                float largestSize = Math.min(16, stack.m_41613_()) * .65f;
                for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(2.7), e -> ShowtimePower.target(p, e)).stream().sorted(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(at))).limit(8).toList()) {
                    // The box corners reach past 2.7, so the squared distance is checked again;
                    // knockback pushes away from the given position, and only after a hit lands.
                    if (e.m_20182_().m_82557_(at) < 2.7 * 2.7 && ShowtimePower.clear(p, at.m_82520_(0, .2, 0), ShowtimePower.center(e)) && e.m_6469_(p.m_269291_().m_269390_(p, p), e instanceof Player ? 8f : 14f + largestSize)) e.m_147240_(0.85, at.f_82479_ - e.m_20185_(), at.f_82481_ - e.m_20189_());
                }
            }
        } else CompressEffect.trick(p.m_284548_(), at, 1, .6f, Vec3.f_82478_, 0, -1);
        sound(p, .85f); return true;
    }

    /**
     * The burst is sized at 0.6 of the target's height, kept between 0.45 and 2.
     */
    static void captureFx(ServerPlayer p, LivingEntity target) { CompressEffect.trick(p.m_284548_(), target.m_20191_().m_82399_(), 0, Math.max(.45f, Math.min(2f, target.m_20206_() * .6f)), p.m_146892_().m_82549_(p.m_20154_().m_82490_(.55)), 0, target.m_19879_()); sound(p, 1.65f); p.m_21011_(InteractionHand.MAIN_HAND, true); }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || !p.getPersistentData().m_128441_(TAG)) return;
        // Nothing more is done once the catch window has passed.
        CompoundTag d = data(p); if (d.m_128454_("catch_until") <= now(p)) return;
        // Losing readiness or training closes the window early.
        if (!CompressService.ready(p) || !CompressService.trained(p, "catch")) { d.m_128473_("catch_until"); return; }
        // Scans on even ticks only, trying at most 16 nearby arrows.
        if (p.f_19797_ % 2 != 0) return; int caught = d.m_128451_("caught");
        for (AbstractArrow arrow : p.m_284548_().m_45976_(AbstractArrow.class, p.m_20191_().m_82400_(3.2)).stream().limit(16).toList())
            if (caught < 4 && catchArrow(p, arrow)) caught++;
        // The count carries over between scans; reaching 4 closes the window.
        d.m_128405_("caught", caught); if (caught >= 4) d.m_128473_("catch_until");
    }
    /**
     * Needs a ready power with a holder and an open landing window; the fall loses 5 blocks but
     * never goes below 0, and the window is used up.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG) && CompressService.ready(p) && CompressService.holder(p) != null && data(p).m_128454_("landing") > now(p)) { e.setDistance(Math.max(0, e.getDistance() - 5)); data(p).m_128473_("landing"); } }
    /**
     * The windows hold absolute ticks, so they are cleared when the player leaves.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) { data(p).m_128473_("catch_until"); data(p).m_128473_("landing"); } }
    /**
     * Copies the original's compound to the new player entity, dropping the catch and landing
     * windows.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { CompoundTag d = e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); d.m_128473_("catch_until"); d.m_128473_("landing"); e.getEntity().getPersistentData().m_128365_(TAG, d); }
}
