/*
 * Wraps a native hash context held as a long handle and runs every use of it through one lock.
 * Data is fed in with UpdateByteBuffer, progress is saved with GetState and restored with Resume,
 * and GetFinalDigest reads a hex digest without ending the running hash. Reset replaces the
 * context and finalize releases it.
 */
package Hashing;

import Common.AtolaLogger;
import Common.Helper;

import java.nio.ByteBuffer;

public class Digest
{
    /**
     * Extra bytes added to every non-SHA3 state size, on top of the digest and block sizes.
     */
    public static final int ADDITIONAL_STATE_BYTES = 16;
    private static final int SHA3_STATE_SIZE = 204;
    private final HashType __Type;
    /**
     * Handle returned by Native.Create. Zero means no native context is held.
     */
    private long __Pointer;
    private final Object __Lock = new Object();
    private final int __StateSize;

    public Digest(HashType type)
    {
        if(type == null)
            throw new IllegalArgumentException("type");

        __Pointer = 0;

        __Type = type;
        __StateSize = StateSize(__Type);

        // Reset creates the first native context, because __Pointer is still zero here.
        Reset();
    }
    
    /**
     * The native side receives the enum ordinal, so reordering HashType changes the number sent
     * for each type.
     */
    private int TypeAsInt()
    {
        return __Type.ordinal();
    }

    public void UpdateByteBuffer(ByteBuffer byteBuffer, int currentSize)
    {
        if(byteBuffer == null)
            throw new IllegalArgumentException("byteBuffer");
        
        synchronized(__Lock)
        {
            if(byteBuffer.capacity() < currentSize)
                AtolaLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < currentSize    " + byteBuffer.capacity() + " < " + currentSize);

            if(!byteBuffer.isDirect())
                AtolaLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");


            // The limit is saved and put back after the native call, so the buffer has the same
            // limit when this method returns.
            final int lim = byteBuffer.limit();

            Hashing.Native.Update(__Pointer, byteBuffer, currentSize);

            byteBuffer.limit(lim);
        }
    }

    public void Resume(DigestState state)
    {
        synchronized(__Lock)
        {
            final byte[] byteData = state.Bytes();

            // A short array is only logged. The cast count is still passed to the native call.
            if(byteData.length < state.BytesCount())
                AtolaLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " + byteData.length + " < " + state.BytesCount());

            Hashing.Native.SetState(__Pointer, TypeAsInt(), byteData, (int)state.BytesCount());
        }
    }

    public DigestState GetState()
    {
        return new DigestState(__Type, GetStateArray(__StateSize), __StateSize);
    }

    byte[] GetStateArray(int size)
    {
        byte[] bs;

        synchronized(__Lock)
        {
            bs = Hashing.Native.GetState(__Pointer, TypeAsInt(), size);
        }

        return bs;
    }

    public String GetFinalDigest()
    {   
        String result;
        
        synchronized(__Lock)
        {
            // The state is captured before finishing and resumed afterwards, so later updates
            // continue from where they were. The lock is reentrant, so the nested GetState and
            // Resume calls can take it again.
            final DigestState StateBeforeFinalDigest = GetState();

            final byte[] FinalDigest = Hashing.Native.GetFinalResult(__Pointer);

            Resume(StateBeforeFinalDigest);

            result = Helper.ConvertBytesToHexString(FinalDigest, false);
        }

        return result;
    }

    public final void Reset()
    {
        synchronized(__Lock)
        {
            // Any previous context is released before a new one is created, so only one handle is
            // held at a time.
            if(__Pointer != 0)
                Hashing.Native.Destroy(__Pointer);

            __Pointer = Hashing.Native.Create(TypeAsInt());
        }
    }
    
    @Override
    protected void finalize()
    {
        synchronized(__Lock)
        {
            if(__Pointer != 0)
                Hashing.Native.Destroy(__Pointer);

            __Pointer = 0;
        }
    }
    
    private static int BlockSize(HashType type)
    {
        switch (type)
        {
            case htMD5:
                return 64;
            case htSHA1:
                return 64;
            case htSHA224:
                return 64;
            case htSHA256:
                return 64;
            case htSHA384:
                return 128;
            case htSHA512:
                return 128;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }
    
    private static int DigestSize(HashType type)
    {
        switch (type)
        {
            case htMD5:
                return 16;
            case htSHA1:
                return 20;
            case htSHA224:
                return 32;
            case htSHA256:
                return 32;
            case htSHA384:
                return 64;
            case htSHA512:
                return 64;
            default:
                throw new UnsupportedOperationException(type.toString());
        }
    }
    
    private static int StateSize(HashType type)
    {
        final int size;
        // SHA3-256 gets a fixed size because BlockSize and DigestSize throw for it. For SHA-256
        // the sum is 32 + 16 + 64 = 112 bytes, and for SHA-512 it is 64 + 16 + 128 = 208.
        if (type == HashType.htSHA3_256)
            size = SHA3_STATE_SIZE;
        else
            size = DigestSize(type) + ADDITIONAL_STATE_BYTES + BlockSize(type);
        return size;
    }
}
