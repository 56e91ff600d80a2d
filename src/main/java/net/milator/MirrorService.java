/*
 * Runs the Mirror Gun power: it places glass panes on walls, pairs two of them into a linked
 * portal, fires a beam that passes through or bounces off the player's own panes, shatters panes,
 * and tears everything down when the owner stops qualifying. Each player's Session holds four pane
 * slots, and SURFACES indexes every live pane by id so that the ray and aim scans can find it.
 * Placement runs through place, then valid, then placeAt, which builds a Surface, gets portal
 * entities from MirrorCompat, spawns a frame and records the pane in both maps. Player ticks call
 * advance, which drops expired or unsupported panes and rebuilds any surviving linked pane as a
 * standalone mirror. remove only clears SURFACES and the entities, so callers must also null the
 * session slot.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class MirrorService {
    /**
     * Key passed to ShowtimePower for the readiness and training checks.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs:mirror_master");
    /**
     * Full pane size; intersect tests against half of each value, which is 0.9 across and 1.5 up.
     */
    public static final double WIDTH = 1.8, HEIGHT = 3.0;
    /**
     * Keyed by owner UUID; placeAt creates an entry on first use and clear removes it.
     */
    static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Insertion-ordered, so ray and aimed scan panes in placement order, and because their
     * comparisons are strict, an earlier pane wins a tie.
     */
    static final Map<UUID, Surface> SURFACES = new LinkedHashMap<>();
    /**
     * True when the gun is in either hand stack checked first or, for players, in inventory slots
     * 0 through 8.
     */
    public static boolean carried(LivingEntity e) {
        if (e.m_21205_().m_150930_(SidewaysMod.MIRROR_GUN.get()) || e.m_21206_().m_150930_(SidewaysMod.MIRROR_GUN.get())) return true;
        if (e instanceof Player p) for (int i = 0; i < 9; i++) if (p.m_150109_().m_8020_(i).m_150930_(SidewaysMod.MIRROR_GUN.get())) return true;
        return false;
    }
    /**
     * Returns the first of the two hand stacks that is the gun, or the shared empty stack when
     * neither is.
     */
    public static ItemStack gun(Player p) { return p.m_21205_().m_150930_(SidewaysMod.MIRROR_GUN.get()) ? p.m_21205_() : (p.m_21206_().m_150930_(SidewaysMod.MIRROR_GUN.get()) ? p.m_21206_() : ItemStack.f_41583_); }
    static long now(ServerPlayer p) { return ShowtimePower.now(p); }
    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, "sbs_mirror_master"); }
    /**
     * A gun that sits only in slots 0 through 8 passes carried but fails the held-stack check, so
     * it is not ready.
     */
    static boolean ready(ServerPlayer p) { return carried(p) && ShowtimePower.ready(p, POWER) && !gun(p).m_41619_() && ServerConfig.on(ServerConfig.MIRROR_ENABLED); }
    static boolean trained(ServerPlayer p, String s) { return ShowtimePower.trained(p, POWER, s); }
    /**
     * Null-safe; ids tracked by MirrorRealmService also count as live.
     */
    public static boolean live(UUID id) { return id != null && (SURFACES.containsKey(id) || MirrorRealmService.live(id)); }
    /**
     * floorMod folds any stored int into 0 to 3, so -1 maps to 3 ("The Looking Glass") and 4 maps
     * to 0.
     */
    public static String modeName(ItemStack s) { return switch (Math.floorMod(s.m_41784_().m_128451_("MirrorMode"), 4)) { case 1 -> "Looking Glass"; case 2 -> "Refractor"; case 3 -> "The Looking Glass"; default -> "Linked Glass"; }; }
    static void tell(ServerPlayer p, String s) { ShowtimePower.tell(p, s); }
    /**
     * Damages the gun by n; the break callback picks the hand by comparing stack identity with the
     * first hand stack.
     */
    static void wear(ServerPlayer p, int n) { var g = gun(p); if (!g.m_41619_()) g.m_41622_(n, p, a -> a.m_21190_(p.m_21205_() == g ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND)); }
    static boolean dependency(ServerPlayer p) { if (MirrorCompat.available()) return true; tell(p, "Mirror portals need Immersive Portals 3.0.7 (Forge) + Cloth Config on server and clients."); return false; }
    /**
     * b is the centre of a 3 x 3 wall on face f. The first test rejects vertical faces, rows too
     * near the bottom or top build limits, and centres farther than range plus 2. With a range of
     * 32, that limit is 34 blocks, compared as a squared distance of 1156.
     */
    static boolean valid(ServerPlayer p, BlockPos b, Direction f, boolean right) {
        if (f.m_122434_() == Direction.Axis.Y || b.m_123342_() <= p.m_9236_().m_141937_() + 1 || b.m_123342_() >= p.m_9236_().m_151558_() - 2 || p.m_20238_(Vec3.m_82512_(b)) > Math.pow(ServerConfig.i(ServerConfig.MIRROR_RANGE) + 2, 2)) return false;
        // side runs across the face, so the grid covers side offsets -1 to 1 and heights -1 to 1.
        Direction side = f.m_122427_(); ServerLevel l = p.m_284548_();
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) {
            BlockPos c = b.m_5484_(side, x).m_6630_(y);
            if (!l.m_46805_(c) || !l.m_6857_().m_61937_(c)) return false;
            var s = l.m_8055_(c);
            // && binds tighter than ||, so the negative-hardness rejection applies only outside
            // the realm dimension; block entities and any fluid always reject a cell.
            if (!s.m_60838_(l, c) || s.m_60800_(l, c) < 0 && !l.m_46472_().equals(MirrorRealmService.REALM) || l.m_7702_(c) != null || !l.m_6425_(c).m_76178_()) return false;
             BlockPos mount = c.m_121945_(f);
            // The block in front of each cell must have an empty collision shape and no fluid,
            // which leaves room for the pane.
            if (!l.m_46805_(mount) || !l.m_8055_(mount).m_60812_(l, mount).m_83281_() || !l.m_6425_(mount).m_76178_()) return false;
            // When right is false the permission checks are skipped; place calls valid that way
            // only to choose its message, and placeAt calls it again with true.
            if (right && (!p.m_36204_(c, f, gun(p)) || !l.m_7966_(p, c))) return false;
        }
        if (right) {
            // The hit point is the face centre: the block centre plus half of the normal.
            var hit = new BlockHitResult(Vec3.m_82512_(b).m_82549_(Vec3.m_82528_(f.m_122436_()).m_82490_(0.5)), f, b, false);
            var event = ForgeHooks.onRightClickBlock(p, p.m_21205_() == gun(p) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, b, hit);
            if (event.isCanceled() || event.getUseItem() == Event.Result.DENY) return false;
        }
        return true;
    }
    /**
     * Re-checks only the wall cells and the space in front of them, without range, build-limit or
     * permission tests, so advance and unlink can call it on every check.
     */
    static boolean supported(Surface s) {
        Direction side = s.face.m_122427_();
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) {
            BlockPos c = s.block.m_5484_(side, x).m_6630_(y);
            if (!s.level.m_46805_(c) || !s.level.m_8055_(c).m_60838_(s.level, c)) return false;
            BlockPos mount = c.m_121945_(s.face);
            if (!s.level.m_8055_(mount).m_60812_(s.level, mount).m_83281_() || !s.level.m_6425_(mount).m_76178_()) return false;
        }
        return true;
    }
    /**
     * s.frame is set only if spawning succeeds, so it can stay null and callers test it.
     */
    static void frame(Surface s, int kind) { var f = (MirrorSurface) SidewaysMod.MIRROR_SURFACE.get().m_20615_(s.level); f.configure(s, kind); if (s.level.m_7967_(f)) s.frame = f; }
    /**
     * Does not touch session slots; each caller nulls the slot itself.
     */
    static void remove(Surface s) { if (s == null) return; SURFACES.remove(s.id); if (s.core != null) s.core.m_146870_(); if (s.frame != null) s.frame.m_146870_(); s.linked = null; }
    /**
     * After a linked pane is lost, turns each remaining pane in slots 0 and 1 into a standalone
     * mirror with a fresh core. A pane that is no longer supported, or whose core cannot be made,
     * is removed. Frame kind 0 or 1 marks an unlinked pane, while slot + 3 marks a linked one.
     */
    static void unlink(Session s) { for (int i = 0; i < 2; i++) if (s.panes[i] != null) {
        var g = s.panes[i];
        if (!supported(g)) { s.panes[i] = null; remove(g); continue; }
        if (g.core != null) g.core.m_146870_(); g.linked = null; g.core = MirrorCompat.mirror(g);
        if (g.core == null) { s.panes[i] = null; remove(g); } else if (g.frame != null) g.frame.kind(i);
    } }
    static int place(ServerPlayer p, boolean looking) {
        if (!dependency(p)) return 0;
        // The pick ray starts at the eye, runs along the look vector for the configured range and
        // ignores fluids.
        Vec3 e = p.m_146892_(); var hit = p.m_9236_().m_45547_(new ClipContext(e, e.m_82549_(p.m_20154_().m_82490_(ServerConfig.i(ServerConfig.MIRROR_RANGE))), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (hit.m_6662_() != HitResult.Type.BLOCK || !valid(p, hit.m_82425_(), hit.m_82434_(), false)) { tell(p, "Aim at the middle of a clear, flat 3 x 3 wall. Leave room in front."); return 0; }
        return placeAt(p, hit.m_82425_(), hit.m_82434_(), looking);
    }
    static int placeAt(ServerPlayer p, BlockPos b, Direction f, boolean looking) {
        // Fails silently here; the caller has already shown the aiming hint for bad walls.
        if (!ready(p) || !MirrorCompat.available() || !valid(p, b, f, true)) return 0;
        Session s = SESSIONS.computeIfAbsent(p.m_20148_(), id -> new Session());
        // A looking glass takes slot 2, or slot 3 once 2 is used, so further looking glasses keep
        // replacing slot 3. Linked glass alternates through next: 0, then 1, then 0.
        int slot = looking ? (s.panes[2] == null ? 2 : 3) : s.next; var old = s.panes[slot];
        // The server-wide cap applies only when filling an empty slot; replacing an old pane does
        // not raise the count.
        if (old == null && MirrorRealmService.controlledCount() >= ServerConfig.i(ServerConfig.MIRROR_WORLD)) { tell(p, "The server's mirror limit has been reached."); return 0; }
        Surface made = new Surface(p, b, f, slot);
        if (MirrorRealmService.overlap(made, old)) { tell(p, "That pane would overlap another mirror."); return 0; }
        // The partner is the opposite linked slot; looking glasses never pair.
        Surface other = looking ? null : s.panes[1 - slot];
        // Both panes must share a level and be within the link distance. With a link of 16,
        // centres up to 256 squared apart pass.
        if (other != null && (other.level != made.level || other.center.m_82557_(made.center) > Math.pow(ServerConfig.i(ServerConfig.MIRROR_LINK), 2))) { tell(p, "Link the second pane in the same dimension and within " + ServerConfig.i(ServerConfig.MIRROR_LINK) + " blocks."); return 0; }
        if (other != null) {
            // pair must yield exactly two entities: the first for the new pane and the second for
            // its partner. The old pane is removed only after this succeeds, so a failure leaves
            // the earlier panes in place.
            List<Entity> pair = MirrorCompat.pair(made, other); if (pair.size() != 2) { tell(p, "The mirror link could not open."); return 0; }
            // The partner takes the new pane's expiry, so both panes of a pair run out together.
            if (other.core != null) other.core.m_146870_(); remove(old); made.core = pair.get(0); other.core = pair.get(1); made.linked = other; other.linked = made; other.expires = made.expires; if (other.frame != null) other.frame.kind(other.slot + 3);
        } else { made.core = MirrorCompat.mirror(made); if (made.core == null) return 0; remove(old); }
        // Frame kind is 2 for a looking glass, the slot for a lone linked pane, or slot + 3 once
        // paired; next flips only for linked placements.
        s.panes[slot] = made; SURFACES.put(made.id, made); frame(made, looking ? 2 : other == null ? slot : slot + 3); if (!looking) s.next = 1 - slot; wear(p, looking ? 3 : 2);
        MirrorNetwork.ray(p, p.m_146892_(), made.center, 0); p.m_9236_().m_5594_(null, b, SoundEvents.f_144243_, SoundSource.PLAYERS, .65F, looking ? 1.6F : slot == 0 ? 1.1F : 1.35F);
        tell(p, looking ? "Looking glass set." : other != null ? "The glass is open. Step through." : "First pane set. Fire at the other wall.");
        return 1;
    }
    // Distance along d at which the ray enters the pane's front face, or infinity if it misses.
    static double intersect(Vec3 o, Vec3 d, Surface s, double max) {
        // A negative dot product means the ray comes at the front; grazing rays and rays from
        // behind miss.
        double frontFacing = d.m_82526_(s.normal); if (frontFacing >= -1.0E-5) return Double.POSITIVE_INFINITY;
        // t is the distance to the plane. For example, an origin 3 blocks in front moving straight
        // at the pane gives (-3) / (-1) = 3. The 0.02 floor stops a beam that leaves a pane from
        // hitting that pane again.
        double t = s.center.m_82546_(o).m_82526_(s.normal) / frontFacing; if (t < .02 || t > max) return Double.POSITIVE_INFINITY;
        Vec3 h = o.m_82549_(d.m_82490_(t)).m_82546_(s.center);
        // Height is measured on world y directly, because valid allows only horizontal normals.
        return Math.abs(h.m_82526_(s.right())) <= WIDTH / 2 && Math.abs(h.f_82480_) <= HEIGHT / 2 ? t : Double.POSITIVE_INFINITY;
    }
    /**
     * Computes d minus twice (d·n)n; for example, d = (0.6, 0, -0.8) with n = (0, 0, 1) becomes
     * (0.6, 0, 0.8).
     */
    static Vec3 reflect(Vec3 d, Vec3 n) { return d.m_82546_(n.m_82490_(2 * d.m_82526_(n))).m_82541_(); }
    static int ray(ServerPlayer p) {
        // The cooldown is stored as an absolute time under "ray_at", and the gun wears even if
        // nothing is hit.
        if (data(p).m_128454_("ray_at") > now(p)) return 0; data(p).m_128356_("ray_at", now(p) + MutationService.cooldown(p, 16)); wear(p, 1);
        Vec3 origin = p.m_146892_(), dir = p.m_20154_(); double left = 48; HashSet<UUID> bounced = new HashSet<>();
        // The beam has 48 blocks in total and at most four segments.
        for (int n = 0; n < 4 && left > .1; n++) {
            Vec3 end = origin.m_82549_(dir.m_82490_(left)); double blockT = origin.m_82554_(p.m_9236_().m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_());
            // Only the player's own panes in this level that this beam has not yet used are
            // tested. The 0.04 margin lets a pane mounted on the very block that stopped the
            // segment still catch it.
            Surface mirror = null; for (var s : SURFACES.values()) if (s.owner.equals(p.m_20148_()) && s.level == p.m_9236_() && !bounced.contains(s.id)) { double t = intersect(origin, dir, s, blockT + .04); if (t < blockT + .04) { blockT = t; mirror = s; } }
            LivingEntity target = null; double entityT = blockT;
            // Candidates come from a box around the segment; each hitbox is grown by 0.13 and
            // clipped, and the nearest one closer than the block or mirror wins.
            for (var org : p.m_284548_().m_6443_(LivingEntity.class, new AABB(origin, origin.m_82549_(dir.m_82490_(blockT))).m_82400_(.2), e -> ShowtimePower.target(p, e))) { var hit = org.m_20191_().m_82400_(.13).m_82371_(origin, origin.m_82549_(dir.m_82490_(blockT))); if (hit.isPresent() && origin.m_82554_(hit.get()) < entityT) { entityT = origin.m_82554_(hit.get()); target = org; } }
            // The first entity hit ends the beam. Damage is 14 when trained in focus and 10
            // otherwise, times 0.65 against players, so 10 becomes 6.5.
            if (target != null) { MirrorNetwork.ray(p, origin, origin.m_82549_(dir.m_82490_(entityT)), 1); target.m_6469_(p.m_269291_().m_269104_(p, p), (trained(p, "focus") ? 14 : 10) * (target instanceof Player ? .65F : 1)); return 1; }
            // left shrinks by each segment's length; a segment that ends on a block rather than a
            // pane stops the beam.
            end = origin.m_82549_(dir.m_82490_(blockT)); MirrorNetwork.ray(p, origin, end, 1); left -= blockT; if (mirror == null) break; bounced.add(mirror.id);
            // A linked pane carries the beam out of its partner; an unlinked one reflects it.
            if (mirror.linked != null) { Surface entry = mirror, exit = mirror.linked; Vec3 local = end.m_82546_(entry.center); origin = exit.center.m_82549_(exit.right().m_82490_(-local.m_82526_(entry.right()))).m_82520_(0, local.f_82480_, 0).m_82549_(exit.normal.m_82490_(.04)); dir = exit.right().m_82490_(-dir.m_82526_(entry.right())).m_82520_(0, dir.f_82480_, 0).m_82549_(exit.normal.m_82490_(-dir.m_82526_(entry.normal))).m_82541_(); bounced.add(exit.id); }
            else { dir = reflect(dir, mirror.normal); origin = end.m_82549_(mirror.normal.m_82490_(.035)); }
        } return 1;
    }
    /**
     * Picks the nearest of the player's panes along the look within 48 blocks; blocks in between
     * are not checked.
     */
    static Surface aimed(ServerPlayer p) {
        Vec3 o = p.m_146892_(), d = p.m_20154_(); double best = 48; Surface result = null;
        for (var s : SURFACES.values()) if (s.owner.equals(p.m_20148_()) && s.level == p.m_9236_()) { double t = intersect(o, d, s, best); if (t < best) { best = t; result = s; } }
        return result;
    }
    static int shatter(ServerPlayer p, boolean active) {
        Surface s = aimed(p); if (s == null) return 0;
        if (active) {
            // Shatter costs a 180-tick base cooldown and 4 wear. It deals 12 damage to targets
            // within 4 blocks that have a clear line from just in front of the pane.
            if (data(p).m_128454_("shatter_at") > now(p)) return 0; data(p).m_128356_("shatter_at", now(p) + MutationService.cooldown(p, 180)); wear(p, 4);
            for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, new AABB(s.center, s.center).m_82400_(4), e -> ShowtimePower.target(p, e))) if (ShowtimePower.clear(p, s.center.m_82549_(s.normal.m_82490_(.1)), e.m_20191_().m_82399_())) e.m_6469_(p.m_269291_().m_269104_(p, p), 12);
        }
        // Losing slot 0 or 1 turns the other linked pane back into a lone mirror, while slots 2
        // and 3 stand alone.
        MirrorNetwork.ray(p, s.center, s.center.m_82520_(0, 1, 0), 2); Session session = SESSIONS.get(p.m_20148_()); session.panes[s.slot] = null; remove(s); if (s.slot < 2) unlink(session);
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, .8F, .8F); return 1;
    }
    public static int use(ServerPlayer p, InteractionHand h) {
        // The 5-tick item cooldown starts before the hand stack is checked, so even a use that
        // fails afterwards starts it.
        if (!ready(p) || p.m_36335_().m_41519_(SidewaysMod.MIRROR_GUN.get())) return 0; p.m_36335_().m_41524_(SidewaysMod.MIRROR_GUN.get(), 5); var stack = p.m_21120_(h);
        if (!stack.m_150930_(SidewaysMod.MIRROR_GUN.get())) return 0;
        // Sneak-use only advances the mode stored on the stack, wrapping from 3 back to 0.
        if (p.m_6144_()) { stack.m_41784_().m_128405_("MirrorMode", Math.floorMod(stack.m_41784_().m_128451_("MirrorMode") + 1, 4)); p.m_150109_().m_6596_(); tell(p, modeName(stack)); return 1; }
        // Mode 3 opens the realm, mode 2 fires the ray, mode 1 places a looking glass and mode 0
        // places linked glass.
        int m = Math.floorMod(stack.m_41784_().m_128451_("MirrorMode"), 4); return m == 3 ? MirrorRealmService.open(p) : m == 2 ? ray(p) : place(p, m == 1);
    }
    public static int cast(ServerPlayer p, String id) {
        // clear skips the readiness and training checks, so it still works after the power is
        // lost.
        if (id.equals("clear")) { MirrorRealmService.clearPortable(p); clear(p); return 1; }
        if (!ready(p) || !trained(p, id)) return 0;
        return switch (id) { case "link" -> place(p, false); case "mirror" -> place(p, true); case "realm" -> MirrorRealmService.open(p); case "ray" -> ray(p); case "shatter" -> shatter(p, true); case "recall" -> shatter(p, false); case "cycle" -> { var st = gun(p); st.m_41784_().m_128405_("MirrorMode", Math.floorMod(st.m_41784_().m_128451_("MirrorMode") + 1, 4)); tell(p, modeName(st)); yield 1; } default -> 0; };
    }
    public static void clear(ServerPlayer p) { Session s = SESSIONS.remove(p.m_20148_()); if (s != null) for (Surface g : s.panes) remove(g); }
    static void advance(ServerPlayer p) {
        // Runs every tenth tick. Death, no longer carrying the gun, a config switch-off or
        // dampening drops the whole session.
        Session s = SESSIONS.get(p.m_20148_()); if (s == null || p.f_19797_ % 10 != 0) return; if (!p.m_6084_() || !carried(p) || !ServerConfig.on(ServerConfig.MIRROR_ENABLED) || Dampening.blocked(p, POWER)) { clear(p); return; }
        // A pane goes when its time is up, its core is missing or removed, or its wall no longer
        // supports it; a lost linked pane also rebuilds its partner.
        for (int i = 0; i < s.panes.length; i++) if (s.panes[i] != null && (now(p) >= s.panes[i].expires || s.panes[i].core == null || s.panes[i].core.m_213877_() || !supported(s.panes[i]))) { var dead = s.panes[i]; s.panes[i] = null; remove(dead); if (i < 2) unlink(s); }
    }
    /**
     * Only the END phase and server players count.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) advance(p); }
    /**
     * Logging out, dying and changing dimension all drop every pane the player owns.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    // Mirror entities saved to disk belong to sessions that no longer exist.
    @SubscribeEvent public static void stale(EntityJoinLevelEvent e) { if (!e.getLevel().f_46443_ && e.loadedFromDisk() && e.getEntity().getPersistentData().m_128403_("sbs_mirror_owner")) e.setCanceled(true); }
    /**
     * Iterates over a copy because remove deletes entries from SURFACES.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Surface s : List.copyOf(SURFACES.values())) remove(s); SESSIONS.clear(); SURFACES.clear(); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("mirror").executes(s -> { tell(s.getSource().m_81375_(), "Hold the Mirror Gun. Right-click fires; sneak-use cycles Linked Glass / Looking Glass / Refractor."); return 1; });
        // Each subcommand routes through cast, so it goes through the same checks as the keyed
        // powers.
        for (String id : List.of("link", "mirror", "ray", "shatter", "recall", "clear", "cycle", "realm")) root.then(Commands.m_82127_(id).executes(s -> cast(s.getSource().m_81375_(), id)));
        // repair requires permission level 2 and takes a single target player.
        root.then(Commands.m_82127_("repair").requires(s -> s.m_6761_(2)).then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(s -> MirrorRealmService.repair(EntityArgument.m_91474_(s, "player")))));
        e.getDispatcher().register(root);
    }
    /**
     * One placed pane, with fixed geometry and mutable links to its portal entities.
     */
    public static final class Surface {
        final UUID id = UUID.randomUUID(), owner;
        final ServerLevel level;
        final BlockPos block;
        final Direction face;
        final Vec3 center, normal;
        final int slot;
        /**
         * core is the portal entity, frame is the visible frame, linked is the partner pane, and
         * expires is an absolute game time in ticks.
         */
        Entity core; MirrorSurface frame; Surface linked; long expires;
        Surface(ServerPlayer p, BlockPos b, Direction f, int slot) { this(p.m_20148_(), p.m_284548_(), b, f, slot); }
        Surface(UUID owner, ServerLevel level, BlockPos b, Direction f, int slot) {
            // The centre sits 0.512 out from the block centre, which is 0.012 in front of the
            // face.
            this.owner = owner; this.level = level; block = b.m_7949_(); face = f; this.slot = slot; normal = Vec3.m_82528_(f.m_122436_()); center = Vec3.m_82512_(b).m_82549_(normal.m_82490_(.512));
            // The lifetime is converted at 20 ticks per second, so 30 seconds adds 600 ticks.
            expires = level.m_7654_().m_129783_().m_46467_() + 20L * ServerConfig.i(ServerConfig.MIRROR_SECONDS);
        }
        /**
         * Turns the normal a quarter turn about the vertical: (0,0,1) gives (1,0,0) and (1,0,0)
         * gives (0,0,-1).
         */
        Vec3 right() { return new Vec3(normal.f_82481_, 0, -normal.f_82479_); }
    }
    /**
     * Slots 0 and 1 hold the linked pair and slots 2 and 3 hold looking glasses; next is the
     * linked slot to fill next.
     */
    static final class Session { final Surface[] panes = new Surface[4]; int next; }
}
