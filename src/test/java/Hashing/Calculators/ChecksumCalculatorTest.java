/*
 * Tests one SHA-256 ChecksumCalculator thread fed three 64 KiB pieces: its checksum must equal the
 * digest of all 196608 bytes, Stop must end the thread, and its FINE log lines must appear only
 * while the "Hashes" logger is at FINE, while severe messages still go out.
 */
package Hashing.Calculators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Buffers.CopyBuffer;

import Hashing.ChecksumSegment;
import Hashing.HashType;
import Hashing.TestData;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class ChecksumCalculatorTest
{
    private static final int SIZE = 65536;
    private static final byte[] DATA = TestData.Bytes(3 * SIZE);

    private static String HashThreeUpdates() throws Exception
    {
        final ChecksumCalculator calculator = new ChecksumCalculator(0, HashType.htSHA256, false);
        final CopyBuffer buffer = new CopyBuffer(SIZE);
        calculator.start();

        for(int i = 0; i < 3; i++)
        {
            // Each refill waits first, since the same buffer is handed to the calculator's thread
            // on every Update.
            calculator.WaitForHashCalculation();
            TestData.Fill(buffer, DATA, i * SIZE, SIZE);
            calculator.Update(buffer, SIZE, i);
        }
        // The result is unused; the call is made so that its log line shows up in the logging
        // test.
        calculator.GetState();
        final String checksum = calculator.GetChecksum();

        calculator.Stop();
        // Waits up to 5 s for the thread to end after Stop.
        calculator.join(5000);
        assertFalse(calculator.isAlive());
        return checksum;
    }

    @Test
    void ChecksumOfUpdatesEqualsTheDigestOfTheirBytesAndStopEndsTheThread() throws Exception
    {
        assertEquals(TestData.Expected(HashType.htSHA256, DATA, 0, DATA.length), HashThreeUpdates());
    }

    @Test
    void HashesLogFollowsTheLoggingSettingButErrorsAlwaysGoOut() throws Exception
    {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final StreamHandler handler = new StreamHandler(output, new SimpleFormatter());
        final Logger hashes = Logger.getLogger("Hashes");
        final Logger common = Logger.getLogger("Common.AtolaLogger");
        // The handler passes every level, so what gets written depends only on the loggers'
        // levels.
        handler.setLevel(Level.ALL);
        hashes.addHandler(handler);
        common.addHandler(handler);
        try
        {
            hashes.setLevel(Level.FINE);
            HashThreeUpdates();
            handler.flush();
            final String on = output.toString();
            assertTrue(on.contains("FINE: [UPD]") && on.contains("FINE: GetState") && on.contains("FINE: GetChecksum"), on);

            output.reset();
            hashes.setLevel(Level.INFO);
            HashThreeUpdates();
            // Start 10 with length 0 gives end 10 + 0 - 1 = 9, which must be logged as SEVERE even
            // with "Hashes" at INFO.
            new ChecksumSegment(10, 0, "");
            handler.flush();
            assertFalse(output.toString().contains("FINE"), output.toString());
            assertTrue(output.toString().contains("SEVERE: startLba > endLba: 10 > 9"), output.toString());
        }
        finally
        {
            // A null level makes the logger inherit its parent's level again, so later tests see
            // the default.
            hashes.setLevel(null);
            hashes.removeHandler(handler);
            common.removeHandler(handler);
        }
    }
}
