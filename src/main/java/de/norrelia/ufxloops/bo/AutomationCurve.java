/*
 * Models an automation curve as a list of integer values mirrored by a comma-separated string,
 * with a type that picks the value ceiling and the axis labels. getValues fills the cached list
 * from the string on first use, while setValues and fill replace the list and rebuild the string,
 * so the two stay in step. save registers the curve with a unit of work and links a new curve to
 * its sample in slot.
 */
package de.norrelia.ufxloops.bo;

import de.norrelia.ufxloops.persistence.RelationLink;
import de.norrelia.ufxloops.persistence.UnitOfWork;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AutomationCurve extends BOBase {

	private int type; // 1=vol, 2=balance
	private float bars;
	private String valueString;
	private boolean looped = true;

	private List values = new ArrayList();

	private SampleInSlot sampleInSlot;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getBars() {
		return bars;
	}

	public void setBars(float bars) {
		this.bars = bars;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public SampleInSlot getSampleInSlot() {
		return sampleInSlot;
	}

	public void setSampleInSlot(SampleInSlot sampleInSlot) {
		this.sampleInSlot = sampleInSlot;
	}

	public boolean isLooped() {
		return looped;
	}

	public void setLooped(boolean looped) {
		this.looped = looped;
	}

	/**
	 * The copy gets bars, type, value string and loop flag but no id and no sample in slot; its
	 * value list starts empty and is parsed from the string when first read.
	 */
	public final AutomationCurve copy() {
		AutomationCurve ret = new AutomationCurve();
		ret.setBars(bars);
		ret.setType(type);
		ret.setValueString(valueString);
		ret.setLooped(looped);
		return ret;
	}

	/**
	 * Parsing runs only while the cached list is empty, and tokens that are not integers are
	 * dropped, so "10,x,30" gives [10, 30].
	 */
	public synchronized List getValues() {
		if (values.size() == 0) {
			StringTokenizer st = new StringTokenizer(valueString, ",");
			while (st.hasMoreTokens()) {
				try {
					int v = Integer.parseInt(st.nextToken());
					values.add(v);
				} catch (Exception e2) {
				}
			}
			return values;
		} else
			return values;
	}

	/**
	 * Each element must be an Integer; [0, 50, 100] becomes "0,50,100", with no trailing comma.
	 */
	public final synchronized void setValues(List list) {
		values = list;
		StringBuffer valueBuf = new StringBuffer(1000);
		for (int i = 0; i < list.size(); i++) {
			int val = ((Integer) list.get(i)).intValue();
			valueBuf.append(val);
			if (i != list.size() - 1)
				valueBuf.append(",");
		}
		valueString = valueBuf.toString();
	}

	public int getMaxValue() {
		if (type == 1)
			return 200;
		else
			return 100;
	}

	public String getTitleString() {
		if (type == 2) {
			return "Balance Automation";
		} else {
			return "Volume Automation";
		}
	}

	public String getMiddleString() {
		if (type == 2) {
			return "Center";
		} else {
			return "100%";
		}
	}

	public String getMinString() {
		if (type == 2) {
			return "Left";
		} else {
			return "0%";
		}
	}

	public String getMaxString() {
		if (type == 2) {
			return "Right";
		} else {
			return "200%";
		}
	}

	/**
	 * Builds 128 copies of val, so fill(100) stores a string of 128 entries of 100.
	 */
	public final void fill(int val) {
		List newVals = new ArrayList();
		for (int i = 0; i < 128; i++) {
			newVals.add(val);
		}
		setValues(newVals);
	}

	public final void save(UnitOfWork uow) {
		uow.markChanged(this);
		// Only a new curve with a sample in slot is linked; a slot whose id is 0 is skipped, while
		// a slot with no id yet is linked.
		if (getId() == null && getSampleInSlot() != null
				&& (getSampleInSlot().getId() == null || getSampleInSlot().getId().intValue() != 0)) {
			uow.addLink(new RelationLink(getSampleInSlot(), this, "R_sampleInSlot_AutomationCurve"));
			getSampleInSlot().addAutomationCurve(this);
		}
	}
}
