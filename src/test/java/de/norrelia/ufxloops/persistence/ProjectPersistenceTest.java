/*
 * Builds a project with one part, rack, slot and sample entry in a single UnitOfWork, reads it
 * back through loadProject and checks its stored values, then deletes it with a second unit of
 * work. After the delete, all ten project, part, rack, slot, entry and relation tables must be
 * empty, while the Sample table still holds its one row.
 */
package de.norrelia.ufxloops.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.norrelia.ufxloops.TestSupport;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.core.SampleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A project graph goes through the app's own paths: the bo save methods and UnitOfWork.save,
 * SampleUtils.loadProject, and the cascade of Project.delete (as ProjectChooserActivity.deleteProject).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectPersistenceTest {

    /**
     * Runs both before and after the test, so the row counts checked at the end start from an
     * empty database and no rows leak into other test classes.
     */
    @Before
    @After
    public void resetDatabase() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void projectIsSavedLoadedBackAndDeletedByTheCascade() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

        UnitOfWork uow = new UnitOfWork(helper);
        Sample sample = new Sample();
        sample.setName("kick");
        // The sample goes into the same unit of work as the project graph, so the one save call
        // must succeed for all of them.
        sample.persist(uow);
        Project project = TestSupport.project(uow, "demo");
        Slot slot = TestSupport.slot(uow, TestSupport.rack(uow, TestSupport.part(uow, project)), "drums", 0);
        slot.setBars(4);
        TestSupport.entry(uow, slot, sample).setVolume(0.5f);
        assertTrue(uow.save());

        // The project is fetched fresh by its unique id rather than reusing the saved instance, so
        // the asserts below see only what loadProject restored from the tables.
        Project loaded = helper.queryFirst(Project.class, project.getUniqueId());
        SampleUtils.loadProject(loaded, helper);
        Part loadedPart = loaded.getPart(0);
        // The test never sets the part name or tempo itself; "intro" and 120 are the values that
        // TestSupport.part gives the part it creates.
        assertEquals("intro", loadedPart.getName());
        assertEquals(120.0, loadedPart.getBpm(), 0);
        Slot loadedSlot = loadedPart.getRacksAsList().get(0).getSlotsAsList().get(0);
        assertEquals("drums", loadedSlot.getName());
        assertEquals(4f, loadedSlot.getBars(), 0);
        SampleInSlot loadedEntry = loadedSlot.getSamplesInSlot().get(0);
        assertEquals(0.5f, loadedEntry.getVolume(), 0);
        assertEquals("kick", loadedEntry.getSample().getName());

        UnitOfWork deletion = new UnitOfWork(helper);
        loaded.delete(deletion, helper);
        assertTrue(deletion.save());

        // The relation tables are counted as well, so a cascade that removes entities but leaves
        // their links behind fails here; Sample is left out of the loop because it must keep its
        // row.
        SQLiteDatabase db = helper.getReadableDatabase();
        for (String table : new String[] { "Project", "Part", "Rack", "Slot", "SampleInSlot", "R_project_part",
                "R_part_rack", "R_rack_slot", "R_slot_sampleInSlot", "R_sampleInSlot_sample" }) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
        // a sample lives on in the library
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Sample"));
    }
}
