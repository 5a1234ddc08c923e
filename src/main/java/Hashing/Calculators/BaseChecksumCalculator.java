/*
 * Runs a background thread that feeds byte buffers into one Digest, one buffer at a time. Update
 * waits for any earlier buffer to finish, stores the new buffer, size and LBA, raises the running
 * flag and wakes the thread. run hashes the buffer, frees it if allowed, then clears the buffer
 * and the flag and wakes every waiter. GetState, GetChecksum, SetState and Reset first block in
 * WaitForHashCalculation, so they act on the digest only between updates. The thread must be
 * started before a second Update, or the running flag stays set and waiters block.
 */
package Hashing.Calculators;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;

import Hashing.Digest;
import Hashing.DigestState;
import Hashing.HashType;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseChecksumCalculator extends Thread {
    /**
     * Set by Stop and read by the worker loop without a lock, hence volatile.
     */
    private volatile boolean __Stopped;
    /**
     * True from the moment Update hands over a buffer until the worker is done with it;
     * WaitForHashCalculation blocks while it is true.
     */
    private final AtomicBoolean __IsRunning = new AtomicBoolean(false);
    /**
     * The worker sleeps on this monitor until Update or Stop notifies it.
     */
    private final Object __UpdateMonitor = new Object();
    /**
     * Waiters in WaitForHashCalculation sleep on this monitor and are woken with notifyAll after
     * each buffer.
     */
    private final Object __CurrentCalculationMonitor = new Object();
    private final HashType __Type;
    private long __CurrentLba;

    /**
     * When false, the worker does not return buffers to CopyBufferManager, and the caller keeps
     * ownership of them.
     */
    protected boolean __FreeCopyBufferAfterUpdate;

    /**
     * The buffer waiting to be hashed; the worker clears it after each buffer, and Update uses it
     * to refuse a second hand-over.
     */
    protected volatile CopyBuffer __CopyBuffer;
    protected volatile int __DataSize;
    protected Digest __Digest;

    protected BaseChecksumCalculator(int hashObjectIndex,
            HashType hashType) {
        this(hashObjectIndex, hashType, true);

    }

    protected BaseChecksumCalculator(int hashObjectIndex, HashType hashType,
            boolean autoFreeBufferAfterCalculation) {
        super("ChecksumCalculator " + hashObjectIndex + ": " + hashType);
        this.__FreeCopyBufferAfterUpdate = autoFreeBufferAfterCalculation;
        if (hashType == null) {
            throw new IllegalArgumentException("hashType");
        }
        this.__Type = hashType;
        this.__Digest = new Digest(hashType);
    }

    private void NotifyUpdateMonitor() {
        synchronized (__UpdateMonitor) {
            __UpdateMonitor.notify();
        }
    }

    private void Log(HashType type, long lba, String logSubName, String text) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s [LBA] %11s %11s | %s", logSubName, lba, type, text);
    }

    private void Log(HashType type, String logSubName, String text) {
        AtolaLogger.Write(AtolaLogType.Hashes, "%-7s %11s | %s", logSubName, type, text);
    }

    private void Log(Throwable ex) {
        AtolaLogger.WriteError(ex, AtolaLogType.Hashes);
    }

    /**
     * Clearing the buffer before dropping the flag means a caller released from the wait finds the
     * field empty, so Update's check passes.
     */
    private void NotifyCurrentCalculationMonitor() {
        synchronized (__CurrentCalculationMonitor) {
            __CopyBuffer = null;
            __IsRunning.set(false);
            __CurrentCalculationMonitor.notifyAll();
        }
    }

    public boolean Stopped() {
        return __Stopped;
    }

    /**
     * An interrupt is logged and ends the wait early, so the caller continues without further
     * waiting.
     */
    public void WaitForHashCalculation() {
        try {
            synchronized (__CurrentCalculationMonitor) {
                while (__IsRunning.get()) {
                    __CurrentCalculationMonitor.wait();
                }
            }
        } catch (InterruptedException ex) {
            Log(ex);
        }
    }

    public DigestState GetState() {
        this.WaitForHashCalculation();
        DigestState state = this.__Digest.GetState();
        Log(__Type, "GetState", state.toString());
        return state;
    }

    public String GetChecksum() {
        this.WaitForHashCalculation();
        String finalDigest = this.__Digest.GetFinalDigest();
        Log(__Type, "GetChecksum", finalDigest);
        return finalDigest;
    }

    public HashType GetHashtype() {
        return this.__Type;
    }

    public void SetFreeCopyBufferAfterCalculation(boolean free) {
        this.__FreeCopyBufferAfterUpdate = free;
    }

    /**
     * Waits first so a buffer still being hashed cannot change the digest after the state is
     * restored.
     */
    public void SetState(DigestState state) {
        if (state == null) {
            throw new IllegalArgumentException("state");
        }
        this.WaitForHashCalculation();
        this.__Digest.Resume(state);

        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
            Log(__Type, __CurrentLba, "[SetState]", __Digest.GetFinalDigest());
        }
    }

    protected void Reset() {
        this.WaitForHashCalculation();
        this.__Digest.Reset();
    }

    /**
     * The lba is kept only for log lines; once the buffer is handed over, the worker owns it and
     * may free it.
     */
    protected void Update(CopyBuffer copyBuffer, int size, long lba) {
        this.WaitForHashCalculation();

        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (this.__CopyBuffer != null) {
            throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
        }

        // The worker checks the flag while holding this same monitor, so the notify cannot slip in
        // between its check and its wait.
        synchronized (__UpdateMonitor) {
            this.__CopyBuffer = copyBuffer;
            this.__DataSize = size;
            this.__CurrentLba = lba;

            __IsRunning.set(true);
            __UpdateMonitor.notify();
        }
    }

    /**
     * Subclasses pass false to keep the buffer for a later step; it is freed only when both the
     * argument and the field allow it.
     */
    protected void UpdateByteBuffer(boolean free) {
        this.__Digest.UpdateByteBuffer(this.__CopyBuffer.Buffer(), this.__DataSize);

        if (free && this.__FreeCopyBufferAfterUpdate) {
            CopyBufferManager.Instance().Free(this.__CopyBuffer);
        }
    }

    /**
     * Waits for the pending buffer so it is fully hashed, frees any buffer still held, then wakes
     * the waiters and the worker so the worker sees the flag and returns.
     */
    public void Stop(){
        this.WaitForHashCalculation();

        this.__Stopped= true;
        if(__CopyBuffer != null){
            CopyBufferManager.Instance().Free(__CopyBuffer);
        }
        NotifyCurrentCalculationMonitor();
        NotifyUpdateMonitor();
        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
            Log(__Type, __CurrentLba, "[CCSTOPPED]", __Digest.GetFinalDigest());
        }

    }

    @Override
    public void run() {
        try {
            while (!Stopped()) {
                try {
                    synchronized (__UpdateMonitor) {
                        // Checking Stopped both before and after the wait lets Stop end the thread
                        // whether it comes before or during the wait.
                        while (!__IsRunning.get()) {
                            if(Stopped()){
                                return;
                            }
                            __UpdateMonitor.wait();
                            if(Stopped()){
                                return;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // An error while waiting is logged and control falls through to the update
                    // step, which hashes only if a buffer is stored.
                    Log(ex);
                }

                try{
                    if(this.__CopyBuffer != null) {
                        UpdateByteBuffer(true);

                        if (AtolaLogger.IsLoggingNow(AtolaLogType.Hashes)) {
                            Log(__Type, __CurrentLba, "[UPD]", __Digest.GetFinalDigest());
                        }
                    }
                }
                catch(Throwable ex){
                    Log(ex);
                }
                finally {
                    // Runs even when hashing throws, so waiters are released and the buffer field
                    // is cleared for the next Update.
                    NotifyCurrentCalculationMonitor();
                }
            }
        }
        finally {
            // Releases waiters when the loop ends through a return or an uncaught error.
            NotifyCurrentCalculationMonitor();
        }
    }
}
