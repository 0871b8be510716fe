/*
 * Returns the signed byte at an offset; an offset outside the array throws
 * ArrayIndexOutOfBoundsException.
 */
package util;

public final class ByteReader
{
    public static byte readByte(byte[] buffer, int offset)
    {
        return buffer[offset];
    }
}
