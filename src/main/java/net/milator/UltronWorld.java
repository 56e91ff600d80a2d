/*
 * Keeps a saved per-server registry of placed constructs as Node records keyed by id, plus two
 * tables that are not saved: live sentry entities and parked snapshots with an expiry time. get
 * fetches or creates the instance through the server's data storage, with load as the reader.
 * m_7176_ writes nodes back, skipping kind 1. record refreshes a node from a live construct, park
 * turns an unloaded one into a timed snapshot, expireSentries sweeps both tables, and remove
 * clears an id from all three maps.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class UltronWorld extends SavedData {
    public record Node(UUID id, UUID owner, String dimension, int kind, Vec3 position, boolean paid) {}
    /**
     * Insertion order is kept, so saving writes nodes in the order they were first recorded, and
     * load's nine-per-owner cap keeps the earliest ones.
     */
    final Map<UUID, Node> nodes = new LinkedHashMap<>();
    record Parked(CompoundTag snapshot, long until) {}
    /**
     * Neither parked nor sentries is written by m_7176_, so both start empty after load.
     */
    final Map<UUID, Parked> parked = new HashMap<>();
    final Map<UUID, UltronConstruct> sentries = new HashMap<>();
    public static UltronWorld get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(UltronWorld::load, UltronWorld::new, "sbs_ultron_network");
    }
    public static UltronWorld load(CompoundTag tag) {
        UltronWorld world = new UltronWorld();
        // Only compound entries (type 10) are read; with eleven valid nodes for one owner, the cap
        // check already sees 9 kept when it reaches the tenth, so the tenth and eleventh are
        // dropped.
        for (Tag element : tag.m_128437_("nodes", 10)) {
            CompoundTag nodeTag = (CompoundTag) element;
            try {
                Node node = new Node(nodeTag.m_128342_("id"), nodeTag.m_128342_("owner"), nodeTag.m_128461_("dimension"),
                        nodeTag.m_128451_("kind"), new Vec3(nodeTag.m_128459_("x"), nodeTag.m_128459_("y"), nodeTag.m_128459_("z")),
                        nodeTag.m_128471_("paid"));
                // Sentries (kind 1) are never loaded; each owner keeps at most nine nodes.
                if ((node.kind == 1 || node.kind < 0 || node.kind > 2)
                        || ResourceLocation.m_135820_(node.dimension) == null
                        || !Double.isFinite(node.position.m_82556_())
                        || world.owned(node.owner).size() >= 9) {
                    continue;
                }
                world.nodes.put(node.id, node);
            } catch (IllegalArgumentException ignored) {}
        }
        return world;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Node node : nodes.values()) {
            if (node.kind == 1) continue;
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.m_128362_("id", node.id); nodeTag.m_128362_("owner", node.owner);
            nodeTag.m_128359_("dimension", node.dimension); nodeTag.m_128405_("kind", node.kind);
            nodeTag.m_128347_("x", node.position.f_82479_); nodeTag.m_128347_("y", node.position.f_82480_);
            nodeTag.m_128347_("z", node.position.f_82481_); nodeTag.m_128379_("paid", node.paid);
            list.add(nodeTag);
        }
        tag.m_128365_("nodes", list); return tag;
    }
    List<Node> owned(UUID owner) { return nodes.values().stream().filter(node -> node.owner.equals(owner)).toList(); }
    long count(UUID owner, int kind) { return nodes.values().stream().filter(node -> node.owner.equals(owner) && node.kind == kind).count(); }
    /**
     * Overwrites any stored node for the same id with the construct's current dimension and
     * position, drops a pending parked snapshot so it can no longer expire the construct, and
     * tracks kind 1 constructs as live sentries.
     */
    void record(UltronConstruct construct, boolean paid) {
        parked.remove(construct.m_20148_());
        if (construct.kind() == 1) sentries.put(construct.m_20148_(), construct);
        nodes.put(construct.m_20148_(), new Node(construct.m_20148_(), construct.ownerId(),
                construct.m_9236_().m_46472_().m_135782_().toString(), construct.kind(), construct.m_20182_(), paid));
        m_77762_();
    }
    /**
     * A construct with no stored node, no m_21223_ left, no life left or an owner differing from
     * the stored one is removed entirely instead of parked.
     */
    void park(UltronConstruct construct) {
        Node node = nodes.get(construct.m_20148_());
        if (node == null || construct.m_21223_() <= 0 || construct.life <= 0 || !Objects.equals(node.owner(), construct.ownerId())) {
            remove(construct.m_20148_()); return;
        }
        // record runs first because it clears parked and re-adds kind 1 to sentries; the sentry
        // entry is then removed and the snapshot stored, expiring life ticks after the current
        // game time.
        record(construct, construct.paid); sentries.remove(construct.m_20148_());
        parked.put(construct.m_20148_(), new Parked(construct.m_20240_(new CompoundTag()),
                ((ServerLevel) construct.m_9236_()).m_7654_().m_129783_().m_46467_() + construct.life));
    }
    void expireSentries(long now) {
        // Iterates a copy because park and remove both change sentries; entities whose m_213877_
        // is false are left alone.
        for (UltronConstruct sentry : List.copyOf(sentries.values())) {
            if (!sentry.m_213877_()) continue;
            if (sentry.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) park(sentry); else remove(sentry.m_20148_());
        }
        // A snapshot parked at time 1000 with life 200 has until 1200 and is removed once now
        // reaches 1200.
        for (UUID id : new ArrayList<>(parked.keySet())) if (parked.get(id).until <= now) remove(id);
    }
    /**
     * Returns the removed node or null; m_77762_ runs only when a stored node was actually
     * removed, since the other two maps are not saved.
     */
    Node remove(UUID id) {
        sentries.remove(id); parked.remove(id); Node removed = nodes.remove(id);
        if (removed != null) m_77762_(); return removed;
    }
}
