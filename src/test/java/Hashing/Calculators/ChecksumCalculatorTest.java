package Hashing.Calculators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Buffers.CopyBuffer;

import Hashing.ChecksumSegment;
import Hashing.HashType;
import Hashing.TestData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
            calculator.WaitForHashCalculation();
            TestData.Fill(buffer, DATA, i * SIZE, SIZE);
            calculator.Update(buffer, SIZE, i);
        }
        calculator.GetState();
        final String checksum = calculator.GetChecksum();

        calculator.Stop();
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
        final List<String> messages = new ArrayList<String>();
        final Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                messages.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        final Logger hashes = Logger.getLogger("Hashes");
        final Logger common = Logger.getLogger("Common.AtolaLogger");
        hashes.addHandler(handler);
        common.addHandler(handler);
        try
        {
            hashes.setLevel(Level.FINE);
            HashThreeUpdates();
            assertTrue(messages.stream().anyMatch(message -> message.startsWith("FINE [UPD]")), messages.toString());
            assertTrue(messages.stream().anyMatch(message -> message.startsWith("FINE GetState")), messages.toString());
            assertTrue(messages.stream().anyMatch(message -> message.startsWith("FINE GetChecksum")), messages.toString());

            messages.clear();
            hashes.setLevel(Level.INFO);
            HashThreeUpdates();
            new ChecksumSegment(10, 0, "");
            assertEquals(List.of("SEVERE startLba > endLba: 10 > 9"), messages);
        }
        finally
        {
            hashes.setLevel(null);
            hashes.removeHandler(handler);
            common.removeHandler(handler);
        }
    }
}
