/*
 * Hashes a disk image with the types named after its path: blocks of up to 1536 sectors are read
 * into one direct buffer, each passed with its first LBA to a single HashEngine, and then each
 * total checksum and each segment's range and hash are printed.
 */
import Common.Block;
import Common.Buffers.CopyBuffer;

import Hashing.ChecksumSegment;
import Hashing.HashEngine;
import Hashing.HashType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.EnumSet;

// Plays the imaging program's part: reads an image block by block and hashes it with one HashEngine.
// Usage: HashImage IMAGE TYPE... (TYPE: MD5 SHA1 SHA224 SHA256 SHA384 SHA512 SHA3_256)
public class HashImage
{
    private static final int SECTOR_SIZE = 512;
    private static final long SEGMENT_SIZE = 2097152;
    private static final int SECTORS_PER_BLOCK = 1536;

    public static void main(String[] args) throws IOException
    {
        final EnumSet<HashType> types = EnumSet.noneOf(HashType.class);
        for(int i = 1; i < args.length; i++)
            types.add(HashType.valueOf("ht" + args[i]));

        final HashEngine engine = new HashEngine(types, SECTOR_SIZE, SEGMENT_SIZE, true, true);
        final CopyBuffer copyBuffer = new CopyBuffer(SECTORS_PER_BLOCK * SECTOR_SIZE);
        engine.Start();

        try(FileChannel image = FileChannel.open(Path.of(args[0])))
        {
            long lba = 0;
            while(true)
            {
                // Waits before refilling, because the one buffer was handed to the engine by the
                // previous Update.
                engine.WaitForCalculation();
                final ByteBuffer buffer = copyBuffer.Buffer();
                buffer.clear();
                // read may return fewer bytes than asked, so it repeats until the buffer is full
                // or the file ends.
                while(buffer.hasRemaining() && image.read(buffer) > 0)
                    ;

                // A full buffer gives 786432 / 512 = 1536 sectors; once the file is used up
                // nothing more is read and the count is 0.
                final int sectorCount = buffer.position() / SECTOR_SIZE;
                if(sectorCount == 0)
                    break;

                final Block block = new Block(lba, sectorCount);
                engine.Update(copyBuffer, block, false);
                lba += sectorCount;
            }
        }

        // EnumSet iterates in enum order, whatever order the names were given in.
        for(HashType type : types)
            System.out.println(type.UserString() + " " + engine.GetChecksum(type));
        for(ChecksumSegment segment : engine.FlushSegments(true))
            System.out.println(segment.StartLba() + "-" + segment.EndLba() + " " + segment.Hash());

        engine.Stop();
    }
}
