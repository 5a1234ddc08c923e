/*
 * Builds repeatable random test bytes, copies slices of them into a CopyBuffer, and formats
 * expected digests and segments as lowercase hex strings for comparison.
 */
package Hashing;

import Common.Buffers.CopyBuffer;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

// Test data and the digests that java.security.MessageDigest gives for it.
public final class TestData
{
    /**
     * Indexed by HashType ordinal, so this order must follow HashType's constant order.
     */
    private static final String[] ALGORITHMS = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-256" };

    public static byte[] Bytes(int size)
    {
        final byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    public static String Expected(HashType type, byte[] data, int offset, int length) throws Exception
    {
        final MessageDigest digest = MessageDigest.getInstance(ALGORITHMS[type.ordinal()]);
        digest.update(data, offset, length);
        return HexFormat.of().formatHex(digest.digest());
    }

    public static void Fill(CopyBuffer buffer, byte[] data, int offset, int length)
    {
        // Absolute put writes at index 0 and leaves the buffer's position alone.
        buffer.Buffer().put(0, data, offset, length);
    }

    // segments as "<first LBA>-<last LBA> <hash>"
    public static List<String> Segments(ChecksumSegment[] segments)
    {
        final List<String> result = new ArrayList<String>();
        for(ChecksumSegment segment : segments)
            result.add(segment.StartLba() + "-" + segment.EndLba() + " " + segment.Hash());
        return result;
    }

    public static String ExpectedSegment(HashType type, byte[] data, int sectorSize, long firstLba, long lastLba) throws Exception
    {
        // Range 4096-6999 with 512-byte sectors hashes 2904 sectors from byte 2097152, i.e.
        // 1486848 bytes.
        return firstLba + "-" + lastLba + " " + Expected(type, data, (int)firstLba * sectorSize, (int)(lastLba - firstLba + 1) * sectorSize);
    }
}
