// Stand-in for Minecraft 1.20.1 (net.minecraft.core.BlockPos): only what is called.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }
    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
    public static BlockPos m_274446_(Vec3 p) { return m_274561_(p.f_82479_, p.f_82480_, p.f_82481_); }

    public static long m_121882_(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        l |= ((long) y & PACKED_Y_MASK);
        return l | ((long) z & PACKED_Z_MASK) << Z_OFFSET;
    }
    public static int m_121983_(long packed) { return (int) (packed << 64 - X_OFFSET - PACKED_X_LENGTH >> 64 - PACKED_X_LENGTH); }
    public static int m_122008_(long packed) { return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH); }
    public static int m_122015_(long packed) { return (int) (packed << 64 - Z_OFFSET - PACKED_Z_LENGTH >> 64 - PACKED_Z_LENGTH); }
    public static BlockPos m_122022_(long packed) { return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed)); }
    public long m_121878_() { return m_121882_(m_123341_(), m_123342_(), m_123343_()); }

    public Vec3 m_252807_() { return Vec3.m_82512_(this); }

    @Override public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }
    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
    @Override public BlockPos m_5484_(Direction d, int n) {
        return n == 0 ? this : new BlockPos(m_123341_() + d.m_122429_() * n, m_123342_() + d.m_122430_() * n, m_123343_() + d.m_122431_() * n);
    }
    @Override public BlockPos m_7494_() { return m_5484_(Direction.UP, 1); }
    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }
    @Override public BlockPos m_7495_() { return m_5484_(Direction.DOWN, 1); }
    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }
    public BlockPos m_122019_() { return m_5484_(Direction.SOUTH, 1); }
    public BlockPos m_7949_() { return this; }

    /**
     * Unlike the game's MutableBlockPos, which overrides offset and relative to return immutable
     * copies, this one inherits them from BlockPos, so m_7918_(0, 0, 0) or m_5484_(d, 0) returns
     * this mutable object itself, and a later set call also changes what the caller was given.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { m_142451_(x); m_142448_(y); m_142443_(z); return this; }
        @Override public MutableBlockPos m_142451_(int x) { super.m_142451_(x); return this; }
        @Override public MutableBlockPos m_142448_(int y) { super.m_142448_(y); return this; }
        @Override public MutableBlockPos m_142443_(int z) { super.m_142443_(z); return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(this); }
    }
}
