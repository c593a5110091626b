/*
 * Names the recur table of repeat patterns and its columns, with no behaviour beyond
 * BaseProvider's. Events point at a row through recur_id, and ProviderEvent.getPattern loads it
 * with ALL_FIELDS and TableRecur.get. The same id is what the exception table's recur_id matches
 * when ProviderEvent gathers exception dates for a pattern.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

public class ProviderRecur extends BaseProvider {


	public static final String TAG = "TableRecur";
	
	public static final String DATABASE_TABLE = "recur";
	public static final String DATA_TYPE = "rrules";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	

	
	public static final String KEY_ROWID = "recur_id";
	public static final String KEY_PARENT_ID = "parent_id";
	public static final String KEY_PARENT_TYPE = "parent_type";
	public static final String KEY_TYPE = "type";
	public static final String KEY_INTERVAL = "interval";
	public static final String KEY_TIME_START = "time_start";
	public static final String KEY_TIME_END = "time_end";
	public static final String KEY_PATTERN_START = "pattern_start";
	public static final String KEY_PATTERN_END = "pattern_end";
	public static final String KEY_OCCURRENCES = "occurrences";
	public static final String KEY_DAY_OF_WEEK_MASK = "day_of_week_mask";
	public static final String KEY_DAY_OF_MONTH = "day_of_month";
	public static final String KEY_MONTH_OF_YEAR = "month_of_year";
	public static final String KEY_INSTANCE = "instance";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_TIME_ZONE = "time_zone";
	
	/**
	 * This is the projection ProviderEvent.getPattern uses, so a column left out here never
	 * reaches TableRecur.get when instances are built, and the rebuilt days would ignore it.
	 */
	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_PARENT_ID, KEY_PARENT_TYPE,
		KEY_TYPE, KEY_INTERVAL, KEY_TIME_START, KEY_TIME_END, KEY_PATTERN_START,
		KEY_PATTERN_END, KEY_OCCURRENCES, KEY_DAY_OF_WEEK_MASK, KEY_DAY_OF_MONTH, 
		KEY_MONTH_OF_YEAR,  KEY_INSTANCE, KEY_MODIFIED, KEY_TIME_ZONE };
	
	public ProviderRecur(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}

}
