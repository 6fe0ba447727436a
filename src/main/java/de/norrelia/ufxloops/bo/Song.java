/*
 * Holds a named song within a project and its list of variants; nameOrder sorts songs by name.
 */
package de.norrelia.ufxloops.bo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Song extends BOBase {
    private String                  name;
    private Project                 project;
    /**
     * Raw list with no setter; getVariantsInSong returns this live list, so callers change it in
     * place.
     */
    private List                    variants            = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public List getVariantsInSong() {
        return variants;
    }

    /**
     * Uses case-sensitive String.compareTo; a song with a null name throws NullPointerException.
     */
    public final static Comparator nameOrder = new Comparator() {
        public int compare (Object a, Object b) {
            Song songA = (Song)a;
            Song songB = (Song)b;

            int result = songA.getName().compareTo(songB.getName());
            return result;
        }
    };
}
