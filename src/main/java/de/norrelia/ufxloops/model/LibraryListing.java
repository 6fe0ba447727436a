/*
 * Sorts a JSON array of library entries into three lists of ItemTypes by each entry's "type"
 * string: sample, project or instrument. parseItems replaces all three lists on every non-null
 * call, so the getters return null before the first parse and afterwards reflect only the latest
 * array.
 */
package de.norrelia.ufxloops.model;

import java.util.ArrayList;
import java.util.List;

import de.norrelia.ufxloops.library.ItemTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryListing extends JsonModel {
    private List<ItemTypes> samples;
    private List<ItemTypes> projects;
    private List<ItemTypes> instruments;

    public final List<ItemTypes> getSamples() { return samples; }
    public final List<ItemTypes> getProjects() { return projects; }
    public final List<ItemTypes> getInstruments() { return instruments; }

    public final void parseItems(JSONArray arr) {
        if (arr == null) return;

        samples = new ArrayList<ItemTypes>();
        projects = new ArrayList<ItemTypes>();
        instruments = new ArrayList<ItemTypes>();

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject item = (JSONObject) arr.get(i);
                de.norrelia.ufxloops.library.ItemTypes model = new de.norrelia.ufxloops.library.ItemTypes();

                // All five reads use get methods, so an entry missing any of these keys throws
                // before it reaches a list and is skipped.
                model.setToken(item.getString("name"));
                model.setRevision(item.getInt("primaryKey"));
                model.setHash(item.getString("type"));
                model.setOwner(item.getString("uid"));
                model.setPath(item.getString("previewLink"));

                // The type read into setHash decides the list; entries matching none of the three
                // strings are parsed but dropped.
                if ("sample".equals(model.getHash())) {
                    samples.add(model);
                } else if ("project".equals(model.getHash())) {
                    projects.add(model);
                } else if ("instrument".equals(model.getHash())) {
                    instruments.add(model);
                }
            } catch (JSONException e) {}
        }
    }
}
