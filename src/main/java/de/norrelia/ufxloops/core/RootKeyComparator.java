/*
 * Orders KeyZone objects by ascending root key; any other object type fails with
 * ClassCastException.
 */
package de.norrelia.ufxloops.core;

import java.util.Comparator;

final class RootKeyComparator implements Comparator {
    @Override
    public final int compare(Object object1, Object object2) {
        KeyZone keyZone1 = (KeyZone) object1;
        KeyZone keyZone2 = (KeyZone) object2;
        return Integer.valueOf(keyZone1.getRootKey()).compareTo(Integer.valueOf(keyZone2.getRootKey()));
    }
}
