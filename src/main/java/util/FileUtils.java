/*
 * Helpers for a file's name and the metadata sent with it. splitName cuts the name at its last
 * dot. getStats reads basic attributes through java.nio and packs them into the numbers the peer
 * gets, with attribute bits built from the directory, write and hidden checks.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

public final class FileUtils
{
    public static final class NameParts
    {
        public String name;
        /**
         * What follows the last dot, without it; "" when the name has no dot.
         */
        public String extension;
    }

    /**
     * What the relay peer is told of a file: times in milliseconds since the epoch, but for
     * creationTime in seconds; attributes as the peer's file attribute bits.
     */
    public static final class FileStats
    {
        public int creationTime;
        public long fileSize;
        public long lastAccessTime;
        public long lastModifiedTime;
        public int lastModifiedHigh;
        public int attributes;
    }

    /**
     * Bits combined in getStats; a writable, visible regular file gets 0x80 alone.
     */
    private static final int ATTRIBUTE_READONLY = 0x1;
    private static final int ATTRIBUTE_HIDDEN = 0x2;
    private static final int ATTRIBUTE_DIRECTORY = 0x10;
    private static final int ATTRIBUTE_NORMAL = 0x80;

    public static NameParts splitName(String fileName)
    {
        NameParts parts = new NameParts();
        // Only the last dot splits: "a.tar.gz" gives "a.tar" and "gz", ".profile" an empty name,
        // and "x." an empty extension.
        int dot = fileName.lastIndexOf('.');
        parts.name = dot < 0 ? fileName : fileName.substring(0, dot);
        parts.extension = dot < 0 ? "" : fileName.substring(dot + 1);
        return parts;
    }

    public static FileStats getStats(File file) throws IOException
    {
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        FileStats stats = new FileStats();
        // Seconds narrowed to int, unlike the other times, which stay long milliseconds.
        stats.creationTime = (int) attrs.creationTime().to(TimeUnit.SECONDS);
        stats.fileSize = attrs.size();
        stats.lastAccessTime = attrs.lastAccessTime().toMillis();
        stats.lastModifiedTime = attrs.lastModifiedTime().toMillis();
        // The upper 32 bits of the millisecond time: 4294967301 ms (2^32 + 5) gives 1.
        stats.lastModifiedHigh = (int) (stats.lastModifiedTime >>> 32);
        // A read-only directory gets 0x10 | 0x1 = 0x11; a hidden, writable file gets 0x80 | 0x2 =
        // 0x82.
        stats.attributes = (attrs.isDirectory() ? ATTRIBUTE_DIRECTORY : ATTRIBUTE_NORMAL)
            | (file.canWrite() ? 0 : ATTRIBUTE_READONLY)
            | (file.isHidden() ? ATTRIBUTE_HIDDEN : 0);
        return stats;
    }
}
