/*
 * Compares Digest for every HashType with MessageDigest over the same bytes: fed in uneven pieces,
 * finished midway and fed on, resumed from another Digest's state, or reset.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class DigestTest
{
    /**
     * Both lengths are odd, so neither falls on a hash block boundary.
     */
    private static final byte[] DATA = TestData.Bytes(3 * 1048576 + 777);
    private static final int MIDDLE = 1000003;

    // feeds data[from, to) in pieces of odd sizes through a direct buffer
    private static void Feed(Digest digest, int from, int to)
    {
        // 65537 bytes hold the largest piece, since piece sizes are taken modulo 65537.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(65537);
        int piece = 1;
        for(int offset = from; offset < to; offset += piece)
        {
            // From piece = 1 the sizes run 20, 153, 1084 and so on, and the last one is cut to
            // what is left before to.
            piece = Math.min((piece * 7 + 13) % 65537, to - offset);
            buffer.put(0, DATA, offset, piece);
            digest.UpdateByteBuffer(buffer, piece);
        }
    }

    @Test
    void EveryTypeEqualsMessageDigestAndGoesOnAfterFinalDigest() throws Exception
    {
        for(HashType type : HashType.values())
        {
            final Digest digest = new Digest(type);
            Feed(digest, 0, MIDDLE);
            assertEquals(TestData.Expected(type, DATA, 0, MIDDLE), digest.GetFinalDigest(), type.toString());
            Feed(digest, MIDDLE, DATA.length);
            final String whole = TestData.Expected(type, DATA, 0, DATA.length);
            // The midway GetFinalDigest must not end hashing, and a second call must give the same
            // value.
            assertEquals(whole, digest.GetFinalDigest(), type.toString());
            assertEquals(whole, digest.GetFinalDigest(), type.toString());
        }
    }

    @Test
    void ResumedStateFinishesToTheUnbrokenDigest() throws Exception
    {
        for(HashType type : HashType.values())
        {
            final Digest first = new Digest(type);
            Feed(first, 0, MIDDLE);
            final Digest second = new Digest(type);
            // A fresh Digest resumed from the first's state carries on as if it had read bytes 0
            // to MIDDLE itself.
            second.Resume(first.GetState());
            Feed(second, MIDDLE, DATA.length);
            assertEquals(TestData.Expected(type, DATA, 0, DATA.length), second.GetFinalDigest(), type.toString());
        }
    }

    @Test
    void ResetStartsOver() throws Exception
    {
        for(HashType type : HashType.values())
        {
            final Digest digest = new Digest(type);
            Feed(digest, 0, MIDDLE);
            digest.Reset();
            // After Reset the result is the digest of no bytes.
            assertEquals(TestData.Expected(type, DATA, 0, 0), digest.GetFinalDigest(), type.toString());
        }
    }
}
