/*
 * Encodes and decodes relay packet headers in place in byte arrays, using ByteBuffer's big-endian
 * ints. The complete methods run after a body has been written behind the space reserved for the
 * header. Given the whole packet length, they store that length minus the header size. The parse
 * methods read the fields and check nothing, so the caller must pass at least a full header.
 */
package protocol;

import java.nio.ByteBuffer;

/**
 * The relay's packets, big-endian. Registration: a 10-byte header ([0..3] body length, [4] type,
 * [5..9] zero) and a body. Command: a 16-byte header ([0..3] command id, [4..7] body length,
 * [8..15] zero) and a body.
 */
public final class PacketCodec
{
    public static final int REG_HEADER_LENGTH = 10;
    public static final int COMMAND_HEADER_LENGTH = 16;

    public static final class RegInfoHeader
    {
        public int bodyLength;
        public byte type;

        @Override
        public String toString()
        {
            return "RegInfoHeader[bodyLength=" + bodyLength + ", type=" + type + "]";
        }
    }

    public static final class CommandHeader
    {
        public int commandID;
        public int bodyLength;

        @Override
        public String toString()
        {
            return "CommandHeader[commandID=" + commandID + ", bodyLength=" + bodyLength + "]";
        }
    }

    /**
     * Packs hex digits two to a byte: the 32 digits of a uuid give 16 bytes.
     */
    public static byte[] compress(byte[] hexDigits)
    {
        // Two digits make one byte: "4f" gives (4 << 4) | 15 = 0x4F; with an odd count the last
        // digit is ignored.
        byte[] packed = new byte[hexDigits.length / 2];
        for (int i = 0; i < packed.length; i++)
        {
            packed[i] = (byte) ((Character.digit(hexDigits[2 * i], 16) << 4)
                | Character.digit(hexDigits[2 * i + 1], 16));
        }
        return packed;
    }

    /**
     * Writes the registration header in front of a packet of {@code length} bytes.
     */
    public static void completeRegInfo(ByteBuffer bb, byte[] buffer, int length, byte type)
    {
        // A 26-byte packet gets body length 16; bytes 5 to 9 are left as they are, so the caller
        // must have zeroed them.
        bb.putInt(0, length - REG_HEADER_LENGTH);
        buffer[4] = type;
    }

    /**
     * Writes the command header in front of a packet of {@code length} bytes.
     */
    public static void completeCommand(ByteBuffer bb, byte[] buffer, int length, int commandID)
    {
        // A 16-byte packet, header only, gets body length 0; bytes 8 to 15 are not written here.
        bb.putInt(0, commandID);
        bb.putInt(4, length - COMMAND_HEADER_LENGTH);
    }

    public static RegInfoHeader parseRegInfo(byte[] buffer)
    {
        RegInfoHeader header = new RegInfoHeader();
        // The type at byte 4 is read signed, so header bytes above 0x7F come back as negative
        // numbers.
        header.bodyLength = ByteBuffer.wrap(buffer).getInt(0);
        header.type = buffer[4];
        return header;
    }

    public static CommandHeader parseCommandHeader(byte[] buffer)
    {
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        CommandHeader header = new CommandHeader();
        header.commandID = bb.getInt(0);
        header.bodyLength = bb.getInt(4);
        return header;
    }
}
