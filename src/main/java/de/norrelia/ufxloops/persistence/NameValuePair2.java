package de.norrelia.ufxloops.persistence;

public final class NameValuePair2 {
	
	public String name;
	
	public String value;
}
