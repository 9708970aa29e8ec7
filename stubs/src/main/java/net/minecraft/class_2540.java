// Stand-in for Minecraft's PacketByteBuf (class_2540): not the real class (which extends ByteBuf); it wraps a netty ByteBuf.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    /** writeVarInt */
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = buf.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
    }

    /** writeString: VarInt byte length, then UTF-8 (at most 32767 characters). */
    public class_2540 method_10814(String string) {
        if (string.length() > 32767) {
            // Unlike the game, which also rejects UTF-8 longer than 3 × 32767 bytes and throws
            // netty's EncoderException, this stub checks the character count only and throws
            // RuntimeException.
            throw new RuntimeException("String too big (was " + string.length() + " characters, max 32767)");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /** readString */
    public String method_19772() {
        int length = method_10816();
        // Unlike the game, which throws netty's DecoderException and also rejects a decoded string
        // over 32767 characters, this stub throws RuntimeException and checks only the byte
        // length.
        if (length > 32767 * 3) {
            throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + 32767 * 3 + ")");
        }
        if (length < 0) {
            throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String string = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.skipBytes(length);
        return string;
    }

    public class_2540 writeInt(int value) { buf.writeInt(value); return this; }
    public int readInt() { return buf.readInt(); }
    public class_2540 writeLong(long value) { buf.writeLong(value); return this; }
    public long readLong() { return buf.readLong(); }
    public class_2540 writeDouble(double value) { buf.writeDouble(value); return this; }
    public double readDouble() { return buf.readDouble(); }
    public class_2540 writeBoolean(boolean value) { buf.writeBoolean(value); return this; }
    public boolean readBoolean() { return buf.readBoolean(); }
    public class_2540 writeByte(int value) { buf.writeByte(value); return this; }
    public byte readByte() { return buf.readByte(); }
    public class_2540 writeBytes(byte[] bytes) { buf.writeBytes(bytes); return this; }
    public class_2540 readBytes(byte[] dst) { buf.readBytes(dst); return this; }

    /** Stand-in only: a copy of the readable bytes; the reader index does not move. */
    public byte[] toByteArray() {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }
}
