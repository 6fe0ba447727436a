/*
 * Holds one forum post; the Integer ids may be null, and replyCount defaults to 0.
 */
package de.norrelia.ufxloops.library;

public final class ForumMessage {
	
	public String createdAt;
	
	public Integer parentId;
	
	public Integer threadId;

	public Integer authorId;
	
	public String author;
	
	public String title;
	
	public String body;
	
	public int replyCount;
}
