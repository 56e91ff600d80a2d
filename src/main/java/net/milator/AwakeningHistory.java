/*
 * Keeps per-player miss counts and a set of explored region keys in saved data named
 * "sbs_awakenings", created on first use. The roll chance is the configured base plus pity for
 * each stored miss, capped at 100. Each outcome either clears the count or raises it, capped at 5,
 * and marks the data for saving.
 */
package net.milator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

// Per-player pity: each failed roll raises the next chance, counting up to five misses.
public final class AwakeningHistory extends SavedData {
    private final Map<UUID, Integer> misses = new HashMap<>();
    /**
     * Package-visible, stored as a long array, and not otherwise used in this class.
     */
    final Set<Long> exploredRegions = new HashSet<>();

    public static AwakeningHistory get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            AwakeningHistory::load, AwakeningHistory::new, "sbs_awakenings");
    }

    public int chance(UUID player) {
        // For example, a base of 10 and pity of 15 with 5 misses gives 85. With pity 20 the sum is
        // 110, which is capped to 100.
        return Math.min(100, ServerConfig.i(ServerConfig.ROLL_CHANCE)
            + ServerConfig.i(ServerConfig.ROLL_PITY) * misses.getOrDefault(player, 0));
    }

    public void outcome(UUID player, boolean granted) {
        // A grant removes the entry, so the next lookup defaults back to 0 misses.
        if (granted) misses.remove(player);
        else misses.put(player, Math.min(5, misses.getOrDefault(player, 0) + 1));
        // Without marking dirty, the change would not be written to disk.
        m_77762_();
    }

    public static AwakeningHistory load(CompoundTag tag) {
        AwakeningHistory data = new AwakeningHistory();
        // Tag type 10 selects compound entries.
        for (Tag t : tag.m_128437_("players", 10)) {
            CompoundTag player = (CompoundTag) t;
            if (player.m_128403_("player")) {
                // Entries with no UUID are skipped, and stored counts are clamped to 0 through 5.
                data.misses.put(player.m_128342_("player"), Math.max(0, Math.min(5, player.m_128451_("misses"))));
            }
        }
        // Yields no regions when the key is absent.
        for (long l : tag.m_128467_("regions")) data.exploredRegions.add(l);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        misses.forEach((player, misses) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", player);
            entry.m_128405_("misses", misses);
            players.add(entry);
        });
        tag.m_128365_("players", players);
        tag.m_128388_("regions", exploredRegions.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
