// Stand-in for Minecraft 1.20.1 (net.minecraft.network.FriendlyByteBuf): only what is called.
// A growable byte buffer (netty is not on the classpath); it reads back what was written, in order.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() { this(new byte[64], 0); }
    /** A buffer to read {@code bytes} from. */
    public FriendlyByteBuf(byte[] bytes) { this(bytes.clone(), bytes.length); }
    private FriendlyByteBuf(byte[] data, int writerIndex) { this.data = data; this.writerIndex = writerIndex; }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
    }
    private void need(int n) {
        if (readerIndex + n > writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }
    public int readableBytes() { return writerIndex - readerIndex; }
    public boolean isReadable() { return writerIndex > readerIndex; }
    /** The written bytes not yet read. */
    public byte[] array() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToRawIntBits(v)); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public boolean readBoolean() { return readByte() != 0; }
    public short readShort() { return (short) ((readUnsignedByte() << 8) | readUnsignedByte()); }
    public int readInt() { return (readShort() << 16) | (readShort() & 0xFFFF); }
    public long readLong() { return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf readBytes(byte[] into) {
        need(into.length);
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public FriendlyByteBuf m_130130_(int v) {
        while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; }
        return writeByte(v);
    }
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Throws IllegalArgumentException, where the real method throws netty's EncoderException;
        // both are unchecked.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        // These checks throw IllegalStateException, where the real reader throws netty's
        // DecoderException.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }
    public int[] m_130116_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength) throw new RuntimeException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < values.length; i++) values[i] = m_130242_();
        return values;
    }

    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.m_128941_(tag, new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("Failed to write NBT", e);
        }
    }
    public CompoundTag m_130260_() {
        // An empty buffer gives null in this stub, whereas the real method's first readByte
        // throws; the real reader's 2 MiB size limit is not applied either.
        if (!isReadable()) return null;
        if (data[readerIndex] == 0) { readerIndex++; return null; }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data, readerIndex, writerIndex - readerIndex);
            int before = in.available();
            CompoundTag tag = NbtIo.m_128928_(new DataInputStream(in));
            readerIndex += before - in.available();
            return tag;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read NBT", e);
        }
    }
}
