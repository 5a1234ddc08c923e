/*
 * Drives checksum calculators over blocks of device sectors. Linear calculators hash the whole
 * stream, one per HashType, and at most one segmented calculator hashes fixed-size segments. Start
 * launches the calculators and Stop ends them. Before each linear update the engine snapshots
 * every state, so RollbackState can undo the most recent block. Checksums, states and flushed
 * segments are read back per type.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.AtolaLogType;

import Hashing.Calculators.BaseChecksumCalculator;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public final class HashEngine
{
    private final HashMap<HashType, ChecksumCalculator> __LinearCalculators;
    /**
     * LBA of the last sector of the most recent block, or -1 before any update.
     * __PreviousLastCalculatedSector keeps the value before that for rollback.
     */
    private long __LastCalculatedSector = -1;
    
    private final ArrayList<SegmentedChecksumCalculator> __SegmentedCalculators = new ArrayList<SegmentedChecksumCalculator>();
    private final ArrayList<BaseChecksumCalculator> __Calculators = new ArrayList<BaseChecksumCalculator>();

    /**
     * Per-type linear state taken just before the latest Update. This is the only point
     * RollbackState can return to.
     */
    private final HashMap<HashType, DigestState> __States;
    private long __PreviousLastCalculatedSector = -1;
    
    private final int __DeviceSectorSize;

    public HashEngine(EnumSet<HashType> hashTypes, int deviceSectorSize, long segmentSize, boolean hashSegments, boolean hashLinear)
    {
        Preconditions.checkNotNull(hashTypes);
        Preconditions.checkArgument(!hashTypes.isEmpty());

        int i = 0;

        __LinearCalculators = new HashMap<HashType, ChecksumCalculator>(hashTypes.size());
        __States = new HashMap<HashType, DigestState>(hashTypes.size());

        __DeviceSectorSize = deviceSectorSize;

        // EnumSet iterates in HashType order, and i numbers the calculators in creation order.
        // With {htMD5, htSHA1} and both flags set, segmented MD5 is 0, linear MD5 is 1 and linear
        // SHA1 is 2.
        for(HashType type : hashTypes)
        {
            if(i == 0 && hashSegments)
            {
                final SegmentedChecksumCalculator calculator = new SegmentedChecksumCalculator(i, type, segmentSize, deviceSectorSize, true, false);
                __SegmentedCalculators.add(calculator);
                __Calculators.add(calculator);
                i++;
            }

            // Without linear hashing the constructor ends here after the first type, so only that
            // type's segmented calculator can exist.
            if(!hashLinear)
                return;

            final ChecksumCalculator calculator = new ChecksumCalculator(i, type, false);
            __LinearCalculators.put(type, calculator);
            __Calculators.add(calculator);
            
            i++;
        }
    }

    public void Start()
    {
        for(BaseChecksumCalculator calculator : __Calculators)
        {
            calculator.start();
        }
    }

    public void Update(CopyBuffer copyBuffer, Block block, boolean isError)
    {
        // For example, 256 sectors of 512 bytes give 131072 bytes, which must be positive and fit
        // in the copy buffer.
        final int size = block.CountAsInt() * __DeviceSectorSize;

        Preconditions.checkNotNull(copyBuffer);
        Preconditions.checkNotNull(block);
        Preconditions.checkArgument(size > 0 && size <= copyBuffer.Size());

        for (HashType hashType : __LinearCalculators.keySet())
        {
            final ChecksumCalculator calculator = __LinearCalculators.get(hashType);
            // Each state is saved before its calculator is updated, so RollbackState can restore
            // the state from before the block.
            __States.put(hashType, calculator.GetState());
            
            __PreviousLastCalculatedSector = __LastCalculatedSector;

            calculator.Update(copyBuffer, size, block.LastLBA());
        }

        // Error blocks still go into the linear hashes but are kept out of the segment hashes.
        if (!isError)
            UpdateSegmentedCalculators(copyBuffer, block);

        __LastCalculatedSector = block.LastLBA();
    }

    public void Stop()
    {
        for(BaseChecksumCalculator calculator : __Calculators)
        {
            calculator.Stop();
        }
    }

    public DigestState[] GetStates()
    {
        // Array order follows the HashMap's iteration, not HashType order, so use
        // DigestState.Type() to tell the entries apart.
        final DigestState[] result = new DigestState[__LinearCalculators.size()];
        
        int i = 0;
        
        for(ChecksumCalculator calc : __LinearCalculators.values())
        {
            result[i] = calc.GetState();
            i++;
        }
            
        return result;
    }

    public void SetState(HashType type, DigestState state)
    {
        Preconditions.checkNotNull(state);

        // For a type with no linear calculator, get returns null and this call throws
        // NullPointerException.
        __LinearCalculators.get(type).SetState(state);
    }

    public String GetChecksum(HashType type)
    {
        Preconditions.checkArgument(__LinearCalculators.containsKey(type));

        return __LinearCalculators.get(type).GetChecksum();
    }

    public void RollbackState()
    {
        for(ChecksumCalculator calculator : __LinearCalculators.values())
        {
            calculator.GetChecksum();
            
            if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes))
                AtolaLogger.WriteFormat("%-7s %s %d -> %d", "[ROLLBACK]", calculator.GetHashtype(), __LastCalculatedSector, __PreviousLastCalculatedSector);

            // The calculator is reset and then given the state saved by the last Update, so only
            // one block can be undone. A second rollback with no Update in between restores the
            // same state again.
            calculator.Reset();
            calculator.SetState(__States.get(calculator.GetHashtype()));

            __LastCalculatedSector = __PreviousLastCalculatedSector;
        }

        for(SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            calculator.UndoUpdate();
        }
    }

    public ChecksumSegment[] FlushSegments(boolean finalFlush)
    {
        // only the first segmented calculator is flushed
        for(SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            return calculator.FlushHashes(finalFlush);
        }

        // Null when segment hashing was not enabled.
        return null;
    }

    public long GetLastCalculatedSector()
    {
        return __LastCalculatedSector;
    }

    public void WaitForCalculation()
    {
        for(BaseChecksumCalculator calculator : __Calculators)
        {
            calculator.WaitForHashCalculation();
        }
    }

    public void StartNewHashSegment(Block block)
    {
        for (SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            calculator.StartNextSegment(block.LBA(), false);
        }
    }

    public void UpdateSegmentedCalculators(CopyBuffer copyBuffer, Block block)
    {
        for (SegmentedChecksumCalculator calculator : __SegmentedCalculators)
        {
            calculator.Update(copyBuffer, block.LBA(), block.CountAsInt(), false);
        }
    }
}
