/*
 * Reads and writes named string settings kept as UserStatus records in the database. Flags count
 * as set only for a case-insensitive "true", numbers fall back to a default when missing or
 * unparsable, and empty strings read as absent. Writes go through a UnitOfWork: the record is
 * marked changed, then saved.
 */
package de.norrelia.ufxloops.core;

import de.norrelia.ufxloops.bo.UserStatus;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.persistence.UnitOfWork;

public final class UserStatusHelper {
	/**
	 * Holds the last result of isPremium(). It is false until that method runs, and
	 * isPremiumCached() reads it without a database query.
	 */
	private static boolean premiumCached = false;

	public static boolean isPremium(DatabaseHelper dbHelper) {
		UserStatus statusPremium = dbHelper.queryFirst(UserStatus.class, "premium");
		boolean isPremium = false;
		if (statusPremium != null && "true".equalsIgnoreCase(statusPremium.getValue())) {
			isPremium = true;
			premiumCached = true;
		} else {
			isPremium = false;
			premiumCached = false;
		}
		return isPremium;
	}

	public static boolean isPremiumCached() {
		return premiumCached;
	}

	public static boolean hasInterstitialsOff(DatabaseHelper dbHelper) {
		UserStatus statusPremium = dbHelper.queryFirst(UserStatus.class, "interstitialsOff");
		boolean isPremium = false;
		if (statusPremium != null && "true".equalsIgnoreCase(statusPremium.getValue())) {
			isPremium = true;
		}
		return isPremium;
	}

	public static String getUser(DatabaseHelper dbHelper) {
		String user = null;
		UserStatus statusUser = dbHelper.queryFirst(UserStatus.class, "user");
		// Empty and missing values both give null; getPwHash follows the same rule.
		if (statusUser != null && !"".equals(statusUser.getValue())) {
			user = statusUser.getValue();
		}
		return user;
	}

	public static String getPwHash(DatabaseHelper dbHelper) {
		String user = null;
		UserStatus statusPw = dbHelper.queryFirst(UserStatus.class, "pwHash");
		if (statusPw != null && !"".equals(statusPw.getValue())) {
			user = statusPw.getValue();
		}
		return user;
	}

	/**
	 * Creates or updates the user status entry; saves only on change.
	 */
	public static void setUserStatus(DatabaseHelper dbHelper,String userStatusName,String value) {
		// A null name is ignored. A null value is stored as an empty string, which the getters
		// treat as unset.
		if (userStatusName == null)
			return;
		if (value == null){
			value = "";
		}
		UnitOfWork uow = new UnitOfWork(dbHelper);
		UserStatus statusPw = dbHelper.queryFirst(UserStatus.class, userStatusName);
		if (statusPw == null) {
			UserStatus status = UserStatus.withUniqueId(userStatusName);
			status.setValue(value);
			uow.markChanged(status);
			uow.save();
			return;
		}

		// A stored null value differs from any string here, so it is overwritten.
		if (value.equals(statusPw.getValue()))
			return;

		statusPw.setValue(value);
		uow.markChanged(statusPw);
		uow.save();
	}

	public static long getPremiumEnd(DatabaseHelper dbHelper) {
		long endOfPremium = 0L;
		UserStatus statusPremimEnd = dbHelper.queryFirst(UserStatus.class, "premiumEnd");
		// Returns 0 when the entry is missing, empty or not a valid long.
		if (statusPremimEnd != null && !"".equals(statusPremimEnd.getValue())) {
			try {
				endOfPremium = Long.parseLong(statusPremimEnd.getValue());
			} catch (Exception e) {
			}
		}
		return endOfPremium;
	}

	/**
	 * Stores the default of 90 seconds if no value is set yet.
	 */
	public static int getRecTimeSeconds(DatabaseHelper dbHelper) {
		int recTimeSeconds = 90;
		UserStatus statusRecTime = dbHelper.queryFirst(UserStatus.class, "recTimeSeconds");
		// A missing or empty entry stores and returns 90; an unparsable one returns 90 but is left
		// as it is.
		if (statusRecTime != null && !"".equals(statusRecTime.getValue())) {
			try {
				recTimeSeconds = Integer.parseInt(statusRecTime.getValue());
			} catch (Exception e) {
			}
		} else {
			recTimeSeconds = 90;
			setUserStatus(dbHelper, "recTimeSeconds", "" + recTimeSeconds);
		}
		return recTimeSeconds;
	}

	public static int getOverallUptime(DatabaseHelper dbHelper) {
		int overallUptime = 0;
		UserStatus state = dbHelper.queryFirst(UserStatus.class, "overallUptime");
		if (state != null && !"".equals(state.getValue())) {
			try {
				overallUptime = Integer.parseInt(state.getValue());
			} catch (Exception e) {
			}
		}
		return overallUptime;
	}

	public static void addOverallUptime(DatabaseHelper dbHelper, int upTimeSeconds) {
		UserStatus state = dbHelper.queryFirst(UserStatus.class, "overallUptime");
		// A missing record starts at "0", and an unparsable value counts as 0, so 120 plus 30
		// stores "150". The record is saved on every call, even when zero is added.
		if (state == null) {
			state = UserStatus.withUniqueId("overallUptime");
			state.setValue("0");
		}
		int t = 0;
		try {
			t = Integer.parseInt(state.getValue());
		} catch (Exception e) {
		}

		t = t + upTimeSeconds;

		state.setValue("" + t);
		UnitOfWork uow = new UnitOfWork(dbHelper);
		uow.markChanged(state);
		uow.save();
	}

}
