/*
 * A named, typed category holding a list of samples; persist only marks it changed in the unit of
 * work and adds no relation links.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Category extends BOBase {

	public static final Comparator nameComparator = new Comparator() {
		public int compare(final Object o1, final Object o2) {
			Category l1 = (Category) o1;
			Category l2 = (Category) o2;
			// Names compare case-sensitively with String.compareTo, so a null name on the first
			// argument throws a NullPointerException.
			return l1.getName().compareTo(l2.getName());
		}
	};
	private List samples = new ArrayList();
	private String name;
	private int type;

	public Category() {
	}

	public Category(final String name, final int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public List getSamples() {
		return samples;
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void setSamples(final List samples) {
		this.samples = samples;
	}

	public final void persist(final UnitOfWork uow) {
		uow.markChanged(this);
	}

	@Override
	public final Map toMap() {
		// Type is boxed to an Integer in the map, and the category itself is stored under the key
		// "this".
		Map ret = new HashMap();
		ret.put("name", name);
		ret.put("type", type);
		ret.put("this", this);
		return ret;
	}

}
