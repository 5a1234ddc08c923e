/*
 * Runs a HashEngine for MD5 and SHA-256 over 10000 sectors in blocks of 1536, checking full
 * checksums against MessageDigest, MD5's 4096-sector segments, a rolled-back block, and states
 * carried into a second engine that hashes only the rest.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Common.Block;
import Common.Buffers.CopyBuffer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class HashEngineTest
{
    private static final int SECTOR = 512;
    private static final int BLOCK = 1536;
    private static final int SECTORS = 10000;
    private static final byte[] DATA = TestData.Bytes(SECTORS * SECTOR);
    private static final EnumSet<HashType> TYPES = EnumSet.of(HashType.htMD5, HashType.htSHA256);
    private final CopyBuffer __Buffer = new CopyBuffer(BLOCK * SECTOR);

    private static HashEngine NewEngine()
    {
        final HashEngine engine = new HashEngine(TYPES, SECTOR, 2097152, true, true);
        engine.Start();
        return engine;
    }

    private void Update(HashEngine engine, byte[] data, long lba)
    {
        // The last block, starting at 9216, is cut to 10000 - 9216 = 784 sectors.
        final Block block = new Block(lba, Math.min(BLOCK, SECTORS - lba));
        // Waits before refilling, since the one buffer is shared with the engine.
        engine.WaitForCalculation();
        TestData.Fill(__Buffer, data, (int)lba * SECTOR, block.CountAsInt() * SECTOR);
        engine.Update(__Buffer, block, false);
    }

    private static void AssertChecksums(HashEngine engine) throws Exception
    {
        for(HashType type : TYPES)
            assertEquals(TestData.Expected(type, DATA, 0, DATA.length), engine.GetChecksum(type), type.toString());
    }

    private static List<String> ExpectedSegments() throws Exception
    {
        final List<String> segments = new ArrayList<String>();
        for(int start = 0; start < SECTORS; start += 4096)
        {
            // Segments are 2097152 / 512 = 4096 sectors, so here 0-4095, 4096-8191 and 8192-9999;
            // only MD5's are expected, the first type of TYPES in enum order.
            segments.add(TestData.ExpectedSegment(HashType.htMD5, DATA, SECTOR, start, Math.min(start + 4096, SECTORS) - 1));
        }
        return segments;
    }

    @Test
    void EveryTypeHashesAllBlocksAndTheFirstItsSegments() throws Exception
    {
        final HashEngine engine = NewEngine();
        for(long lba = 0; lba < SECTORS; lba += BLOCK)
            Update(engine, DATA, lba);
        // One more wait so the last block is done before anything is checked.
        engine.WaitForCalculation();

        assertEquals(SECTORS - 1, engine.GetLastCalculatedSector());
        AssertChecksums(engine);
        assertEquals(ExpectedSegments(), TestData.Segments(engine.FlushSegments(true)));
        engine.Stop();
    }

    @Test
    void RolledBackUpdateIsAsIfItNeverHappenedAndStatesGoOnInANewEngine() throws Exception
    {
        final HashEngine first = NewEngine();
        Update(first, DATA, 0);
        Update(first, DATA, BLOCK);
        // the third block crosses the first segment's end
        Update(first, new byte[DATA.length], 2 * BLOCK);
        // The third block, 3072-4607, held zeros; after rollback the last sector is 2 × 1536 - 1 =
        // 3071 again.
        first.RollbackState();
        assertEquals(2 * BLOCK - 1, first.GetLastCalculatedSector());
        Update(first, DATA, 2 * BLOCK);
        // States after three blocks, sectors 0-4607; the second engine resumes from them at LBA
        // 4608.
        final DigestState[] states = first.GetStates();
        for(long lba = 3 * BLOCK; lba < SECTORS; lba += BLOCK)
            Update(first, DATA, lba);
        AssertChecksums(first);
        assertEquals(ExpectedSegments(), TestData.Segments(first.FlushSegments(true)));
        first.Stop();

        final HashEngine second = NewEngine();
        // Each state is set under its own type, so both MD5 and SHA-256 resume where the first
        // engine stood.
        for(DigestState state : states)
            second.SetState(state.Type(), state);
        for(long lba = 3 * BLOCK; lba < SECTORS; lba += BLOCK)
            Update(second, DATA, lba);
        AssertChecksums(second);
        second.Stop();
    }
}
