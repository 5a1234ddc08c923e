/*
 * A single shared instance keeps buffers given back through Free in a concurrent queue, so several
 * threads may free at once; a buffer freed twice is queued twice.
 */
package Common.Buffers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class CopyBufferManager
{
    private static final CopyBufferManager __Instance = new CopyBufferManager();
    private final Queue<CopyBuffer> __FreeBuffers = new ConcurrentLinkedQueue<CopyBuffer>();

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    public void Free(CopyBuffer copyBuffer)
    {
        __FreeBuffers.add(copyBuffer);
    }
}
