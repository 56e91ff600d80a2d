/*
 * Keeps one lease per host UUID in the server's saved data under the name sbs_starro, either
 * created empty or rebuilt by load. Each lease is written as a compound tag with its host key
 * added, and read back with its counters brought into range.
 */
package net.milator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved Starro leases, keyed by host UUID. */
public final class StarroHistory extends SavedData {
    /** One lease; loaded counters are clamped. */
    public static final class Lease {
        UUID owner;
        String dimension;
        long until;
        int resistance;
        /** Persisted phase, 0..79. */
        int phase;
        CompoundTag save() {
            CompoundTag t = new CompoundTag(); t.m_128362_("owner", owner);
            t.m_128359_("dimension", dimension); t.m_128356_("until", until);
            t.m_128405_("resistance", resistance); t.m_128405_("phase", phase); return t;
        }
        static Lease load(CompoundTag t) {
            Lease l = new Lease(); l.owner = t.m_128342_("owner"); l.dimension = t.m_128461_("dimension");
            l.until = t.m_128454_("until");
            // resistance is clamped to 0..100 and phase is wrapped into 0..79, so a saved phase of
            // -1 loads as 79 and 85 loads as 5.
            l.resistance = Math.max(0, Math.min(100, t.m_128451_("resistance")));
            l.phase = Math.floorMod(t.m_128451_("phase"), 80); return l;
        }
    }
    final Map<UUID, Lease> leases = new HashMap<>();
    public static StarroHistory get(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(StarroHistory::load, StarroHistory::new, "sbs_starro");
    }
    public static StarroHistory load(CompoundTag tag) {
        StarroHistory h = new StarroHistory();
        // Only entries of tag type 10, compound tags, are returned, so the cast below always
        // holds.
        for (Tag raw : tag.m_128437_("leases", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // Entries failing the check for either host or owner are skipped, and a repeated host
            // keeps the later lease.
            if (t.m_128403_("host") && t.m_128403_("owner")) h.leases.put(t.m_128342_("host"), Lease.load(t));
        }
        return h;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        // The host is stored inside each lease's tag, which is why load requires it before keying
        // the map.
        ListTag l = new ListTag(); leases.forEach((host, lease) -> {
            CompoundTag t = lease.save(); t.m_128362_("host", host); l.add(t);
        }); tag.m_128365_("leases", l); return tag;
    }
}
