// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.WorldGenRegion): only what is called.
// The stand-in does not run world generation; a region only forwards to its level.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * A region view that hands each call to its ServerLevel.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) { this.level = level; }

    @Override public ServerLevel m_6018_() { return level; }
    @Override public long m_7328_() { return level.m_7328_(); }
    @Override public Holder<Biome> m_204166_(BlockPos pos) { return level.m_204166_(pos); }
    /**
     * Any position is read from the whole level here, whereas the game's region serves only its
     * own chunks and fails outside them.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(pos); }
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { return level.m_7731_(pos, state, flags); }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return level.m_7471_(pos, moving); }
    @Override public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return level.m_6443_(type, box, filter); }
    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) { return level.m_6249_(except, box, filter); }
    @Override public List<? extends Player> m_6907_() { return level.m_6907_(); }
    @Override @Nullable public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public boolean m_5776_() { return false; }
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }
    @Override public void m_186460_(BlockPos pos, Block block, int delay) { level.m_186460_(pos, block, delay); }
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
}
