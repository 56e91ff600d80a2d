// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.NbtIo): only what is called.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) { return m_128939_(in); }
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) { return m_128928_(data); }
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) { m_128947_(tag, out); }
    }

    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) { m_128941_(tag, data); }
    }

    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }

    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        // A leading end byte gives an empty compound in this stub, whereas the real reader gets an
        // end tag and throws the root-must-be-compound IOException.
        if (type == 0) return new CompoundTag();
        in.readUTF();
        Tag tag = readPayload(in, type, 0);
        if (tag instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case Tag.TAG_END: return EndTag.f_128534_;
            case Tag.TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int size = in.readInt();
                if (element == 0 && size > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(size, 1024));
                for (int i = 0; i < size; i++) list.add(readPayload(in, element, depth + 1));
                return new ListTag(list, element);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    map.put(key, readPayload(in, t, depth + 1));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
