// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelAccessor): only what is called.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** In the real game this gathers EntityGetter, LevelReader and LevelWriter; the stand-in declares what the mod reaches through it. */
public interface LevelAccessor extends BlockGetter {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    boolean m_7471_(BlockPos pos, boolean moving);
    boolean m_7967_(Entity entity);
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);
    List<? extends Player> m_6907_();
    @Nullable MinecraftServer m_7654_();
    boolean m_5776_();
    int m_6924_(Heightmap.Types type, int x, int z);
    void m_186460_(BlockPos pos, Block block, int delay);
}
