// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Vec3i): only what is called.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }
    protected Vec3i m_142451_(int x) { this.x = x; return this; }
    protected Vec3i m_142448_(int y) { this.y = y; return this; }
    protected Vec3i m_142443_(int z) { this.z = z; return this; }

    public Vec3i m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i m_7494_() { return m_6630_(1); }
    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }
    public Vec3i m_7495_() { return m_6625_(1); }
    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }
    public Vec3i m_5484_(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n); }
    public double m_123331_(Vec3i o) { return m_203193_(o.x, o.y, o.z); }
    private double m_203193_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Vec3i v && x == v.x && y == v.y && z == v.z);
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    /**
     * This uses Integer.compare where the game subtracts coordinates, so the two give opposite
     * signs only when a difference overflows int range.
     */
    @Override public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }
    public String m_123344_() { return x + ", " + y + ", " + z; }
    @Override public String toString() { return "Vec3i{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
