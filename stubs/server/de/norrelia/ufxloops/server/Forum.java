/*
 * Part of the stand-in for the app's community server (see CommunityServer): the forum's four
 * sections (1 News, 2 Help, 3 Discussion, 4 Tips), their threads and replies.
 */
package de.norrelia.ufxloops.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Forum {

    /** One message; a reply has a parent. Keys are positions in the list, from 1. */
    static final class Post {
        int key;
        int section;
        Integer parent;
        String title;
        String message;
        String user;
        long created = System.currentTimeMillis();
        boolean deleted;
    }

    private final List<Post> posts = new ArrayList<Post>();
    private final int pageSize;

    Forum(int pageSize) {
        this.pageSize = Math.max(1, pageSize);
    }

    Post add(int section, Integer parent, String title, String message, String user) {
        Post post = new Post();
        post.key = posts.size() + 1;
        post.section = section;
        post.parent = parent;
        post.title = title;
        post.message = message;
        post.user = user;
        posts.add(post);
        return post;
    }

    private Post find(int key) {
        return key >= 1 && key <= posts.size() && !posts.get(key - 1).deleted ? posts.get(key - 1) : null;
    }

    private List<Post> replies(Post post) {
        List<Post> list = new ArrayList<Post>();
        for (Post other : posts) {
            if (!other.deleted && Integer.valueOf(post.key).equals(other.parent)) {
                list.add(other);
            }
        }
        return list;
    }

    /** The ForumThreads reply: one page of posts under "result". */
    private Map<String, Object> reply(int returnCode, List<Post> list, int page, int size) {
        List<Object> messages = new ArrayList<Object>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (Post post : list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))) {
            messages.add(Json.object("primaryKey", post.key, "section", post.section, "status", 0,
                    "numReplies", replies(post).size(), "dateCreatedAsString", format.format(new Date(post.created)),
                    "title", post.title, "message", post.message, "userName", post.user));
        }
        return Json.object("returnCode", returnCode, "result", Json.object("totalHits", list.size(),
                "totalPages", (list.size() + size - 1) / size, "page", page, "messages", messages));
    }

    /** A section's threads, newest first; pages count from 0. */
    Map<String, Object> threads(int section, int page) {
        List<Post> list = new ArrayList<Post>();
        for (Post post : posts) {
            if (!post.deleted && post.parent == null && post.section == section) {
                list.add(0, post);
            }
        }
        return reply(section >= 1 && section <= 4 ? 0 : 1, list, Math.max(0, page), pageSize);
    }

    /** A thread: the post, then its replies, oldest first. */
    Map<String, Object> thread(int key) {
        Post post = find(key);
        List<Post> list = new ArrayList<Post>();
        if (post != null) {
            list.add(post);
            list.addAll(replies(post));
        }
        return reply(post == null ? 1 : 0, list, 0, Math.max(1, list.size()));
    }

    /**
     * Rights as the app's forum screen shows them: new News threads for admins, Help for everyone,
     * Discussion and Tips for registered users; replies also in News. Codes: 1 not allowed, 2 empty
     * or too long.
     */
    int post(Account user, int section, String parentKey, String title, String message) {
        Post parent = parentKey == null ? null : find(CommunityServer.toInt(parentKey, 0));
        if (parent != null) {
            section = parent.section;
        }
        if ((parentKey != null && (parent == null || parent.parent != null)) || section < 1 || section > 4
                || (section == 1 && parent == null && !user.admin) || (section > 2 && user.anonymous && !user.admin)) {
            return 1;
        } else if (blank(title) || blank(message) || title.length() > 100 || message.length() > 2000) {
            return 2;
        }
        add(section, parent == null ? null : parent.key, title, message, user.name);
        return 0;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty() || "null".equals(text);
    }

    /** Admins only; a thread's replies go with it. */
    int delete(Account user, int key) {
        Post post = find(key);
        if (!user.admin || post == null) {
            return 1;
        }
        for (Post reply : replies(post)) {
            reply.deleted = true;
        }
        post.deleted = true;
        return 0;
    }
}
