/*
 * Parses a JSON array of library items into a list of typed models, with the model class picked by
 * the type string fixed in the constructor: "sample" builds SampleModel, "instrument" TrackModel
 * and "project" MixModel. Each model is wrapped in a one-entry map under the key "this" and
 * appended to items, which getItems returns directly. Strings go through the JsonModel helpers, so
 * the text "null" becomes null and array fields become space-joined strings. Paging numbers are
 * only stored through the setters.
 */
package de.norrelia.ufxloops.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemList extends JsonModel {
    /**
     * Created empty in the constructor and only appended to, so repeated parseItems calls
     * accumulate entries from every array passed in.
     */
    private List items;
    private int pageNumber;
    private int totalPages;
    private int pageSize;
    private String itemType;

    /**
     * The type is not checked here; any value other than the three handled strings, null included,
     * makes parseItems add nothing.
     */
    public ItemList(String type) {
        items = new ArrayList();
        itemType = type;
    }

    public final int getTotalPages() {
        return totalPages;
    }

    public final void parseItems(JSONArray arr) {
        if (arr == null) return;

        // Comparing from the literal side keeps a null itemType from throwing; it just falls
        // through every branch.
        if ("sample".equals(itemType)) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Each element sits in its own try, so a JSONException from get or a required
                    // getInt skips only that element; the half-filled model is discarded and the
                    // loop continues.
                    JSONObject item = (JSONObject) arr.get(i);
                    de.norrelia.ufxloops.library.SampleModel model =
                        new de.norrelia.ufxloops.library.SampleModel();
                    Map map = new HashMap();

                    model.codec = optNullableString(item, "author");
                    model.color = optNullableString(item, "dateAdded");
                    // optDouble yields NaN when bpm is absent, and the cast keeps it as a float
                    // NaN rather than zero.
                    model.gain = (float) item.optDouble("bpm");
                    // For example categories ["House", "null", " Deep "] gives "House Deep": the
                    // "null" entry is skipped and the rest are trimmed and space-joined; a missing
                    // array gives the empty string.
                    model.category = optJoinedStrings(item, "categories");
                    model.tag = optJoinedStrings(item, "styles");
                    model.owner = optJoinedStrings(item, "others");
                    model.note = optNullableString(item, "description");
                    // itemStatus and primaryKey are read with getInt, so they are the required
                    // keys; an element missing either is dropped, while opt reads fall back to 0,
                    // false or the empty string.
                    model.version = item.getInt("itemStatus");
                    model.bitDepth = item.optInt("licenseType");
                    model.description = optNullableString(item, "name");
                    model.loopCount = item.optInt("noteKey");
                    model.startTime = item.optInt("numChannels");
                    model.channel = item.optInt("numDownloads");
                    // Read with optString directly rather than optNullableString, so a literal
                    // "null" stays as text and a missing key gives the empty string.
                    model.format = item.optString("organization");
                    model.filePath = optNullableString(item, "owner");
                    model.fileName = optNullableString(item, "previewLink");
                    model.length = item.optInt("price");
                    model.position = item.getInt("primaryKey");
                    model.volume = (float) item.optDouble("rating");
                    model.name = optNullableString(item, "refId");
                    model.endTime = item.optInt("sampleRate");
                    model.sampleRate = item.optInt("sizeKb");
                    model.channelCount = item.optInt("type");
                    model.cacheKey = optNullableString(item, "uniqueId");
                    model.enabled = item.optBoolean("isRated");
                    model.locked = item.optBoolean("isOwned");
                    model.hidden = item.optBoolean("isLiked");
                    model.selected = item.optBoolean("isDisliked");

                    map.put("this", model);
                    items.add(map);
                } catch (JSONException e) {}
            }
        } else if ("instrument".equals(itemType)) {
            // Same pattern as the sample branch with fewer fields; the required getInt keys are
            // again itemStatus and primaryKey.
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject item = (JSONObject) arr.get(i);
                    de.norrelia.ufxloops.library.TrackModel model =
                        new de.norrelia.ufxloops.library.TrackModel();
                    Map map = new HashMap();

                    model.color = optNullableString(item, "dateAdded");
                    model.category = optJoinedStrings(item, "categories");
                    model.tag = optJoinedStrings(item, "styles");
                    model.owner = optJoinedStrings(item, "others");
                    model.note = optNullableString(item, "description");
                    model.version = item.getInt("itemStatus");
                    model.description = optNullableString(item, "name");
                    model.channel = item.optInt("numDownloads");
                    model.index = item.optInt("numNotes");
                    model.filePath = optNullableString(item, "owner");
                    model.fileName = optNullableString(item, "previewLink");
                    model.length = item.optInt("price");
                    model.position = item.getInt("primaryKey");
                    model.volume = (float) item.optDouble("rating");
                    model.name = optNullableString(item, "refId");
                    model.cacheKey = optNullableString(item, "uniqueId");
                    model.enabled = item.optBoolean("isRated");
                    model.locked = item.optBoolean("isOwned");

                    map.put("this", model);
                    items.add(map);
                } catch (JSONException e) {}
            }
        } else if ("project".equals(itemType)) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject item = (JSONObject) arr.get(i);
                    de.norrelia.ufxloops.library.MixModel model =
                        new de.norrelia.ufxloops.library.MixModel();
                    Map map = new HashMap();

                    model.color = optNullableString(item, "dateAdded");
                    model.category = optJoinedStrings(item, "categories");
                    model.tag = optJoinedStrings(item, "styles");
                    model.owner = optJoinedStrings(item, "others");
                    model.note = optNullableString(item, "description");
                    model.version = item.getInt("itemStatus");
                    model.description = optNullableString(item, "name");
                    model.channel = item.optInt("numDownloads");
                    // These mix counts and grid values come from optInt, so an absent key reads as
                    // 0 instead of dropping the element.
                    model.width = item.optInt("numMultis");
                    model.offsetX = item.optInt("numSamples");
                    model.sequence = item.optInt("numSlots");
                    model.height = item.optInt("numParts");
                    model.offsetY = item.optInt("gridX");
                    model.depth = item.optInt("gridY");
                    model.filePath = optNullableString(item, "owner");
                    model.fileName = optNullableString(item, "previewLink");
                    model.length = item.optInt("price");
                    model.position = item.getInt("primaryKey");
                    model.volume = (float) item.optDouble("rating");
                    model.name = optNullableString(item, "refId");
                    model.cacheKey = optNullableString(item, "uniqueId");
                    model.enabled = item.optBoolean("isRated");
                    model.locked = item.optBoolean("isOwned");

                    map.put("this", model);
                    items.add(map);
                } catch (JSONException e) {}
            }
        }
    }

    public final void setPageNumber(int n) { pageNumber = n; }
    public final void setTotalPages(int n) { totalPages = n; }
    public final void setPageSize(int n) { pageSize = n; }
    /**
     * Returns the live list, not a copy; each entry is a map whose "this" value has to be cast to
     * the model class matching itemType.
     */
    public final List getItems() { return items; }

}
