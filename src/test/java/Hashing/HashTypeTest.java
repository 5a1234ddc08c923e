/*
 * UserString is the constant's name without its "ht" prefix, the prefix HashImage adds back when
 * parsing.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HashTypeTest
{
    @Test
    void UserStringDropsThePrefix()
    {
        assertEquals("MD5", HashType.htMD5.UserString());
        assertEquals("SHA3_256", HashType.htSHA3_256.UserString());
    }
}
