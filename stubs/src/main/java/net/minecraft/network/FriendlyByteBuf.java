// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer with the host's encodings of var-ints,
// length-limited UTF-8 strings, block positions and UUIDs.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Minecraft's FriendlyByteBuf itself extends netty's ByteBuf. This stub only wraps one, so it
 * offers just the reads and writes declared here.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35)
                throw new DecoderException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    /** Refuses a string longer than maxLength characters, as the host does. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength)
            throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3)
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, 32767);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3)
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0 || length > source.readableBytes())
            throw new DecoderException("The received string length is invalid: " + length);
        String s = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (s.length() > maxLength)
            throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeBoolean(boolean b) {
        source.writeBoolean(b);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeLong(long l) {
        source.writeLong(l);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeInt(int i) {
        source.writeInt(i);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeDouble(double d) {
        source.writeDouble(d);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }
}
