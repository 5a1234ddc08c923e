/*
 * A run of sectors given by its first LBA and a count; LastLBA is inclusive, so LBA 10 with count
 * 5 ends at 14.
 */
package Common;

public final class Block
{
    private final long __LBA;
    private final long __Count;

    public Block(long lba, long count)
    {
        __LBA = lba;
        __Count = count;
    }

    public long LBA()
    {
        return __LBA;
    }

    public int CountAsInt()
    {
        return (int)__Count;
    }

    public long LastLBA()
    {
        return __LBA + __Count - 1;
    }
}
