package net.milator;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide hero dial discovery state and per-dial leases. */
public final class HeroDialHistory extends SavedData {
    /** Persistent state of one dial. */
    public static final class Lease {
        /** Current owner, null when free. */
        public UUID owner;
        /** Game time until which the lease runs. */
        public long until;
        /** Game time at which the dial becomes usable again. */
        public long ready;
        /** Selected form, -1 until one is set. */
        public int form = -1;
        /** Six flag bits. */
        public int seen;
    }

    /** Whether a dial has been discovered in this world. */
    public boolean discovered;
    /** Id generated on discovery, null until then. */
    public UUID original;
    /**
     * Starts empty and is written back on every save, so unlike original it is never absent from
     * the tag.
     */
    public String foundAt = "";
    /** Leases by dial id. */
    final Map<UUID, Lease> leases = new HashMap<>();

    /**
     * One shared instance stored under the name "sbs_hero_dial"; load and the no-argument
     * constructor are the two ways that instance is produced.
     */
    public static HeroDialHistory get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            HeroDialHistory::load,
            HeroDialHistory::new,
            "sbs_hero_dial"
        );
    }

    /** Marks the world as discovered on a successful roll; true only the first time. */
    public boolean discover(float roll) {
        // DIAL_CHANCE is a percentage: a chance of 5 gives a threshold of 0.05, so a roll of 0.03
        // succeeds and 0.05 fails. Once discovered, every later call returns false whatever the
        // roll.
        if (discovered || roll >= ServerConfig.i(ServerConfig.DIAL_CHANCE) / 100F) return false;
        discovered = true;
        original = UUID.randomUUID();
        // Reached only on the first successful roll.
        m_77762_();
        return true;
    }

    /** Returns the lease of one dial, creating it if absent. */
    public Lease lease(UUID dial) {
        // The returned Lease is the instance held in the map, so callers change it in place. A
        // bare lookup still adds an entry, and that entry is saved.
        return leases.computeIfAbsent(dial, ignored -> new Lease());
    }

    public static HeroDialHistory load(CompoundTag tag) {
        HeroDialHistory data = new HeroDialHistory();
        data.discovered = tag.m_128471_("discovered");
        if (tag.m_128403_("original")) data.original = tag.m_128342_("original");
        data.foundAt = tag.m_128461_("foundAt");
        // Only elements of type 10 are requested, which the cast to CompoundTag below relies on.
        for (Tag raw : tag.m_128437_("leases", 10)) {
            CompoundTag value = (CompoundTag) raw;
            // Entries without a dial id are dropped, since the id is the map key.
            if (!value.m_128403_("dial")) continue;
            Lease lease = new Lease();
            if (value.m_128403_("owner")) lease.owner = value.m_128342_("owner");
            lease.until = value.m_128454_("until");
            lease.ready = value.m_128454_("ready");
            // The -1 default applies only to new leases; a loaded lease takes its stored value.
            lease.form = value.m_128451_("form");
            // Only the low six bits survive loading; a stored 70 loads as 6.
            lease.seen = value.m_128451_("seen") & 63;
            data.leases.put(value.m_128342_("dial"), lease);
        }
        return data;
    }

    /**
     * Mirror of load: every key written here must match the key read there.
     */
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("discovered", discovered);
        // Omitted while unset, so load leaves original null.
        if (original != null) tag.m_128362_("original", original);
        tag.m_128359_("foundAt", foundAt);
        ListTag list = new ListTag();
        leases.forEach((dial, lease) -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("dial", dial);
            // A free lease carries no owner key, so it loads back with a null owner.
            if (lease.owner != null) value.m_128362_("owner", lease.owner);
            value.m_128356_("until", lease.until);
            value.m_128356_("ready", lease.ready);
            value.m_128405_("form", lease.form);
            value.m_128405_("seen", lease.seen);
            list.add(value);
        });
        tag.m_128365_("leases", list);
        return tag;
    }
}
