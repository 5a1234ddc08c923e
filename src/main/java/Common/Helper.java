/*
 * Loads a native library by its plain name through System.loadLibrary and renders bytes as hex,
 * e.g. {0x0A, 0xFF} as "0aff" or "0AFF".
 */
package Common;

import java.util.HexFormat;

public final class Helper
{
    public static void LoadNativeLibrary(String name)
    {
        System.loadLibrary(name);
    }

    public static String ConvertBytesToHexString(byte[] bytes, boolean upperCase)
    {
        final HexFormat format = upperCase ? HexFormat.of().withUpperCase() : HexFormat.of();
        return format.formatHex(bytes);
    }
}
