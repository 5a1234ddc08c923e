/*
 * Static JNI bindings into the Crypto native library, which is loaded once when the class
 * initialises. The long handle from Create is passed to every other call until Destroy.
 */
package Hashing;

import Common.Helper;

import java.nio.ByteBuffer;

class Native
{
    static
    {
        Helper.LoadNativeLibrary("Crypto");
    }

    static native long Create(int type);

    static native void Update(long pointer, ByteBuffer buffer, int size);

    static native void Destroy(long pointer);

    static native void SetState(long pointer, int type, byte[] state, int size);

    static native byte[] GetState(long pointer, int type, int size);

    static native byte[] GetFinalResult(long pointer);
}
