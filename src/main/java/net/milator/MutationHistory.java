/*
 * Keeps each player's mutant gene in world saved data named sbs_mutations. roll assigns a gene the
 * first time it sees a UUID and returns the stored gene after that, and gene only looks it up.
 * load and m_7176_ convert the players map to and from an NBT list.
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

/** Persistent per-player gene assignments. */
public final class MutationHistory extends SavedData {
    /**
     * Only round-tripped through load and save, under the key chanceUpgraded0740.
     */
    boolean chanceUpgraded;

    public static final class Gene {
        public final boolean latent;
        public final long seed;
        public boolean awakened;
        /** Game time at which the ability may be cast again; 0 means ready. */
        public long abilityReady;

        Gene(boolean latent, long seed, boolean awakened) {
            this.latent = latent;
            this.seed = seed;
            // awakened can only be true for a latent gene, including when the gene comes back from
            // load.
            this.awakened = latent && awakened;
        }
    }

    final Map<UUID, Gene> players = new HashMap<>();

    public static MutationHistory get(MinecraftServer server) {
        // Stored in the data storage of server.m_129783_(), so a single instance holds genes for
        // every player.
        return server.m_129783_()
                   .m_8895_()
                   .m_164861_(MutationHistory::load, MutationHistory::new, "sbs_mutations");
    }

    /**
     * The first roll for a UUID decides the gene. It is latent only when latent is passed,
     * NEW_MUTANTS is on, and chance lies in [0, MUTATION_CHANCE). Example: chance 3 with
     * MUTATION_CHANCE 5 is latent, but 5 is not. New genes start dormant and mark the data dirty.
     */
    public Gene roll(UUID uuid, boolean latent, int chance, long seed) {
        return players.computeIfAbsent(uuid, id -> {
            m_77762_();
            return new Gene(
                latent && ServerConfig.on(ServerConfig.NEW_MUTANTS) && chance >= 0 && chance
                < ServerConfig.i(
                    ServerConfig.MUTATION_CHANCE), seed, false);
        });
    }

    public Gene gene(UUID uuid) {
        return players.get(uuid);
    }

    public static MutationHistory load(CompoundTag tag) {
        MutationHistory data = new MutationHistory();
        data.chanceUpgraded = tag.m_128471_("chanceUpgraded0740");
        for (Tag t : tag.m_128437_("players", 10)) {
            CompoundTag c = (CompoundTag) t;
            // Entries without a player UUID are skipped. A negative abilityReady is clamped to 0,
            // which means ready.
            if (c.m_128403_("player")) {
                Gene g = new Gene(c.m_128471_("latent"), c.m_128454_("seed"),
                    c.m_128471_("awakened"));
                g.abilityReady = Math.max(0L, c.m_128454_("abilityReady"));
                data.players.put(c.m_128342_("player"), g);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("chanceUpgraded0740", chanceUpgraded);
        ListTag list = new ListTag();
        players.forEach((id, g) -> {
            CompoundTag c = new CompoundTag();
            c.m_128362_("player", id);
            c.m_128379_("latent", g.latent);
            c.m_128379_("awakened", g.awakened);
            c.m_128356_("seed", g.seed);
            c.m_128356_("abilityReady", g.abilityReady);
            list.add(c);
        });
        tag.m_128365_("players", list);
        return tag;
    }
}
