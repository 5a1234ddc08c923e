/*
 * Supported hash algorithms. Their ordinals are passed to native code.
 */
package Hashing;

public enum HashType
{
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512,
    htSHA3_256;
    
    public String UserString()
    {
        // Drops the two-letter prefix, so htSHA256 becomes SHA256.
        return toString().substring(2);
    }
}
