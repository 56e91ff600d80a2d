// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.pathfinder.Path): only what is called.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A found path: the stand-in keeps its block positions and the index of the next one. */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) { this.nodes = List.copyOf(nodes); this.target = target; this.reached = reached; }

    public void m_77374_() { ++nextNodeIndex; }
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }
    /** Where the entity should stand to be at the next node (the node's centre, at its floor). */
    public Vec3 m_77380_(Entity entity) {
        BlockPos node = nodes.get(nextNodeIndex);
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(node.m_123341_() + half, node.m_123342_(), node.m_123343_() + half);
    }
}
