/*
 * Splits a stream of sector data, addressed by LBA, into segments of at most a fixed sector count
 * and records one ChecksumSegment (start LBA, sector count, digest) per segment. Update runs on
 * the caller's thread: it closes the current segment through StartNextSegment when the data jumps,
 * goes back or fills it, and hands bytes to the inherited worker thread. When a buffer crosses a
 * segment boundary, the worker itself records the full segment in __LastUpdatedSegments and hashes
 * the rest into a new one. Records collect in __Hashes until FlushHashes drains them, and
 * UndoUpdate rolls back to the snapshot SetRevertion took.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SegmentedChecksumCalculator extends BaseChecksumCalculator {
    /**
     * Cap on recorded segments; __HashesCount is not lowered by flushing, so draining __Hashes
     * does not free capacity.
     */
    public final int MAX_SEGMENTED_HASHES_COUNT = 100000;
    private final long __MaxSegmentSectorCount;
    private final List<ChecksumSegment> __Hashes = new ArrayList<>();
    private final Object __SegmentsMonitor = new Object();
    private long __CurrentSegmentStartLba;
    private long __CurrentSegmentSectorCount;
    private final boolean __SaveRevertion;
    private long __RevertSectorCount;
    private long __RevertLba;
    private DigestState __RevertState;
    private int __RevertHashesCount;
    /**
     * Sectors of the current buffer that overflow the current segment, set by Update and consumed
     * by the worker.
     */
    private int __AdditionalUpdateSectorCount;
    /**
     * While true, Update drops incoming data instead of hashing it.
     */
    private boolean __CurrentSegmentHasErrors;
    private boolean __IsFirstUpdate;
    /**
     * A concurrent queue because the worker thread adds records here while the caller's thread
     * drains them.
     */
    private final Queue<ChecksumSegment> __LastUpdatedSegments = new ConcurrentLinkedQueue<>();
    /**
     * A reused buffer for the overflow bytes, never given back to CopyBufferManager.
     */
    private CopyBuffer __TemporaryBuffer;
    private boolean __WasFinalFlush;
    private int __HashesCount;
    private final int __DeviceSectorSize;

    public SegmentedChecksumCalculator(int hashObjectIndex, HashType hashType, long segmentSize,
            int sectorSize, boolean saveRevertion,  boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
        Preconditions.checkArgument(segmentSize >= 2097152L);
        this.__SaveRevertion = saveRevertion;
        // Example: 4194304-byte segments with 512-byte sectors give 8192 sectors per segment;
        // integer division drops any remainder.
        this.__MaxSegmentSectorCount = segmentSize / sectorSize;
        this.__IsFirstUpdate = true;
        this.__DeviceSectorSize = sectorSize;
        // Takes an initial snapshot so UndoUpdate has a state to return to before any Update.
        SetRevertion();
    }

    public SegmentedChecksumCalculator(int hashObjectIndex, HashType hashType, long segmentSize,int sectorSize){
        this(hashObjectIndex, hashType, segmentSize, sectorSize, false, true);
    }

    private void SetRevertion() {
        __RevertSectorCount = __CurrentSegmentSectorCount;
        __RevertLba = __CurrentSegmentStartLba;
        __RevertState = GetState();
        // Queued records are counted too, since they move into __Hashes before a later rollback
        // compares counts.
        __RevertHashesCount = __HashesCount + __LastUpdatedSegments.size();
    }

    public synchronized void Update(CopyBuffer copyBuffer, long lba, int sectorCount, boolean isError) {
        // Once stopped or at the cap, incoming data is discarded and only its buffer is released.
        if (Stopped() || __HashesCount >= MAX_SEGMENTED_HASHES_COUNT) {
            if(__FreeCopyBufferAfterUpdate){
                CopyBufferManager.Instance().Free(copyBuffer);
            }
            return;
        }
        this.WaitForHashCalculation();

        if (this.__SaveRevertion) {
            SetRevertion();
        }

        if (this.__IsFirstUpdate) {
            this.__CurrentSegmentStartLba = lba;
            this.__IsFirstUpdate = false;
        }

        if (this.__CurrentSegmentStartLba <= lba) {
            if (isError) {
                // Example with 8192 sectors per segment: a full clean segment at 0 and an error at
                // 8192 give currentLba 8192, so the clean segment is recorded and the next one
                // starts at 16384 flagged as errored; later reads below 16384 skip this branch and
                // are dropped.
                long currentLba = this.__CurrentSegmentStartLba;
                if(CheckIfNewSegment(lba)){
                    if(!__CurrentSegmentHasErrors){
                        //It means, that we have to separate errored segment from not errored ones
                        currentLba = lba;
                    }
                }

                StartNextSegment(currentLba + this.__MaxSegmentSectorCount, true);
            }
            else{
                // Only a clean read at or past the segment start clears the flag, so reads inside
                // a skipped window stay dropped.
                __CurrentSegmentHasErrors = false;
            }
        }

        // Records the worker queued are moved in first, so they come before any record
        // StartNextSegment adds below.
        AddTemporarySegments();
        if(__CurrentSegmentHasErrors){
            if(__FreeCopyBufferAfterUpdate){
                CopyBufferManager.Instance().Free(copyBuffer);
            }
            return;
        }

        if(CheckIfNewSegment(lba)){
            StartNextSegment(lba, isError);
        }

        // Example: 8000 of 8192 sectors used and 256 arriving give 192 left, so the segment fills
        // to 8192, 64 sectors overflow, and 98304 bytes are handed over with 512-byte sectors.
        long sectorsLeft = __MaxSegmentSectorCount - __CurrentSegmentSectorCount;
        if (sectorCount <= sectorsLeft) {
            this.__CurrentSegmentSectorCount += sectorCount;
            // This is the inherited overload, which takes a byte count rather than a sector count.
            Update(copyBuffer, sectorCount * __DeviceSectorSize, lba);
        } else {
            this.__CurrentSegmentSectorCount += sectorsLeft;
            this.__AdditionalUpdateSectorCount = sectorCount - (int) sectorsLeft;
            Update(copyBuffer, (int) sectorsLeft * __DeviceSectorSize, lba);
        }
    }

    private void AddTemporarySegments(){
        for(int i = 0; i < __LastUpdatedSegments.size(); i++){
            AddHash(__LastUpdatedSegments.poll());
        }
    }

    /**
     * Example: a segment starting at 1000 with 500 sectors continues at lba 1500, while lba 1501
     * or 999 starts a new segment.
     */
    private boolean CheckIfNewSegment(long lba) {
        return this.__CurrentSegmentSectorCount >= this.__MaxSegmentSectorCount
                || lba > this.__CurrentSegmentSectorCount + this.__CurrentSegmentStartLba
                || this.__CurrentSegmentStartLba > lba;
    }

    public void StartNextSegment(long lba, boolean isError) {
        synchronized (__SegmentsMonitor) {
            // An empty segment produces no record.
            if (this.__CurrentSegmentSectorCount > 0) {
                AddHash(this.__CurrentSegmentStartLba, this.__CurrentSegmentSectorCount, this.GetChecksum());
            }
            // Holds back the producer while more than 500 records are pending; wait(10) releases
            // the monitor so FlushHashes can get in and drain them, and an interrupt stops the
            // waiting.
            while (this.__Hashes.size() > 500) {
                try {
                    this.__SegmentsMonitor.wait(10);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        Reset();
        this.__CurrentSegmentSectorCount = 0L;
        this.__CurrentSegmentStartLba = lba;
        this.__CurrentSegmentHasErrors = isError;
    }

    /**
     * Only the first final flush records the open segment; every flush returns the pending records
     * and empties the list.
     */
    public ChecksumSegment[] FlushHashes(boolean isFinalFlush) {
        ChecksumSegment[] result;
        synchronized (__SegmentsMonitor) {
            if (this.__CurrentSegmentSectorCount > 0 && isFinalFlush && !this.__WasFinalFlush) {
                WaitForHashCalculation();
                AddTemporarySegments();
                AddHash(this.__CurrentSegmentStartLba, this.__CurrentSegmentSectorCount, GetChecksum());
                this.__WasFinalFlush = isFinalFlush;
            }
            result = __Hashes.toArray(new ChecksumSegment[this.__Hashes.size()]);
            __Hashes.clear();
        }

        return result;
    }

    /**
     * With saveRevertion false, the snapshot restored here is the one the constructor took.
     */
    public synchronized void UndoUpdate() {
        this.WaitForHashCalculation();
        this.Reset();
        this.SetState(__RevertState);
        this.__CurrentSegmentStartLba = __RevertLba;
        this.__CurrentSegmentSectorCount = __RevertSectorCount;
        __LastUpdatedSegments.clear();
        synchronized (__SegmentsMonitor) {
            // a segment that the undone update started after is taken back too
            while (__HashesCount > __RevertHashesCount && !__Hashes.isEmpty()) {
                __Hashes.remove(__Hashes.size() - 1);
                --__HashesCount;
            }
        }
    }

    public long GetCurrentStartLba() {
        return this.__CurrentSegmentStartLba;
    }

    @Override
    public void WaitForHashCalculation() {
        super.WaitForHashCalculation();
    }

    @Override
    protected void UpdateByteBuffer(boolean free) {
        // Runs on the worker thread; when the buffer crossed a boundary, the first part is hashed
        // without freeing because the overflow bytes must still be read from it.
        boolean needAdditionalUpdate = __AdditionalUpdateSectorCount > 0;
        super.UpdateByteBuffer(!needAdditionalUpdate && free);
        if (needAdditionalUpdate) {
            // Records the segment that was just filled, with its finished digest, before the
            // digest is reset for the remainder.
            __LastUpdatedSegments.add(
                    new ChecksumSegment(__CurrentSegmentStartLba,__CurrentSegmentSectorCount,__Digest.GetFinalDigest()));

            AdditionalUpdateByteBuffer(free);
        }
    }

    /**
     * Continuing the example: the start moves forward by 8192, the count becomes 64, and 32768
     * bytes from offset 98304 are copied into the temporary buffer, which is then hashed into a
     * fresh digest.
     */
    private void AdditionalUpdateByteBuffer(boolean free) {
        if (this.__TemporaryBuffer == null) {
            this.__TemporaryBuffer = new CopyBuffer(2097152);
        }
        this.__Digest.Reset();
        this.__CurrentSegmentStartLba += this.__CurrentSegmentSectorCount;
        this.__CurrentSegmentSectorCount = this.__AdditionalUpdateSectorCount;
        this.__AdditionalUpdateSectorCount = 0;
        int additionalUpdateDataSize = (int) this.__CurrentSegmentSectorCount * this.__DeviceSectorSize;

        this.__CopyBuffer.CopyWithThisOffset(__TemporaryBuffer, this.__DataSize, additionalUpdateDataSize);
        if(free && __FreeCopyBufferAfterUpdate){
            CopyBufferManager.Instance().Free(this.__CopyBuffer);
        }
        // The worker's finally later clears this field, so the temporary buffer stays reusable and
        // is not freed.
        this.__CopyBuffer = this.__TemporaryBuffer;
        this.__DataSize = additionalUpdateDataSize;
        super.UpdateByteBuffer(false);
    }

    private void AddHash(ChecksumSegment segment) {
        __Hashes.add(segment);
        ++__HashesCount;
    }

    private void AddHash(long startLba, long sectorCount, String hash) {
        AddHash(new ChecksumSegment(startLba, sectorCount, hash));
    }

    /**
     * Example: with a cap of 100000, 99999 records and a full current segment give true, because
     * closing that segment would reach the cap.
     */
    public boolean IsTooMuchHashes() {
        return this.__HashesCount >= this.MAX_SEGMENTED_HASHES_COUNT
                || this.__HashesCount + 1 >= this.MAX_SEGMENTED_HASHES_COUNT
                    && this.__CurrentSegmentSectorCount >= this.__MaxSegmentSectorCount;
    }

    /**
     * Gives the number of sectors still accepted. Example: 99998 records, 8192 sectors per segment
     * and 100 in the current one give 2 × 8192 − 100 = 16284.
     */
    public long MaxPossibleUpdateSize() {
        return (MAX_SEGMENTED_HASHES_COUNT - this.__HashesCount) * this.__MaxSegmentSectorCount
                - this.__CurrentSegmentSectorCount;
    }
}
