/*
 * Turns a JSON array of forum post objects into a list, each post held as a ForumMessage inside a
 * one-entry map under the key "this". parsePosts reads the fields of each element in array order,
 * and the paging setters only store the numbers they are given. Every call appends to the same
 * list, so parsing twice adds to it rather than replacing it.
 */
package de.norrelia.ufxloops.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumThreads extends JsonModel {
    private int page;
    private int pageSize;
    private int totalCount;
    /**
     * Created once with the object and never cleared here; getPosts hands out this same list, so
     * callers see any later additions.
     */
    private List posts = new ArrayList();

    public final void parsePosts(JSONArray arr) {
        if (arr == null) return;

        for (int i = 0; i < arr.length(); i++) {
            // A missing required field read by getString or getInt throws JSONException, which
            // drops only this element; earlier posts stay and the loop moves on.
            try {
                JSONObject item = (JSONObject) arr.get(i);
                de.norrelia.ufxloops.library.ForumMessage model =
                    new de.norrelia.ufxloops.library.ForumMessage();
                Map map = new HashMap();

                model.title = optNullableString(item, "title");
                model.body = optNullableString(item, "message");
                model.createdAt = item.getString("dateCreatedAsString");
                model.replyCount = item.getInt("numReplies");
                model.threadId = item.getInt("section");
                model.authorId = item.getInt("status");
                model.author = optNullableString(item, "userName");
                model.parentId = item.getInt("primaryKey");

                map.put("this", model);
                posts.add(map);
            } catch (JSONException e) {}
        }
    }

    public final List getPosts() { return posts; }
    public final void setPage(int p) { page = p; }
    public final void setPageSize(int s) { pageSize = s; }
    public final void setTotalCount(int c) { totalCount = c; }
}
