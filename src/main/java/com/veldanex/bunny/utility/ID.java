package com.veldanex.bunny.utility;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;

/**
 * A 64-bit entity id, as carried by the protocol's uint64 id fields. The text form is the unsigned
 * decimal value, so an id above Long.MAX_VALUE reads as the same positive number the server uses,
 * and new ID(id.toString()) gives an id equal to id.
 */
public class ID {
    private final long mID;

    public ID(long id) {
        mID = id;
    }

    /**
     * A null id reads as 0, the value of an unset protocol id.
     */
    public ID(Long id) {
        this(id == null ? 0 : id.longValue());
    }

    /**
     * Reads the unsigned decimal form that toString writes. A signed decimal, such as "-1" for
     * 18446744073709551615, gives the same id. A null, empty or malformed string gives id 0, which
     * matches no entity, so lookups with it fail as for any unknown id.
     */
    public ID(String id) {
        this(parse(id));
    }

    private static long parse(String id) {
        if (id == null) {
            return 0;
        }
        try {
            return Long.parseUnsignedLong(id);
        } catch (NumberFormatException e) {
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * Reads the array of id strings under key, in order. A missing or null key gives an empty
     * list, and null entries are skipped.
     */
    public static Iterable<Long> getIDList(ReadableMap map, String key) {
        ArrayList<Long> ids = new ArrayList<>();
        if (map == null || !map.hasKey(key)) {
            return ids;
        }
        ReadableArray array = map.getArray(key);
        if (array == null) {
            return ids;
        }
        for (int i = 0; i < array.size(); i++) {
            String id = array.getString(i);
            if (id != null) {
                ids.add(new ID(id).toLong());
            }
        }
        return ids;
    }

    public long toLong() {
        return mID;
    }

    public boolean equalsID(ID other) {
        return other != null && other.mID == mID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ID && ((ID) other).mID == mID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mID);
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(mID);
    }
}
