/*
 * Keeps a per-world record of infections, keyed by patient UUID, as one SavedData entry named
 * sbs_pathogen. get fetches or creates it through m_164861_, using load and the constructor as
 * factories. m_7176_ writes each Infection tag with its patient id added, and load reads that list
 * back, clamping fields to fixed ranges. The contact map of an Infection is neither written nor
 * read, so it starts empty after every load.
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

public final class PathogenHistory extends SavedData {
    public static final class Infection {
        public UUID origin;
        /**
         * -1 is the value load uses when no age key is stored; stored ages are clamped to
         * -1..21600.
         */
        public int age = -1;
        public int immunity;
        public int relief;
        public int nextDamage;
        public long seed;
        /**
         * Package-private and never serialised by save or load.
         */
        final Map<UUID, Integer> contact = new HashMap<>();
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (origin != null) t.m_128362_("origin", origin);
            t.m_128405_("age", age); t.m_128405_("immunity", immunity);
            t.m_128405_("relief", relief); t.m_128405_("next_damage", nextDamage);
            t.m_128356_("seed", seed);
            return t;
        }
        public static Infection load(CompoundTag t) {
            Infection i = new Infection();
            i.origin = t.m_128403_("origin") ? t.m_128342_("origin") : null;
            // Example: a stored age of 30000 loads as 21600 and -5 loads as -1. If the m_128441_
            // check fails, age is -1 rather than 0.
            i.age = t.m_128441_("age") ? Math.max(-1, Math.min(
                    21600, t.m_128451_("age"))) : -1;
            // Immunity is clamped to 0..600 and relief to 0..900; nextDamage and seed are loaded
            // as stored, without bounds.
            i.immunity = Math.max(0, Math.min(600,
                    t.m_128451_("immunity")));
            i.relief = Math.max(0, Math.min(
                    900, t.m_128451_("relief")));
            i.nextDamage = t.m_128451_("next_damage");
            i.seed = t.m_128454_("seed");
            return i;
        }
    }
    final Map<UUID, Infection> patients = new HashMap<>();

    public static PathogenHistory get(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(
                PathogenHistory::load, PathogenHistory::new, "sbs_pathogen");
    }
    public static PathogenHistory load(CompoundTag t) {
        PathogenHistory h = new PathogenHistory();
        // Each element is cast to CompoundTag. Entries without a patient id are dropped, and a
        // repeated id keeps the later entry.
        for (Tag entry : t.m_128437_("patients", 10)) {
            CompoundTag c = (CompoundTag) entry;
            if (c.m_128403_("patient"))
                h.patients.put(c.m_128342_("patient"), Infection.load(c));
        }
        return h;
    }
    @Override public CompoundTag m_7176_(CompoundTag t) {
        ListTag out = new ListTag();
        patients.forEach((id, infection) -> {
            // The patient id sits in the same compound as the infection fields, which is where
            // load looks for it.
            CompoundTag c = infection.save(); c.m_128362_("patient", id);
            out.add(c);
        });
        t.m_128365_("patients", out);
        return t;
    }
}
