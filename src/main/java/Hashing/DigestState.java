/*
 * Carries a saved digest state: its hash type, the raw state bytes and the number of those bytes
 * to restore.
 */
package Hashing;

import Common.Helper;

import com.google.common.base.Preconditions;

public final class DigestState
{
    private final byte[] __Bytes;
    private final long __BytesCount;
    private final HashType __Type;

    public DigestState(HashType type, byte[] bytes, long bytesCount)
    {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(bytes);

        __Bytes = bytes;
        // The count is stored as given and is not checked against the array length.
        __BytesCount = bytesCount;
        __Type = type;
    }

    public long BytesCount()
    {
        return __BytesCount;
    }

    /**
     * Returns the stored array itself, so writes to it change this state. GetState returns a copy
     * instead.
     */
    public byte[] Bytes()
    {
        return __Bytes;
    }

    public HashType Type()
    {
        return __Type;
    }

    public byte[] GetState()
    {
        byte[] result = new byte[__Bytes.length];

        System.arraycopy(__Bytes, 0, result, 0, __Bytes.length);
        
        return result;
    }

    @Override
    public String toString()
    {
        return Helper.ConvertBytesToHexString(__Bytes, false);
    }
}
