/*
 * Keeps a saved map from player UUID to a Wielder record (lineage id, generation, current flag),
 * shared through the single named instance that get returns. awaken starts a new lineage at
 * generation 1, transfer passes a lineage on one generation higher, and relinquishCurrent drops a
 * current entry. Each change calls m_77762_, and load and m_7176_ convert the map to and from a
 * list of compound tags.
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

public final class OneForAllLegacy extends SavedData {
    public record Wielder(UUID lineage, int generation, boolean current) {}

    private final Map<UUID, Wielder> wielders = new HashMap<>();

    public static OneForAllLegacy get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(OneForAllLegacy::load, OneForAllLegacy::new, "sbs_one_for_all_legacy"); }
    public Wielder entry(UUID player) { return wielders.get(player); }
    public boolean awaken(UUID player) { if (wielders.containsKey(player)) return false; wielders.put(player, new Wielder(UUID.randomUUID(), 1, true)); m_77762_(); return true; }
    /**
     * Fails if previous has no current entry, next already has any entry, or the generation would
     * overflow; otherwise generation 3 leaves previous at 3 marked not current and gives next 4.
     */
    public boolean transfer(UUID previous, UUID next) { Wielder old = wielders.get(previous); if (old == null || !old.current || wielders.containsKey(next) || old.generation == Integer.MAX_VALUE) return false; wielders.put(previous, new Wielder(old.lineage, old.generation, false)); wielders.put(next, new Wielder(old.lineage, old.generation + 1, true)); m_77762_(); return true; }
    /**
     * Removing the entry instead of marking it lets the player awaken again later, since awaken
     * only checks for a key.
     */
    public void relinquishCurrent(UUID player) { Wielder old = wielders.get(player); if (old != null && old.current) { wielders.remove(player); m_77762_(); } }

    /**
     * Entries missing either UUID are skipped, and a stored generation below 1 is raised to 1.
     */
    public static OneForAllLegacy load(CompoundTag tag) { OneForAllLegacy result = new OneForAllLegacy(); for (Tag element : tag.m_128437_("wielders", 10)) { CompoundTag entry = (CompoundTag) element; if (entry.m_128403_("player") && entry.m_128403_("lineage")) result.wielders.put(entry.m_128342_("player"), new Wielder(entry.m_128342_("lineage"), Math.max(1, entry.m_128451_("generation")), entry.m_128471_("current"))); } return result; }
    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag list = new ListTag(); wielders.forEach((player, entry) -> { CompoundTag value = new CompoundTag(); value.m_128362_("player", player); value.m_128362_("lineage", entry.lineage); value.m_128405_("generation", entry.generation); value.m_128379_("current", entry.current); list.add(value); }); tag.m_128365_("wielders", list); return tag; }
}
