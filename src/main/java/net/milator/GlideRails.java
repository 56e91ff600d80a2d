/*
 * Persists anchored glide routes for the whole server as saved data and implements the commands
 * that anchor, extend, list and remove them. save turns the player's last drawn ice slide, found
 * among GlideService.LIVE by the cast id in the player's data, into a route after checking
 * training, completeness, joints and length limits, then anchors each segment with a running
 * index. valid and allowed read the same map when a rail is used, matching a segment to its
 * route's id, owner, dimension and index range, and a rider to the owner's trust, ally or team
 * checks.
 */
package net.milator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class GlideRails extends SavedData {
    /**
     * Limits enforced in save: 16 routes per owner, 2,048 blocks of summed segment length per
     * route, 4,096 across one owner's routes.
     */
    public static final int MAX_ROUTES = 16;
    public static final int MAX_ROUTE_LENGTH = 2048;
    public static final int MAX_OWNER_LENGTH = 4096;

    /**
     * id is the founding slide's cast id, count the number of segments indexed from 0, length
     * their summed vector lengths, and end the last segment's end point, where an extending slide
     * must start.
     */
    static final class Route {
        UUID id, owner;
        String name, ownerName, dimension;
        int count;
        double length;
        Vec3 end;
        /**
         * Snapshot of the owner's trusted players, taken on creation and replaced by syncTrust, so
         * allowed can read it while the owner is offline.
         */
        Set<UUID> trusted = new HashSet<>();

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128362_("owner", owner);
            t.m_128359_("name", name);
            t.m_128359_("owner_name", ownerName);
            t.m_128359_("dimension", dimension);
            t.m_128405_("count", count);
            t.m_128347_("length", length);
            t.m_128347_("x", end.f_82479_);
            t.m_128347_("y", end.f_82480_);
            t.m_128347_("z", end.f_82481_);
            ListTag trusted = new ListTag();
            for (var id : this.trusted) trusted.add(StringTag.m_129297_(id.toString()));
            t.m_128365_("trusted", trusted);
            return t;
        }

        static Route load(CompoundTag t) {
            var r = new Route();
            r.id = t.m_128342_("id");
            r.owner = t.m_128342_("owner");
            r.name = t.m_128461_("name");
            r.ownerName = t.m_128461_("owner_name");
            r.dimension = t.m_128461_("dimension");
            r.count = t.m_128451_("count");
            r.length = t.m_128459_("length");
            r.end = new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
            // Type 8 selects string entries; an entry that is not a UUID is skipped rather than
            // losing the route.
            for (var e : t.m_128437_("trusted", 8))
                try {
                    r.trusted.add(UUID.fromString(e.m_7916_()));
                } catch (IllegalArgumentException ignored) {}
            return r;
        }
    }

    final Map<UUID, Route> routes = new HashMap<>();

    public static GlideRails get(MinecraftServer server) {
        // Always loaded from the same level whatever the caller's dimension, so one map holds
        // routes of every dimension and each route records its own.
        return server.m_129783_().m_8895_().m_164861_(GlideRails::load, GlideRails::new, "sbs_glide_rails");
    }

    static GlideRails load(CompoundTag tag) {
        var r = new GlideRails();
        // An IllegalArgumentException raised while reading one route drops only that route, so the
        // rest still load.
        for (var t : tag.m_128437_("routes", 10))
            try {
                var route = Route.load((CompoundTag) t);
                r.routes.put(route.id, route);
            } catch (IllegalArgumentException ignored) {}
        return r;
    }

    public CompoundTag m_7176_(CompoundTag tag) {
        var all = new ListTag();
        for (var r : routes.values()) all.add(r.save());
        tag.m_128365_("routes", all);
        return tag;
    }

    Route named(ServerPlayer player, String name) {
        // Matches by owner and name ignoring case, so different owners may reuse a name.
        return routes.values().stream().filter(r -> r.owner.equals(player.m_20148_()) && r.name.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    static Set<UUID> trusted(ServerPlayer player) {
        var trusted = new HashSet<UUID>();
        // Built fresh from the trusted string list in the player's data; entries that are not
        // UUIDs are ignored.
        for (var t : GlideService.data(player).m_128437_("trusted", 8)) try {
            trusted.add(UUID.fromString(t.m_7916_()));
        } catch (IllegalArgumentException ignored) {}
        return trusted;
    }

    /**
     * Refreshes trust and stored name on each owned route; the name matters because allowed looks
     * up the team by ownerName.
     */
    public static void syncTrust(ServerPlayer player) {
        var rails = get(player.f_8924_);
        for (var route : rails.routes.values())
            if (route.owner.equals(player.m_20148_())) {
                route.trusted = trusted(player);
                route.ownerName = player.m_6302_();
                rails.m_77762_();
            }
    }

    public static boolean valid(GlideTrackEntity rail) {
        if (!(rail.m_9236_() instanceof ServerLevel level)) return false;
        var r = get(level.m_7654_()).routes.get(rail.castId());
        // With count 5, indices 0 to 4 pass and index 5 fails.
        return r != null && r.owner.equals(rail.ownerId()) && r.dimension.equals(level.m_46472_().m_135782_().toString())
                && rail.index() >= 0 && rail.index() < r.count;
    }

    public static boolean allowed(GlideTrackEntity rail, ServerPlayer player) {
        var route = get(player.f_8924_).routes.get(rail.castId());
        // Checks run from the owner or trusted id, to the online owner's m_7307_ check, to the
        // team found by the owner's stored name.
        if (route == null || !valid(rail)) return false;
        if (route.owner.equals(player.m_20148_()) || route.trusted.contains(player.m_20148_())) return true;
        var owner = player.f_8924_.m_6846_().m_11259_(route.owner);
        if (owner != null && owner.m_7307_(player)) return true;
        var team = player.m_36329_().m_83500_(route.ownerName);
        return team != null && team.m_83536_(player.m_5647_());
    }

    static int fail(ServerPlayer p, String s) {
        p.m_213846_(Component.m_237113_(s));
        return 0;
    }

    public static int anchor(ServerPlayer p) {
        // Ends any ride, then picks the next free skyway-N after rail_number; with rail_number 3
        // and skyway-4 taken it tries skyway-5.
        GlideService.end(p);
        int index = GlideService.data(p).m_128451_("rail_number") + 1;
        while (get(p.f_8924_).named(p, "skyway-" + index) != null) index++;
        int result = save(p, "skyway-" + index, false);
        // Stored only on success, so a failed anchor reuses the number.
        if (result == 1) GlideService.data(p).m_128405_("rail_number", index);
        return result;
    }

    public static int save(ServerPlayer p, String name, boolean extend) {
        if (RogueService.borrows(p, GlideService.POWER))
            return fail(p, "A borrowed echo cannot anchor permanent rails.");
        if (!GlideService.ready(p) || !GlideService.trained(p, "architect"))
            return fail(p, "Learn Permafrost Architect in the Iceman tree first.");
        if (!name.matches("[a-zA-Z0-9_-]{1,32}"))
            return fail(p, "Use a route name of 1-32 letters, numbers, underscores or hyphens.");
        var state = GlideService.states.get(p.m_20148_());
        if (state != null && state.cast != null)
            return fail(p, "Release Ice Surf before anchoring the finished ice slide.");
        var data = GlideService.data(p);
        // last_cast is removed after a successful save, so the same slide cannot be anchored
        // twice.
        if (!data.m_128403_("last_cast"))
            return fail(p, "Draw a fresh ice slide first; anchor it before any segment dissolves.");
        var cast = data.m_128342_("last_cast");
        // Live temporary segments of that cast, owned by this player, in this level and not past
        // their expiry tick, ordered by index.
        var active = GlideService.LIVE.stream()
                .filter(r -> !r.m_213877_() && !r.permanent() && cast.equals(r.castId())
                        && p.m_20148_().equals(r.ownerId()) && r.m_9236_() == p.m_9236_()
                        && r.expires() > p.m_9236_().m_46467_())
                .sorted(Comparator.comparingInt(GlideTrackEntity::index)).toList();
        // If last_count is 6 but only five segments remain, the save is refused.
        if (active.size() < 2 || active.size() != data.m_128451_("last_count"))
            return fail(p, "The ice slide is incomplete. Draw an unbroken route of at least two segments.");
        // Indices must run 0 to n-1 without gaps and each segment must start within 0.01 blocks of
        // the previous one's end.
        for (int i = 0; i < active.size(); i++)
            if (active.get(i).index() != i || i > 0 && active.get(i - 1).end()
                    .m_82554_(active.get(i).m_20182_()) > .01)
                return fail(p, "A shattered gap prevents anchoring this ice slide.");
        var rails = get(p.f_8924_);
        var existing = rails.named(p, name);
        double added = active.stream().mapToDouble(r -> r.vector().m_82553_()).sum();
        if (extend) {
            if (existing == null)
                return fail(p, "No route named " + name + ". Use /iceman rail list.");
            // An extension must start within 0.02 blocks of the route's end in the same dimension,
            // and the route's last segment must be present in LIVE.
            if (!existing.dimension.equals(p.m_9236_().m_46472_().m_135782_().toString())
                    || existing.end.m_82554_(active.get(0).m_20182_()) > .02)
                return fail(p, "Start the new ice slide at the far end of that route, in the same dimension.");
            var last = GlideService.LIVE.stream().filter(r -> !r.m_213877_() && r.permanent()
                    && existing.id.equals(r.castId()) && r.index() == existing.count - 1).findFirst().orElse(null);
            if (last == null) return fail(p, "The route's last segment must be loaded and intact to extend it.");
        } else {
            if (existing != null) return fail(p, "That name already exists. Use extend or choose another name.");
            if (rails.routes.values().stream().filter(r -> r.owner.equals(p.m_20148_())).count() >= MAX_ROUTES)
                return fail(p, "You already have " + MAX_ROUTES + " routes. Remove an old route first.");
        }
        // The owner total already holds the extended route's old length: 3,000 owned plus 1,200
        // added is 4,200 and fails; per route, 1,500 plus 600 exceeds 2,048.
        double ownerLength = rails.routes.values().stream().filter(r -> r.owner.equals(p.m_20148_()))
                .mapToDouble(r -> r.length).sum() + added;
        if (ownerLength > MAX_OWNER_LENGTH || ((extend ? existing.length : 0) + added > MAX_ROUTE_LENGTH))
            return fail(p, "Rail limit: 2,048 blocks per route and 4,096 per owner.");
        var route = extend ? existing : new Route();
        // A new route takes the cast id as its id, which is how valid matches segments by castId.
        if (!extend) {
            route.id = cast;
            route.owner = p.m_20148_();
            route.name = name;
            route.ownerName = p.m_6302_();
            route.dimension = p.m_9236_().m_46472_().m_135782_().toString();
            route.trusted = trusted(p);
            rails.routes.put(cast, route);
        }
        // Numbering continues after existing segments: with count 4, three new segments get 4, 5
        // and 6, count becomes 7 and end moves to the last one's end.
        int offset = route.count;
        for (int i = 0; i < active.size(); i++) active.get(i).anchor(route.id, offset + i);
        route.count += active.size();
        route.length += added;
        route.end = active.get(active.size() - 1).end();
        rails.m_77762_();
        data.m_128473_("last_cast");
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, .65f, 1.45f);
        p.m_213846_(Component.m_237113_((extend ? "Extended " : "Anchored ") + route.name
                + " (" + (int) Math.ceil(route.length) + " blocks). Look along either direction to ride; jump to leave."));
        return 1;
    }

    public static int list(ServerPlayer p) {
        var own = get(p.f_8924_).routes.values().stream().filter(r -> r.owner.equals(p.m_20148_()))
                .sorted(Comparator.comparing(r -> r.name)).toList();
        if (own.isEmpty()) return fail(p, "No anchored routes. Learn Permafrost Architect, draw a ice slide, then /iceman rail save <name>.");
        for (var r : own)
            p.m_213846_(Component.m_237113_(r.name + " | " + (int) Math.ceil(r.length) + " blocks | "
                    + r.dimension + " | end " + (int) r.end.f_82479_ + " " + (int) r.end.f_82480_ + " "
                    + (int) r.end.f_82481_ + " | " + r.id));
        return own.size();
    }

    public static int remove(MinecraftServer server, UUID id) {
        return remove(server, id, false);
    }

    /**
     * Returns 0 when no route has that id; otherwise the entry is removed and loaded segments of
     * the route are discarded with noDrops or shattered otherwise.
     */
    public static int remove(MinecraftServer server, UUID id, boolean noDrops) {
        var rails = get(server);
        if (rails.routes.remove(id) == null) return 0;
        rails.m_77762_();
        // Iterates a copy of LIVE, so the loop is unaffected if discarding or shattering changes
        // it; segments not in LIVE are not touched here.
        for (var r : List.copyOf(GlideService.LIVE))
            if (r.permanent() && id.equals(r.castId())) if (noDrops) r.m_146870_(); else r.shatter();
        return 1;
    }

    public static int remove(ServerPlayer p, String name) {
        // Looked up among the caller's own routes only, while the UUID overloads take any route
        // id.
        var route = get(p.f_8924_).named(p, name);
        if (route == null) return fail(p, "No route named " + name + ".");
        int removed = remove(p.f_8924_, route.id);
        p.m_213846_(Component.m_237113_("Removed route " + name + ". Unloaded segments clear when their chunks load."));
        return removed;
    }
}
