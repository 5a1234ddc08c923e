/*
 * Holds one fixed-size direct ByteBuffer; CopyWithThisOffset copies size bytes from offset here to
 * index 0 of the destination by absolute put, moving neither buffer's position.
 */
package Common.Buffers;

import java.nio.ByteBuffer;

public final class CopyBuffer
{
    private final ByteBuffer __Buffer;

    public CopyBuffer(int size)
    {
        __Buffer = ByteBuffer.allocateDirect(size);
    }

    public ByteBuffer Buffer()
    {
        return __Buffer;
    }

    public int Size()
    {
        return __Buffer.capacity();
    }

    public void CopyWithThisOffset(CopyBuffer destination, int offset, int size)
    {
        destination.Buffer().put(0, __Buffer, offset, size);
    }
}
