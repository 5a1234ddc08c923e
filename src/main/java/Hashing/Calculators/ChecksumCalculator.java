/*
 * Hashes a whole stream into one digest; it only widens the inherited Update and Reset to public,
 * so code outside the package can hand buffers to the worker thread and restart the digest.
 */
package Hashing.Calculators;

import Common.Buffers.CopyBuffer;

import Hashing.HashType;

public final class ChecksumCalculator extends BaseChecksumCalculator {
    public ChecksumCalculator(int hashObjectIndex, HashType hashType) {
        super(hashObjectIndex, hashType);
    }

    public ChecksumCalculator(int hashObjectIndex, HashType hashType, boolean autoFreeBufferAfterCalculation) {
        super(hashObjectIndex, hashType, autoFreeBufferAfterCalculation);
    }

    @Override
    public void Update(CopyBuffer copyBuffer, int size, long lba) {
        super.Update(copyBuffer, size, lba);
    }

    @Override
    public void Reset() {
        super.Reset();
    }
}
