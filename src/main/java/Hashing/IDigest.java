/*
 * A streaming digest contract: bytes go in through Update, the result comes out through DoFinal,
 * and progress is saved or restored as a DigestState.
 */
package Hashing;

public interface IDigest
{
    String AlgorithmName();

    int DigestSize();

    void Update(byte input);

    void Update(byte[] input, int offset, int length);
    
    int DoFinal(byte[] output, int outOffset);

    void Reset();

    int ByteLength();

    DigestState GetState();

    void SetState(DigestState state);
}
