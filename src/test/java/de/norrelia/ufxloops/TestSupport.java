package de.norrelia.ufxloops;

import de.norrelia.ufxloops.persistence.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Shared helpers of the tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Closes and drops DatabaseHelper's singleton: it would outlive the test's Application and
     * keep the database of the previous test open.
     */
    public static void resetDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }
}
