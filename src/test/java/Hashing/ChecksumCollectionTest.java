/*
 * Checks that a ChecksumCollection lists types, checksums and states in HashType order, whatever
 * order the types were added in, and that its lists follow later changes.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChecksumCollectionTest
{
    @Test
    void ListsComeInHashTypeOrderAndSetChangesOnlyAddedTypes()
    {
        final DigestState sha1State = new DigestState(HashType.htSHA1, new byte[1], 1);
        final DigestState md5State = new DigestState(HashType.htMD5, new byte[2], 2);
        final DigestState newState = new DigestState(HashType.htSHA1, new byte[3], 3);
        final ChecksumCollection collection = new ChecksumCollection();

        collection.Add(HashType.htSHA3_256, "sha3", null);
        collection.Add(HashType.htSHA1, "sha1", sha1State);
        collection.Add(HashType.htMD5, "md5", md5State);
        // A second Add of MD5 leaves the first entry, as "md5" in the checksums shows.
        collection.Add(HashType.htMD5, "second md5", null);
        // Set on types never added, here SHA256, SHA512 and SHA384, adds nothing.
        collection.Set(HashType.htSHA256, "sha256", newState);
        collection.Set(HashType.htSHA512, "sha512");
        collection.Set(HashType.htSHA384, newState);
        collection.Set(HashType.htSHA3_256, "new sha3");
        // Set with only a state keeps SHA1's checksum "sha1" and replaces its state; Set with only
        // a checksum does the reverse for SHA3_256.
        collection.Set(HashType.htSHA1, newState);

        assertEquals(List.of(HashType.htMD5, HashType.htSHA1, HashType.htSHA3_256), collection.GetTypes());
        assertEquals(List.of("md5", "sha1", "new sha3"), collection.Checksums());
        assertSame(md5State, collection.GetStates().get(0));
        assertSame(newState, collection.GetStates().get(1));
    }

    @Test
    void ListsFollowAddAndSetAfterTheyWereRead()
    {
        final DigestState newState = new DigestState(HashType.htSHA1, new byte[1], 1);
        final ChecksumCollection collection = new ChecksumCollection();

        collection.Add(HashType.htSHA1, "sha1", null);
        // Reading the lists first must not freeze them: the Add and Set below still show up.
        collection.GetTypes();
        collection.Checksums();
        collection.GetStates();
        collection.Add(HashType.htMD5, "md5", null);
        collection.Set(HashType.htSHA1, "new sha1", newState);

        assertEquals(List.of(HashType.htMD5, HashType.htSHA1), collection.GetTypes());
        assertEquals(List.of("md5", "new sha1"), collection.Checksums());
        assertSame(newState, collection.GetStates().get(1));
    }
}
