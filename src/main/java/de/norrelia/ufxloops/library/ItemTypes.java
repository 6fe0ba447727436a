/*
 * Holds five shared item-type name strings, which are static but not final, next to per-instance
 * path, hash, owner, revision and token fields with accessors.
 */
package de.norrelia.ufxloops.library;

public final class ItemTypes {
	
	public static String sampleType = "sample";
	
	public static String recordingType = "recording";
	
	public static String instrumentType = "instrument";
	
	public static String projectType = "project";
	
	public static String packageType = "package";
	
	private String path;
	
	private String hash;
	
	private String token;
	
	private String owner;
	
	private int revision;

	/**
	 * The token can be set, but this class has no getter for it.
	 */
	public final void setToken(String token) {
		this.token = token;
	}

	public final int getRevision() {
		return revision;
	}

	public final void setRevision(int revision) {
		this.revision = revision;
	}

	public final String getHash() {
		return hash;
	}

	public final void setHash(String hash) {
		this.hash = hash;
	}

	public final String getOwner() {
		return owner;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}
}
