/*
 * Stores the app's business objects in SQLite by reflection. Each class's simple name is a table
 * name. Columns come from the class's writable getters, and result rows are turned back into
 * objects by matching column names to setters. Relation tables registered in RelationRegistry link
 * two entities through pairs of uniqueId strings. Reads run through query or queryRelated, then
 * readEntities and readValue. Writes go through applyChanges, which converts each object with
 * toContentValues inside one transaction, while onCreate and onUpgrade build or migrate the schema
 * up to version 126.
 */
package de.norrelia.ufxloops.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.bo.BOBase;
import de.norrelia.ufxloops.bo.Category;
import de.norrelia.ufxloops.bo.Fx;
import de.norrelia.ufxloops.bo.FxSetting;
import de.norrelia.ufxloops.bo.Hint;
import de.norrelia.ufxloops.bo.Item;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Part;
import de.norrelia.ufxloops.bo.PartVariant;
import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Rack;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.bo.SampleNote;
import de.norrelia.ufxloops.bo.Slot;
import de.norrelia.ufxloops.bo.SlotActionAssoc;
import de.norrelia.ufxloops.bo.Song;
import de.norrelia.ufxloops.bo.UserStatus;
import de.norrelia.ufxloops.bo.VariantInSong;
import de.norrelia.ufxloops.core.SampleUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * One shared SQLiteOpenHelper for all persistence. Dates are stored as dateFormat text and
 * Properties as "key:value" pairs joined by commas.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily by getInstance and then returned on every later call, whatever Context those
	 * calls pass.
	 */
	private static DatabaseHelper instance;
	/**
	 * Shared across all threads; SimpleDateFormat is not thread-safe. The "HH" pattern is the
	 * 24-hour clock, so 14:05 is written as "14:05" and reads back as 14:05.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Starts false and becomes true only when onCreate builds a fresh schema, which includes the
	 * full rebuild that onUpgrade does for versions below 119.
	 */
	public boolean schemaCreated = false;

	/**
	 * Name of the autoincrement primary key in every entity and relation table; applyChanges
	 * writes "_id" literally in its update and delete conditions, so both must agree.
	 */
	private String idColumn = "_id";
	/**
	 * When false, the read methods close the database after each query; while true the connection
	 * stays open for reuse.
	 */
	private boolean keepDatabaseOpen = true;

	private DatabaseHelper(final Context context) {
		// Database file "ufxloops" with the default cursor factory at schema version 126; raising
		// the number makes SQLiteOpenHelper call onUpgrade, where each new step needs its own
		// "oldVersion < N" block.
		super(context, "ufxloops", null, 126);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Entity tables are created first, then relation tables, and only then their unique
		// indexes, because an index needs its table to exist.
		for (Class class1 : entityClasses) {
			db.execSQL(createTableSql(class1));
		}
		for (String string : RelationRegistry.getRelationNames()) {
			db.execSQL(createRelationTableSql(string));
		}
		for (String string : RelationRegistry.getRelationNames()) {
			db.execSQL(createRelationIndexSql(string));
		}

		// These unique indexes make a second Category with the same name, or a second row with the
		// same uniqueId in the listed tables, a constraint conflict on insert.
		db.execSQL("CREATE UNIQUE INDEX CAT_01 ON Category (name)");
		db.execSQL("CREATE UNIQUE INDEX SAM_001 ON Sample (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX REC_001 ON Recording (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX SLOT_001 ON Slot (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX PRJ_001 ON Project (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX SIS_001 ON SampleInSlot (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX PAT_001 ON Pattern (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX PAN_001 ON PatternNote (uniqueId)");
		db.execSQL("CREATE UNIQUE INDEX SAN_001 ON SampleNote (uniqueId)");
		// Plain, non-unique indexes: many SlotActionAssoc rows may share a partVariantId or a
		// slotId, and these speed up lookups by either column.
		db.execSQL("CREATE INDEX  SLOTACION_001 ON SlotActionAssoc (partVariantId)");
		db.execSQL("CREATE INDEX  SLOTACION_002 ON SlotActionAssoc (slotId)");

		schemaCreated = true;
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

		// Databases older than 119 lose their data: every entity and relation table is dropped and
		// onCreate rebuilds the schema from the current class shapes.
		if (oldVersion < 119) {
			for (Class c : entityClasses) {
				db.execSQL("DROP TABLE IF EXISTS " + c.getSimpleName());
			}
			for (String string : RelationRegistry.getRelationNames()) {
				db.execSQL("DROP TABLE IF EXISTS " + string);
			}
			onCreate(db);
		} else {
			// Each block below runs when oldVersion is under its threshold, so they apply in
			// order; a database at 120 runs the 121, 122, 123, 124 and 126 blocks. No block tests
			// 125, so a database at 124 or 125 runs only the 126 block.
			if (oldVersion < 120) {
				// ALTER TABLE adds columns to existing rows; the default given in each statement
				// is the value those old rows receive.
				db.execSQL("ALTER TABLE Project ADD COLUMN soundFile TEXT");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN soundFile TEXT");
			}
			if (oldVersion < 121) {
				db.execSQL("ALTER TABLE Project ADD COLUMN licenseType INTEGER default 0");
				db.execSQL("ALTER TABLE Project ADD COLUMN uploadStatus INTEGER default 0");
				db.execSQL("ALTER TABLE Project ADD COLUMN uploadStatusText TEXT");
				db.execSQL("ALTER TABLE Project ADD COLUMN uploadedAt INTEGER default 0");
				db.execSQL("ALTER TABLE Project ADD COLUMN styles TEXT");
				db.execSQL("ALTER TABLE Project ADD COLUMN others TEXT");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN uploadStatus INTEGER default 0");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN uploadStatusText TEXT");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN uploadedAt INTEGER default 0");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN styles TEXT");
				db.execSQL("ALTER TABLE MultiSample ADD COLUMN others TEXT");
			}
			if (oldVersion < 122) {
				db.execSQL("ALTER TABLE Slot ADD COLUMN stacked INTEGER default 0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN fxChannel INTEGER default 0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN fxSend REAL default 0.0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN reverbSend REAL default 0.0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN highCut REAL default 0.0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN lowCut REAL default 0.0");

				db.execSQL("ALTER TABLE Project ADD COLUMN masterReverbOn INTEGER default 0");
				db.execSQL("ALTER TABLE Project ADD COLUMN masterReverbGain REAL default 0.0");
				db.execSQL("ALTER TABLE Project ADD COLUMN masterLowCut REAL default 0.0");
				db.execSQL("ALTER TABLE Project ADD COLUMN masterHighCut REAL default 0.0");

				db.execSQL("ALTER TABLE FxSetting ADD COLUMN fxId INTEGER");
				db.execSQL("ALTER TABLE FxSetting ADD COLUMN additionalProps TEXT");

				// type and endPos default to -1 rather than 0, matching the -1 defaults used for
				// endPos in SampleNote below.
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN type INTEGER default -1");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN listPos INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN startPos INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN endPos INTEGER default -1");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN reverse INTEGER default 0");

				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN volumeAutomated INTEGER default 0");
				db
						.execSQL("ALTER TABLE SampleInSlot ADD COLUMN balanceAutomated INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN muted INTEGER default 0");

				// The AutomationCurve table is built from the current class definition, the same
				// way onCreate builds it, and the new relation tables get their unique pair
				// indexes straight away.
				db.execSQL(createTableSql(AutomationCurve.class));
				db.execSQL(createRelationTableSql("R_sampleInSlot_AutomationCurve"));
				db.execSQL(createRelationIndexSql("R_sampleInSlot_AutomationCurve"));

				db.execSQL(createRelationTableSql("R_part_fxSetting"));
				db.execSQL(createRelationIndexSql("R_part_fxSetting"));

				db.execSQL("ALTER TABLE SampleNote ADD COLUMN pitchSemiTones INTEGER default 0");
				db.execSQL("ALTER TABLE SampleNote ADD COLUMN startPos INTEGER default 0");
				db.execSQL("ALTER TABLE SampleNote ADD COLUMN endPos INTEGER default -1");
				db.execSQL("ALTER TABLE SampleNote ADD COLUMN reverse INTEGER default 0");

				db.execSQL("ALTER TABLE Part ADD COLUMN shuffle INTEGER default 0");
				db.execSQL("ALTER TABLE Part ADD COLUMN shuffle8ths INTEGER default 0");
				db.execSQL("ALTER TABLE Part ADD COLUMN shufflePercent INTEGER default 0");

				db.execSQL("ALTER TABLE Pattern ADD COLUMN sustained INTEGER default 0");
				db.execSQL("ALTER TABLE Pattern ADD COLUMN shuffle INTEGER default 0");
				db.execSQL("ALTER TABLE Pattern ADD COLUMN shuffle8ths INTEGER default 0");
				db.execSQL("ALTER TABLE Pattern ADD COLUMN shufflePercent INTEGER default 0");
			}
			if (oldVersion < 123) {
				// As with AutomationCurve, the table takes whatever columns UserStatus's getters
				// define at the time the upgrade runs.
				db.execSQL(createTableSql(UserStatus.class));
			}
			if (oldVersion < 124) {
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqEnabled INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqHighBandFreq REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqHighBandVolume REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqLowBandFreq REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqLowBandVolume REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN distorterEnabled INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN distorterGain REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN distorterMix REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN bitCrusherEnabled INTEGER default 0");
				// Old rows get 16 bits here, and sustainLevel below defaults to 1.0, instead of
				// the 0 used for most new columns.
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN bitCrusherBits INTEGER default 16");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN bitCrusherMix REAL default 0.0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN chorusEnabled INTEGER default 0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN flangerEnabled INTEGER default 0");
				db.execSQL("ALTER TABLE Slot ADD COLUMN chorusFlangerSend REAL default 0.0");
			}
			if (oldVersion < 126){
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN decayMillis INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN releaseMillis INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN sustainLevel REAL default 1.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN cutToNoteLength INTEGER default 0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqMidBandFreq REAL default 0.0");
				db.execSQL("ALTER TABLE SampleInSlot ADD COLUMN eqMidBandVolume REAL default 0.0");
				db.execSQL("ALTER TABLE SampleNote ADD COLUMN loopMode INTEGER default 0");
				db.execSQL("ALTER TABLE SampleNote ADD COLUMN endStart INTEGER default 0");
			}
		}
	}

	public static void noOp() {

	}

	public static void noOpAlt() {

	}

	/**
	 * The condition is appended as raw SQL with no bound arguments; null selects every row.
	 * Literal text inside it can be escaped with escapeQuotes.
	 */
	public List query(Class clazz, String query) {
		return query(clazz, query, new String[] {});
	}

	/**
	 * Builds "SELECT * FROM <simple class name>", adds " WHERE " plus the condition if one is
	 * given, and maps the rows through readEntities. If instantiation or access fails, the empty
	 * list created at the start is returned.
	 */
	private List query(Class clazz, String query, String[] selectionArgs) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		List queryResult = new ArrayList();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(clazz.getSimpleName());
			if (query != null) {
				sql.append(" WHERE ");
				sql.append(query);
			}
			cursor = db.rawQuery(sql.toString(), selectionArgs);
			queryResult = readEntities(cursor, clazz);
		} catch (InstantiationException e) {

		} catch (IllegalAccessException e) {

		} finally {
			// The cursor is always closed here; the database itself is closed only when
			// keepDatabaseOpen is false.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (!keepDatabaseOpen) {
				db.close();
			}
		}
		return queryResult;
	}

	/**
	 * The second argument is matched against the uniqueId column as a bound parameter. An object
	 * comes back only when exactly one row matches; zero or several matches give null.
	 */
	public <T extends BOBase> T queryFirst(Class<T> clazz, String query) {
		List result = query(clazz, "uniqueId = ?", new String[] { String.valueOf(query) });
		if (result.size() == 1) {
			return clazz.cast(result.get(0));
		} else {
			return null;
		}
	}

	/**
	 * Returns RelationIdPair items, with name set to the source uniqueId and value set to the
	 * target uniqueId. An unregistered relation gives an empty list.
	 */
	public List queryRelationPairs(String relation) {
		Cursor cursor = null;
		List queryResult = new ArrayList();
		RelationInfo mappedRelation = RelationRegistry.getRelation(relation);
		if (mappedRelation != null) {
			String basePrefix = mappedRelation.sourceColumn;
			String toPrefix = mappedRelation.targetColumn;
			SQLiteDatabase db = getReadableDatabase();
			try {
				StringBuilder sql = new StringBuilder();
				// Fixed aliases firstUniqueId and secondUniqueId let readPairs find both columns,
				// whatever the relation's own column names are.
				sql.append("SELECT ");
				sql.append(basePrefix);
				sql.append(" as firstUniqueId, ");
				sql.append(toPrefix);
				sql.append(" as secondUniqueId ");
				sql.append(" FROM ");
				sql.append(relation);
				String[] selectionArgs = new String[] {};
				cursor = db.rawQuery(sql.toString(), selectionArgs);
				queryResult = readPairs(cursor);
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					if (!keepDatabaseOpen) {
						db.close();
					}
				}
			}
		} else {
		}
		return queryResult;
	}

	public List queryRelated(BOBase base, String relation, Class targetClass) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List queryResult = new ArrayList();
		RelationInfo mappedRelation = RelationRegistry.getRelation(relation);
		String basePrefix = "";
		String toPrefix = "";
		// A relation can be walked either way. If base is the source class, base is matched on
		// sourceColumn and targetColumn supplies the result ids; if base is the target class, the
		// columns swap. Classes are compared with ==, so a subclass instance matches neither
		// branch and gets an empty list.
		if (mappedRelation != null && mappedRelation.sourceClass == base.getClass()
				&& mappedRelation.targetClass == targetClass) {
			basePrefix = mappedRelation.sourceColumn;
			toPrefix = mappedRelation.targetColumn;
		} else if (mappedRelation != null && mappedRelation.targetClass == base.getClass()
				&& mappedRelation.sourceClass == targetClass) {
			basePrefix = mappedRelation.targetColumn;
			toPrefix = mappedRelation.sourceColumn;
		} else {
			String message = "could not manage Relation " + relation + ", " + base.getClass()
					.getSimpleName() + ", " + targetClass.getSimpleName();
			return queryResult;
		}
		db = getReadableDatabase();
		try {
			// The query has the form SELECT * FROM Target WHERE uniqueId IN (SELECT toColumn FROM
			// relation WHERE baseColumn = ?), with the base object's uniqueId bound as the only
			// argument.
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM ");
			sql.append(targetClass.getSimpleName());
			sql.append(" WHERE uniqueId IN (");
			sql.append("SELECT ");
			sql.append(toPrefix);
			sql.append(" FROM ");
			sql.append(relation);
			sql.append(" WHERE ");
			sql.append(basePrefix);
			sql.append("= ?)");
			String[] selectionArgs = new String[] { String.valueOf(base.getUniqueId()) };
			cursor = db.rawQuery(sql.toString(), selectionArgs);
			queryResult = readEntities(cursor, targetClass);
		} catch (InstantiationException e) {

		} catch (IllegalAccessException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				if (!keepDatabaseOpen) {
					db.close();
				}
			}
		}
		return queryResult;
	}

	/**
	 * Returns the single related object; no match or more than one match both give null.
	 */
	public BOBase queryFirstRelated(BOBase base, String relation, Class targetClass) {
		List result = queryRelated(base, relation, targetClass);
		if (result.size() == 1) {
			return (BOBase) result.get(0);
		} else {
			if (result.size() > 1) {
				String message = "more than one object found for relation " + relation
						+ ", targetClass " + targetClass.getSimpleName();
			}
			return null;
		}

	}

	/**
	 * All five lists are applied in one transaction under the instance lock, in this order:
	 * inserts, updates, deletes, relation deletes, relation inserts. Because deletes come before
	 * inserts, removing and re-adding the same link in one call leaves the link in place. A
	 * reflection failure is rethrown as DataAccessException before setTransactionSuccessful runs,
	 * so endTransaction rolls back every change.
	 */
	public synchronized void applyChanges(List inserts, List updates, List deletes, List relInserts,
			List relDeletes) throws DataAccessException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {

			for (Object object : inserts) {
				BOBase base = (BOBase) object;
				String message = "inserting: " + base.getClass().getSimpleName() + ", "
						+ base.getUniqueId();
				// The row id SQLite assigns is narrowed to int and stored in the object through
				// setId, which later updates and deletes rely on, since they match rows by _id.
				int id = (int) db.insertWithOnConflict(base.getClass().getSimpleName(), null,
						toContentValues(base), SQLiteDatabase.CONFLICT_ROLLBACK);
				base.setId(id);
			}
			for (Object object : updates) {
				BOBase base = (BOBase) object;
				// Updates and deletes locate their row by the _id read through the reflected id
				// getter, not by uniqueId.
				Method idGetter = BeanReflector.getIdGetter(base.getClass());
				Integer id = (Integer) idGetter.invoke(base);
				db.updateWithOnConflict(base.getClass().getSimpleName(), toContentValues(base),
						"_id=" + id, null, SQLiteDatabase.CONFLICT_ROLLBACK);
			}
			for (Object object : deletes) {
				BOBase base = (BOBase) object;
				Method idGetter = BeanReflector.getIdGetter(base.getClass());
				Integer id = (Integer) idGetter.invoke(base);
				db.delete(base.getClass().getSimpleName(), "_id=" + id, null);
			}
			for (Object object : relDeletes) {
				RelationLink link = (RelationLink) object;
				// A link row is removed only where both its source and target uniqueIds match the
				// link's two items.
				db.delete(link.relationName, RelationRegistry.getRelation(link.relationName).sourceColumn
						+ "= ? AND "
						+ RelationRegistry.getRelation(link.relationName).targetColumn + "= ?",
						new String[] { String.valueOf(link.fromItem.getUniqueId()),
								String.valueOf(link.toItem.getUniqueId()) });
			}
			for (Object object : relInserts) {
				RelationLink link = (RelationLink) object;
				ContentValues cv = new ContentValues();
				cv.put(RelationRegistry.getRelation(link.relationName).sourceColumn, link.fromItem
						.getUniqueId());
				cv.put(RelationRegistry.getRelation(link.relationName).targetColumn, link.toItem
						.getUniqueId());
				String message = "Name: " + link.relationName + ", First: " + link.fromItem
						.getUniqueId() + "Second: " + link.toItem.getUniqueId();
				// CONFLICT_IGNORE together with the relation's unique pair index makes
				// re-inserting an existing link a no-op that returns -1, instead of failing the
				// transaction.
				long result = db.insertWithOnConflict(link.relationName, null, cv,
						SQLiteDatabase.CONFLICT_IGNORE);
				if (result == -1) {
					String message2 = "failed: " + link.relationName + " " + cv;
				}
			}
			db.setTransactionSuccessful();
		} catch (InvocationTargetException e) {
			throw new DataAccessException(e);
		} catch (IllegalAccessException e) {
			throw new DataAccessException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The setter's parameter type picks the cursor getter. Integers read as 0 become false and any
	 * other value becomes true. A byte is read as a short and narrowed, so 300 becomes 44. Date
	 * text is parsed with dateFormat, and a null or unparsable value yields null. For types not
	 * listed here, value stays null.
	 */
	private static Object[] readValue(Method setter, String field, Cursor cursor) {
		Class valueClass = setter.getParameterTypes()[0];
		int index = cursor.getColumnIndex(field);
		Object[] value = null;
		if (valueClass == String.class) {
			value = new Object[] { cursor.getString(index) };
		} else if (valueClass == Boolean.class || valueClass == boolean.class) {
			value = cursor.getInt(index) == 0 ? new Object[] { false } : new Object[] { true };
		} else if (valueClass == Integer.class || valueClass == int.class) {
			value = new Object[] { cursor.getInt(index) };
		} else if (valueClass == Short.class || valueClass == short.class) {
			value = new Object[] { cursor.getShort(index) };
		} else if (valueClass == Byte.class || valueClass == byte.class) {
			byte b = (byte) cursor.getShort(index);
			value = new Object[] { b };
		} else if (valueClass == Long.class || valueClass == long.class) {
			value = new Object[] { cursor.getLong(index) };
		} else if (valueClass == Float.class || valueClass == float.class) {
			value = new Object[] { cursor.getFloat(index) };
		} else if (valueClass == Double.class || valueClass == double.class) {
			value = new Object[] { cursor.getDouble(index) };
		} else if (valueClass == Date.class) {
			String tmp = cursor.getString(index);
			Date date = null;
			try {
				date = tmp == null ? null : dateFormat.parse(tmp);
			} catch (ParseException pex) {

			}
			value = new Object[] { date };
		} else if (valueClass == Properties.class) {
			String tmp = cursor.getString(index);
			Properties props = new Properties();
			if (tmp != null && tmp.length() > 0) {
				// Example: "a:1, b:2" becomes {a=1, b=2}. A piece that does not split into exactly
				// two parts on ':' is skipped, so "u:x:y" and "flag" are both dropped.
				String[] propsString = tmp.split(",");
				for (int i = 0; i < propsString.length; i++) {
					String[] keyValueProp = propsString[i].split(":");
					if (keyValueProp.length == 2) {
						props.put(keyValueProp[0].trim(), keyValueProp[1].trim());
					}
				}
			}
			value = new Object[] { props };
		}
		return value;
	}

	private static Object[] parseValue(Method setter, String field) {
		Class valueClass = setter.getParameterTypes()[0];
		Object[] value = null;
		if ("@NULL".equals(field)) {
			field = null;
		}
		// Null or blank text turns every numeric type into 0. Any other text is parsed directly,
		// so non-numeric text throws NumberFormatException, which fillFromMap does not catch.
		boolean emptyString = field == null || "".equals(field.trim());
		if (valueClass == String.class) {
			value = new Object[] { field };
		} else if (valueClass == Boolean.class || valueClass == boolean.class) {
			// Only "false" in any letter case gives false; null, empty text and any other word
			// give true.
			value = "false".equalsIgnoreCase(field) ? new Object[] { false } : new Object[] { true };
		} else if (valueClass == Integer.class || valueClass == int.class) {
			value = emptyString ? new Object[] { 0 } : new Object[] { Integer.valueOf(field) };
		} else if (valueClass == Short.class || valueClass == short.class) {
			value = emptyString ? new Object[] { Short.valueOf("0") } : new Object[] { Short
					.valueOf(field) };
		} else if (valueClass == Byte.class || valueClass == byte.class) {
			value = emptyString ? new Object[] { Byte.valueOf("0") } : new Object[] { Byte
					.valueOf(field) };
		} else if (valueClass == Long.class || valueClass == long.class) {
			value = emptyString ? new Object[] { 0l } : new Object[] { Long.valueOf(field) };
		} else if (valueClass == Float.class || valueClass == float.class) {
			value = emptyString ? new Object[] { 0f } : new Object[] { Float.valueOf(field) };
		} else if (valueClass == Double.class || valueClass == double.class) {
			value = emptyString ? new Object[] { 0d } : new Object[] { Double.valueOf(field) };
		} else if (valueClass == Date.class) {
			String tmp = field;
			Date date = null;
			try {
				date = tmp == null ? null : dateFormat.parse(tmp);
			} catch (ParseException pex) {

			}
			value = new Object[] { date };
		} else if (valueClass == Properties.class) {
			String tmp = field;
			Properties props = new Properties();
			if (tmp != null && tmp.length() > 0) {
				String[] propsString = tmp.split(",");
				for (int i = 0; i < propsString.length; i++) {
					String[] keyValueProp = propsString[i].split(":");
					if (keyValueProp.length == 2) {
						props.put(keyValueProp[0].trim(), keyValueProp[1].trim());
					}
				}
			}
			value = new Object[] { props };
		}
		return value;
	}

	/**
	 * Each row becomes a new instance created with the class's no-argument constructor. Columns
	 * without a matching setter are skipped. An exception thrown inside a setter skips only that
	 * field, so the remaining columns are still filled.
	 */
	private static List readEntities(Cursor cursor, Class clazz) throws IllegalAccessException,
	InstantiationException {
		List list = new ArrayList();
		while (cursor.moveToNext()) {
			BOBase item = (BOBase) clazz.newInstance();
			String[] columnNames = cursor.getColumnNames();
			for (String field : columnNames) {
				Method m = BeanReflector.findSetter(clazz, field);
				if (m != null) {
					try {
						m.invoke(item, readValue(m, field, cursor));
					} catch (InvocationTargetException e) {

					}
				}
			}
			list.add(item);
		}
		return list;
	}

	/**
	 * Each row becomes a RelationIdPair holding the two uniqueIds as strings, in the order the
	 * SELECT aliased them.
	 */
	private static List readPairs(Cursor cursor) {
		List list = new ArrayList();
		while (cursor.moveToNext()) {
			RelationIdPair nameValuePair = new RelationIdPair();
			int indexFirstId = cursor.getColumnIndex("firstUniqueId");
			int indexSecondId = cursor.getColumnIndex("secondUniqueId");
			String baseId = cursor.getString(indexFirstId);
			String toId = cursor.getString(indexSecondId);
			nameValuePair.name = baseId;
			nameValuePair.value = toId;
			list.add(nameValuePair);
		}
		return list;
	}

	/**
	 * Column types follow the getter's return type: String, Date and Properties map to TEXT,
	 * integral types and booleans to INTEGER, and float and double to REAL. Getters returning any
	 * other type produce no column.
	 */
	private String createTableSql(final Class theClass) {
		StringBuffer createStatement = new StringBuffer(1000);
		createStatement.append("CREATE TABLE ");
		createStatement.append(theClass.getSimpleName());
		createStatement.append(" (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Method m : BeanReflector.getWritableGetters(theClass)) {
			String type = null;
			if (m.getReturnType() == String.class || m.getReturnType() == Date.class
					|| m.getReturnType() == Properties.class) {
				type = "TEXT";
			}
			if (m.getReturnType() == Integer.class || m.getReturnType() == int.class
					|| m.getReturnType() == Boolean.class || m.getReturnType() == boolean.class
					|| m.getReturnType() == Byte.class || m.getReturnType() == byte.class
					|| m.getReturnType() == Long.class || m.getReturnType() == long.class
					|| m.getReturnType() == Short.class || m.getReturnType() == short.class) {
				type = "INTEGER";
			}
			if (m.getReturnType() == Float.class || m.getReturnType() == float.class
					|| m.getReturnType() == Double.class || m.getReturnType() == double.class) {
				type = "REAL";
			}
			if (type != null) {
				// skip the "get" prefix, or "is" for primitive booleans
				int offset = 3;
				if (m.getReturnType() == boolean.class) {
					offset = 2;
				}
				// Example: getSoundFile gives the column soundFile, and a primitive isMuted gives
				// muted. A boxed Boolean getter still drops three characters, so it has to be
				// named get....
				createStatement.append(", " + SampleUtils.uncapitalize(m.getName()
						.substring(offset)) + " " + type);
			}
		}
		createStatement.append(");");
		return createStatement.toString();
	}

	/**
	 * Both link columns hold uniqueId strings and must be non-null. An unregistered relation name
	 * makes getRelation return null, and the field access then throws NullPointerException.
	 */
	private String createRelationTableSql(final String relation) {
		StringBuffer createStatement = new StringBuffer(1000);
		createStatement.append("CREATE TABLE ");
		createStatement.append(relation);
		createStatement.append(" (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT");
		createStatement.append(", " + RelationRegistry.getRelation(relation).sourceColumn + " TEXT NOT NULL");
		createStatement.append(", " + RelationRegistry.getRelation(relation).targetColumn + " TEXT NOT NULL");
		createStatement.append(");");
		return createStatement.toString();
	}

	/**
	 * The unique index on the (source, target) pair lets the same link exist only once per
	 * relation; its name is the relation name plus "_001".
	 */
	private static String createRelationIndexSql(final String relation) {
		StringBuffer createStatement = new StringBuffer(1000);
		createStatement.append("CREATE UNIQUE INDEX ");
		createStatement.append(relation + "_001");
		createStatement.append(" ON ");
		createStatement.append(relation);
		createStatement.append("( " + RelationRegistry.getRelation(relation).sourceColumn);
		createStatement.append(", " + RelationRegistry.getRelation(relation).targetColumn + " )");
		return createStatement.toString();
	}

	/**
	 * Only non-null property values are put, so a null leaves its column out: an insert gets the
	 * column default and an update keeps the stored value. Dates become dateFormat text, and
	 * booleans are stored as integers that readValue reads back as 0 for false.
	 */
	private static ContentValues toContentValues(final BOBase item) throws DataAccessException {
		ContentValues values = new ContentValues();
		for (Method m : BeanReflector.getWritableGetters(item.getClass())) {
			try {
				Object value = m.invoke(item);
				// A getter for which BeanReflector finds no property name contributes nothing to
				// the row.
				if (BeanReflector.getPropertyName(m) == null) {
					String message = "could not determine dbfield for " + m.getName();
				} else {

					if (value != null) {
						if (value.getClass() == String.class) {
							values.put(BeanReflector.getPropertyName(m), (String) value);
						} else if (value.getClass() == Date.class) {
							String date = dateFormat.format((Date) value);
							values.put(BeanReflector.getPropertyName(m), date);
						} else if (value.getClass() == Boolean.class
								|| value.getClass() == boolean.class) {
							values.put(BeanReflector.getPropertyName(m), (Boolean) value);
						} else if (value.getClass() == Integer.class
								|| value.getClass() == int.class) {
							values.put(BeanReflector.getPropertyName(m), (Integer) value);
						} else if (value.getClass() == Byte.class || value.getClass() == byte.class) {
							values.put(BeanReflector.getPropertyName(m), (Byte) value);
						} else if (value.getClass() == Short.class
								|| value.getClass() == short.class) {
							values.put(BeanReflector.getPropertyName(m), (Short) value);
						} else if (value.getClass() == Long.class || value.getClass() == long.class) {
							values.put(BeanReflector.getPropertyName(m), (Long) value);
						} else if (value.getClass() == Float.class
								|| value.getClass() == float.class) {
							values.put(BeanReflector.getPropertyName(m), (Float) value);
						} else if (value.getClass() == Double.class
								|| value.getClass() == double.class) {
							values.put(BeanReflector.getPropertyName(m), (Double) value);
						} else if (value.getClass() == Properties.class) {
							// stored as "key:value,key:value"
							Properties props = (Properties) value;
							// Keys come out in the Properties' own iteration order, for example
							// {a=1, b=2} might give "b:2,a:1". A key or value containing ',' or
							// ':' would not survive readValue's split.
							Iterator iter = props.keySet().iterator();
							String propsString = "";
							boolean first = true;
							while (iter.hasNext()) {
								Object key = iter.next();
								if (!first) {
									propsString = propsString + ",";
								} else {
									first = false;
								}
								propsString = propsString + key + ":" + props.getProperty((String) key);
							}
							values.put(BeanReflector.getPropertyName(m), propsString);
						}
					}
				}
			} catch (InvocationTargetException e) {
				throw new DataAccessException(e);
			} catch (IllegalAccessException e) {
				throw new DataAccessException(e);
			}
		}
		return values;
	}

	/**
	 * Sets properties on o from a map of property name to text, converting each value with
	 * parseValue. Keys without a setter on itemType are ignored, and a setter that throws or
	 * cannot be accessed skips only that key.
	 */
	public static void fillFromMap(Object o, Class itemType, Map values) {
		for (Object field : values.keySet()) {
			Method m = BeanReflector.findSetter(itemType, (String) field);
			if (m != null) {
				try {
					m.invoke(o, parseValue(m, (String) values.get(field)));
				} catch (InvocationTargetException e) {

				} catch (IllegalAccessException e) {

				}
			}
		}
	}

	/**
	 * The Context from the first call builds the helper; later calls return that same instance and
	 * ignore their argument.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;

	}

	/**
	 * Doubles each single quote for use inside a SQL string literal, so it's becomes it''s; null
	 * and empty input come back unchanged.
	 */
	public static String escapeQuotes(String in) {
		if (in == null || in.length() == 0) {
			return in;
		}
		return in.replace("'", "''");
	}

	/**
	 * Each class's simple name is a table name. This order is used for creation in onCreate and
	 * for dropping in onUpgrade. A class added here gets a table only on a fresh create or a full
	 * rebuild; an existing database needs its own upgrade step, as UserStatus got at 123.
	 */
	private Class[] entityClasses = {
			Part.class,
			Project.class,
			Song.class,
			VariantInSong.class,
			PartVariant.class,
			SlotActionAssoc.class,
			Rack.class, Sample.class, MultiSample.class, Slot.class, SampleInSlot.class,
			Pattern.class, PatternNote.class, SampleNote.class, Recording.class, Category.class,
			Fx.class,
			FxSetting.class,
			Hint.class,
			Item.class,
			AutomationCurve.class,
			UserStatus.class
	};
}
