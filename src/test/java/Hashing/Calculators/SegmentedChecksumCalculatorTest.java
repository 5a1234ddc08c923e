/*
 * Drives an MD5 SegmentedChecksumCalculator with 2097152-byte segments, i.e. 4096 sectors of 512
 * bytes, through contiguous updates, undone updates, an LBA gap and an error, and checks the LBA
 * range and hash of each flushed segment.
 */
package Hashing.Calculators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Common.Buffers.CopyBuffer;

import Hashing.HashType;
import Hashing.TestData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegmentedChecksumCalculatorTest
{
    private static final int SECTOR = 512;
    private static final byte[] DATA = TestData.Bytes(14096 * SECTOR);
    /**
     * Big enough for the largest update, 3000 sectors.
     */
    private final CopyBuffer __Buffer = new CopyBuffer(3000 * SECTOR);

    private void Update(SegmentedChecksumCalculator calculator, byte[] data, long lba, int count, boolean isError)
    {
        calculator.WaitForHashCalculation();
        // Copies the sectors at lba out of data into the start of the buffer.
        TestData.Fill(__Buffer, data, (int)lba * SECTOR, count * SECTOR);
        calculator.Update(__Buffer, lba, count, isError);
    }

    @Test
    void SegmentsHashTheirLbaRanges() throws Exception
    {
        final SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(0, HashType.htMD5, 2097152, SECTOR, true, false);
        calculator.start();

        Update(calculator, DATA, 0, 3000, false);
        // crosses the end of the first segment at LBA 4096; undone, then done again
        Update(calculator, new byte[DATA.length], 3000, 3000, false);
        // The undone update was of zeros, so anything left of it would change the expected hashes.
        calculator.UndoUpdate();
        Update(calculator, DATA, 3000, 3000, false);
        Update(calculator, DATA, 6000, 1000, false);
        // a gap in LBAs starts a new segment; undone, then done again
        Update(calculator, new byte[DATA.length], 9000, 500, false);
        calculator.UndoUpdate();
        Update(calculator, DATA, 9000, 500, false);
        // an error ends the segment before it and drops the rest of its segment's length
        Update(calculator, DATA, 9500, 500, true);
        Update(calculator, DATA, 10000, 500, false);
        Update(calculator, DATA, 13096, 1000, false);

        final List<String> segments = TestData.Segments(calculator.FlushHashes(true));
        calculator.Stop();

        final List<String> expected = new ArrayList<String>();
        // 4096-6999 ends where the gap before 9000 starts; 9000-9499 ends at the error, whose
        // segment would have run to 9000 + 4096 - 1 = 13095, so 10000-10499 is dropped and 13096
        // starts anew.
        for(long[] range : new long[][] { { 0, 4095 }, { 4096, 6999 }, { 9000, 9499 }, { 13096, 14095 } })
            expected.add(TestData.ExpectedSegment(HashType.htMD5, DATA, SECTOR, range[0], range[1]));
        assertEquals(expected, segments);
    }
}
