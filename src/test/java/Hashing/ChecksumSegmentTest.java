/*
 * Pack turns segments into parallel arrays of starts, inclusive ends and hashes; the second
 * constructor argument is a length, so (0, 4096) ends at 4095 and (5000, 10) at 5009.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChecksumSegmentTest
{
    @Test
    void PackGivesStartsEndsAndHashesInOrder()
    {
        final Object[] packed = ChecksumSegment.Pack(new ChecksumSegment[] { new ChecksumSegment(0, 4096, "a"), new ChecksumSegment(5000, 10, "b") });

        assertEquals(3, packed.length);
        assertArrayEquals(new long[] { 0, 5000 }, (long[])packed[0]);
        assertArrayEquals(new long[] { 4095, 5009 }, (long[])packed[1]);
        assertArrayEquals(new String[] { "a", "b" }, (String[])packed[2]);
    }
}
