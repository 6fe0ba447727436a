package de.norrelia.ufxloops.export;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter for Sample Files.
 *
 */
final class Raw2Filter implements FilenameFilter {

    /* (non-Javadoc)
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File file, String name) {

        // The suffix match is case-sensitive. The directory argument is never looked at.
        return name.endsWith(".raw2");
    }

}
