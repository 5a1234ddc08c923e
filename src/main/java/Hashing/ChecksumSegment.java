/*
 * Describes one hashed range of sectors as an inclusive start and end LBA plus its hash string,
 * and flattens arrays of such ranges into parallel arrays.
 */
package Hashing;

import Common.AtolaLogger;

import com.google.common.base.Preconditions;

public class ChecksumSegment
{
    private final long __StartLba;
    private final long __EndLba;
    private final String __Hash;

    public ChecksumSegment(long startLba, long sectorCount, String hash)
    {
        // The end is inclusive: start 100 with 8 sectors gives 107. A count of 0 gives 99, which
        // is only logged, not rejected.
        long endLba = startLba + sectorCount - 1;

        if(startLba > endLba)
            AtolaLogger.WriteError(String.format("startLba > endLba: %d > %d", startLba, endLba));

        __StartLba = startLba;
        __EndLba = endLba;
        __Hash = hash;
    }

    public long StartLba()
    {
        return __StartLba;
    }

    public long EndLba()
    {
        return __EndLba;
    }

    public String Hash()
    {
        return __Hash;
    }

    public static Object[] Pack(ChecksumSegment[] segments)
    {
        Preconditions.checkNotNull(segments);
        int length = segments.length;

        long[] startLbas = new long[length];
        long[] endLbas = new long[length];
        String[] hashes = new String[length];
        for (int i = 0; i < length; i++)
        {
            startLbas[i] = segments[i].StartLba();
            endLbas[i] = segments[i].EndLba();
            hashes[i] = segments[i].Hash();
        }

        // Element i of each of the three arrays belongs to segment i.
        return new Object[]{startLbas, endLbas, hashes};
    }
}
