// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.CompoundTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }
    public CompoundTag() { this(new HashMap<>()); }

    @Override public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            Tag t = e.getValue();
            out.writeByte(t.m_7060_());
            if (t.m_7060_() != 0) {
                out.writeUTF(e.getKey());
                t.m_6434_(out);
            }
        }
        out.writeByte(0);
    }
    @Override public byte m_7060_() { return TAG_COMPOUND; }
    @Override public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }
    @Override public String m_7916_() { return toString(); }
    /**
     * Writes entries in HashMap order with keys unquoted, while the game's SNBT output sorts the
     * keys and quotes any key holding characters outside its plain set.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag c && tags.equals(c.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }

    public Set<String> m_128431_() { return tags.keySet(); }
    public int m_128440_() { return tags.size(); }
    public boolean m_128456_() { return tags.isEmpty(); }

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.m_128266_(v)); }
    public void m_128376_(String key, short v) { tags.put(key, ShortTag.m_129258_(v)); }
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); }
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.m_128273_(v)); }
    public void m_128362_(String key, UUID v) {
        long most = v.getMostSignificantBits(), least = v.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public Tag m_128423_(String key) { return tags.get(key); }
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public boolean m_128425_(String key, int type) {
        byte id = m_128435_(key);
        if (id == type) return true;
        if (type != TAG_ANY_NUMERIC) return false;
        return id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public boolean m_128403_(String key) { Tag t = tags.get(key); return t instanceof IntArrayTag a && a.m_128648_().length == 4; }
    public UUID m_128342_(String key) {
        // A value that is not an int array fails here with ClassCastException, while the game's
        // UUID reader throws IllegalArgumentException for a tag of the wrong type.
        int[] a = ((IntArrayTag) tags.get(key)).m_128648_();
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | (long) a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | (long) a[3] & 0xFFFFFFFFL);
    }

    private NumericTag numeric(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte m_128445_(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.m_7063_(); }
    public short m_128448_(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.m_7053_(); }
    public int m_128451_(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.m_7047_(); }
    public long m_128454_(String key) { NumericTag n = numeric(key); return n == null ? 0L : n.m_7046_(); }
    public float m_128457_(String key) { NumericTag n = numeric(key); return n == null ? 0.0F : n.m_7057_(); }
    public double m_128459_(String key) { NumericTag n = numeric(key); return n == null ? 0.0 : n.m_7061_(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public String m_128461_(String key) { Tag t = tags.get(key); return t instanceof StringTag ? t.m_7916_() : ""; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag t ? t.m_128851_() : new long[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); }

    public CompoundTag m_128391_(CompoundTag other) {
        for (String key : other.tags.keySet()) {
            Tag t = other.tags.get(key);
            if (t.m_7060_() == TAG_COMPOUND && tags.get(key) instanceof CompoundTag mine) mine.m_128391_((CompoundTag) t);
            else tags.put(key, t.m_6426_());
        }
        return this;
    }
}
