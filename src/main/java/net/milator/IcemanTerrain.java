/*
 * Keeps temporary ice as saved data: each cell maps a dimension and position to an owner, the
 * block state to put back and the game tick when it expires. place checks a position, writes the
 * ice block, lets other handlers cancel the placement and records the cell. surface runs place
 * over a disk of water. tick later puts expired cells back within a per-tick budget. thawOwner
 * changes expiry times, and the save and load methods round-trip the map through NBT.
 */
package net.milator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public final class IcemanTerrain extends SavedData {
    /**
     * Cells are keyed by dimension id plus position, so equal positions in different dimensions
     * stay separate.
     */
    record Key(ResourceLocation dimension, BlockPos pos) {}
    /**
     * until is an absolute game time in ticks, compared against the current game time in tick.
     */
    record Cell(UUID owner, BlockState original, long until) {}

    /**
     * Insertion order means tick visits the oldest placements first, and saving writes them in
     * that order.
     */
    final Map<Key, Cell> cells = new LinkedHashMap<>();

    /**
     * One instance is shared under the name "sbs_iceman_ice": it is loaded through load if stored,
     * otherwise created empty.
     */
    static IcemanTerrain get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(IcemanTerrain::load, IcemanTerrain::new, "sbs_iceman_ice");
    }

    static boolean water(BlockState state) {
        return state.m_60713_(Blocks.f_49990_) && state.m_60819_().m_76170_();
    }

    /**
     * Returns false without changing anything whenever a check fails before the block is written.
     */
    static boolean place(ServerPlayer player, BlockPos raw, int lifetime) {
        ServerLevel level = player.m_284548_();
        IcemanTerrain data = get(player.f_8924_);
        Key key = new Key(level.m_46472_().m_135782_(), raw.m_7949_());
        if (!level.m_46805_(raw) || !level.m_6857_().m_61937_(raw) || raw.m_123342_() <= level.m_141937_()
                || raw.m_123342_() >= level.m_151558_() || !level.m_7966_(player, raw)) return false;
        BlockState original = level.m_8055_(raw);
        // Rejects a position already tracked, an original that fails both m_60795_ and water, any
        // position with a block entity, any position with a living entity in its box, and any
        // placement beyond the caps of 4096 cells in total or 256 per owner.
        if (data.cells.containsKey(key) || (!original.m_60795_() && !water(original)) || level.m_7702_(raw) != null
                || !level.m_45976_(LivingEntity.class, new AABB(raw)).isEmpty()
                || data.cells.size() >= 4096 || data.cells.values().stream().filter(cell -> cell.owner.equals(player.m_20148_())).count() >= 256) return false;
        // The snapshot is taken before the ice is written, so the place event sees the prior
        // state.
        var snapshot = BlockSnapshot.create(level.m_46472_(), level, raw);
        if (!level.m_7731_(raw, IcemanContent.ICE.get().m_49966_(), 3)) return false;
        // Undo the placement if another handler cancels it.
        if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) {
            // If another handler cancels the place event, the original state is written back and
            // no cell is recorded.
            level.m_7731_(raw, original, 3);
            return false;
        }
        // Expiry is the current game time plus lifetime, for example 1000 + 600 = 1600.
        data.cells.put(key, new Cell(player.m_20148_(), original, player.f_8924_.m_129783_().m_46467_() + lifetime));
        data.m_77762_();
        return true;
    }

    /**
     * Visits offsets within the circle x² + z² ≤ radius², for example radius 2 checks 25 offsets
     * and keeps 13. Only water with a block above that passes m_60795_ is frozen, with a lifetime
     * of 600 ticks. Returns how many placements succeeded.
     */
    static int surface(ServerPlayer player, BlockPos center, int radius) {
        int count = 0;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            if (x * x + z * z > radius * radius) continue;
            BlockPos raw = center.m_7918_(x, 0, z);
            if (player.m_9236_().m_46805_(raw) && water(player.m_9236_().m_8055_(raw)) && player.m_9236_().m_8055_(raw.m_7494_()).m_60795_() && place(player, raw, 600)) count++;
        }
        return count;
    }

    /**
     * Sets the expiry of every cell owned by owner; passing the current time lets tick remove that
     * owner's ice on its next run.
     */
    void thawOwner(UUID owner, long until) {
        cells.replaceAll((key, cell) -> cell.owner.equals(owner) ? new Cell(cell.owner, cell.original, until) : cell);
        m_77762_();
    }

    /**
     * Cells in a missing level or at a position that fails m_46805_ are skipped and kept for a
     * later tick.
     */
    void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // At most 128 cells are restored per tick.
        int budget = 128;
        var iterator = cells.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Key key = entry.getKey();
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key.dimension));
            if (level == null || !level.m_46805_(key.pos)) continue;
            BlockState state = level.m_8055_(key.pos);
            boolean ice = state.m_60713_(IcemanContent.ICE.get());
            // Ice that has not expired is kept, and a cell whose block is no longer ice is handled
            // at once, whatever its expiry.
            if (ice && now < entry.getValue().until) continue;
            // The budget counts only removals: with 200 cells due, 128 go this tick and the rest
            // on later ticks.
            if (--budget < 0) break;
            // The original is written only if the ice is still there, or if the original was water
            // and the block now passes m_60795_; otherwise the record is dropped without touching
            // the block.
            if (ice || (water(entry.getValue().original) && state.m_60795_())) level.m_7731_(key.pos, entry.getValue().original, 3);
            iterator.remove();
            m_77762_();
        }
    }

    /**
     * Each cell becomes one compound in the "ice" list, with its position packed into a long by
     * m_121878_.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var entry : cells.entrySet()) {
            CompoundTag cell = new CompoundTag();
            cell.m_128359_("dimension", entry.getKey().dimension.toString());
            cell.m_128356_("pos", entry.getKey().pos.m_121878_());
            cell.m_128362_("owner", entry.getValue().owner);
            cell.m_128356_("until", entry.getValue().until);
            cell.m_128365_("original", NbtUtils.m_129202_(entry.getValue().original));
            list.add(cell);
        }
        tag.m_128365_("ice", list);
        return tag;
    }

    /**
     * An entry is skipped if its dimension does not parse, it has no owner, 4096 cells are already
     * loaded, or its original fails both m_60795_ and water. A RuntimeException drops only that
     * entry.
     */
    static IcemanTerrain load(CompoundTag tag) {
        IcemanTerrain data = new IcemanTerrain();
        // The list is read with element type 10, which the CompoundTag cast on the next line
        // depends on.
        for (Tag raw : tag.m_128437_("ice", 10)) {
            CompoundTag cell = (CompoundTag) raw;
            try {
                var dimension = ResourceLocation.m_135820_(cell.m_128461_("dimension"));
                if (dimension == null || !cell.m_128403_("owner") || data.cells.size() >= 4096) continue;
                BlockState original = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), cell.m_128469_("original"));
                if (!original.m_60795_() && !water(original)) continue;
                data.cells.put(new Key(dimension, BlockPos.m_122022_(cell.m_128454_("pos"))),
                        new Cell(cell.m_128342_("owner"), original, cell.m_128454_("until")));
            } catch (RuntimeException ignored) {}
        }
        return data;
    }
}
