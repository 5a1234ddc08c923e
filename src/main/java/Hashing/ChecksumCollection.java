/*
 * Keeps at most one checksum string and one saved DigestState per HashType, in two maps keyed by
 * type. Add registers a type only the first time it is seen, and the Set overloads change only
 * types that are already registered, so a type must be added before it can be updated. The getters
 * rebuild reused list fields in HashType declaration order, so entries from different getters line
 * up by position.
 */
package Hashing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChecksumCollection
{
    private final HashMap<HashType, DigestState> __TypesToStatesMap = new HashMap<HashType, DigestState>();
    private final HashMap<HashType, String> __TypesToChecksumsMap = new HashMap<HashType, String>();

    private final ArrayList<HashType> __Types = new ArrayList<HashType>();
    private final ArrayList<String> __Checksums = new ArrayList<String>();
    private final ArrayList<DigestState> __States = new ArrayList<DigestState>();

    /**
     * A repeated Add for a type that is already present is ignored, and the first checksum and
     * state stay in place.
     */
    public void Add(HashType type, String checksum, DigestState state)
    {
        if(__TypesToStatesMap.containsKey(type))
            return;
        
        __TypesToStatesMap.put(type, state);
        __TypesToChecksumsMap.put(type, checksum);
    }

    public void Set(HashType type, String checksum, DigestState state)
    {
        if(!__TypesToStatesMap.containsKey(type))
            return;

        __TypesToChecksumsMap.put(type, checksum);
        __TypesToStatesMap.put(type, state);
    }

    public void Set(HashType type, String checksum)
    {
        if(!__TypesToChecksumsMap.containsKey(type))
            return;

        __TypesToChecksumsMap.put(type, checksum);        
    }
    
    public void Set(HashType type, DigestState state)
    {
        if(!__TypesToStatesMap.containsKey(type))
            return;

        __TypesToStatesMap.put(type, state);
    }

    public List<HashType> GetTypes()
    {
        // The same list instance is returned on every call, so a caller holding it sees its
        // contents replaced by the next call.
        __Types.clear();
        
        for(HashType hashType : HashType.values())
            if(__TypesToStatesMap.containsKey(hashType)) 
                __Types.add(hashType);

        return __Types;
    }

    public List<String> Checksums()
    {
        __Checksums.clear();

        for(HashType hashType : HashType.values())
            if(__TypesToChecksumsMap.containsKey(hashType)) 
                __Checksums.add(__TypesToChecksumsMap.get(hashType));

        return __Checksums;
    }

    public List<DigestState> GetStates()
    {
        __States.clear();

        for(HashType hashType : HashType.values())
            if(__TypesToStatesMap.containsKey(hashType)) 
                __States.add(__TypesToStatesMap.get(hashType));

        return __States;
    }
}
