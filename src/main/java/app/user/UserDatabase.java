/*
 * Persists User records in a single SQLite table named user inside user.db, keyed by uid. The
 * constructor opens a writable database through the inner helper, which creates the table on first
 * use; the other methods run queries or updates on that one connection until close is called.
 * Lookups by uid, real name or personal ID rebuild a User from a row, while the time and date
 * helpers read one column and then write it back, so each read and its update run as two separate
 * statements.
 */
package app.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.utils.TLog;

public class UserDatabase {
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	/**
	 * Column names in table order; createTable indexes this array by position, so reordering it
	 * changes the schema, and every query reads columns by these names.
	 */
	private static final String[] COLUMNS = { "uid", "nickName", "realName",
			"ID", "age", "firstInTime", "activeDate", "dailyActiveTime","totalActiveTime"};

	public UserDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
		// Opens or creates the database now; on first creation the helper's onCreate builds the
		// table before this returns.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper's open database; the database field is not reopened, so this instance
	 * should not be used afterwards.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Overwrites every column of the row whose uid equals the user's uid; if no such row exists
	 * nothing is written and the logged count is 0, so new users need insertUser instead.
	 */
	public void updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put("uid", user.getUid());
		values.put("nickName", user.getNickName());
		values.put("realName", user.getRealName());
		values.put("ID", user.getPersonalId());
		values.put("age", user.getAge());
		values.put("firstInTime", user.getFirstInTime());
		values.put("activeDate", user.getActiveDate());
		values.put("dailyActiveTime", user.getDailyActiveTime());
		values.put("totalActiveTime", user.getTotalActiveTime());
		String where = "uid = ?";
		String[] whereArgs = { user.getUid() };
		long row = database.update("user", values, where, whereArgs);
		TLog.i("UserDatabase", "updateUser row = " + row);
	}

	/**
	 * Returns null for an empty ID or when no row matches; if several rows share the ID, the loop
	 * keeps replacing user, so the last row read wins.
	 */
	public User queryUserByPersonalId(String personalId) {
		if (TextUtils.isEmpty(personalId)) {
			Log.e("UserDatabase", "queryUserByPersonalID: parameter personalID is null!!!!");
			return null;
		}

		Cursor cursor = database.query("user", COLUMNS, "ID = ?", new String[] { personalId },
				null, null, null);
		User user = null;
		while (cursor.moveToNext()) {
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String nick = cursor.getString(cursor.getColumnIndex("nickName"));
			String name = cursor.getString(cursor.getColumnIndex("realName"));
			String ID = cursor.getString(cursor.getColumnIndex("ID"));
			Long age = cursor.getLong(cursor.getColumnIndex("age"));
			Long inTime = cursor.getLong(cursor.getColumnIndex("firstInTime"));
			String activeDate = cursor.getString(cursor
					.getColumnIndex("activeDate"));
			Long dailyActiveTime = cursor.getLong(cursor
					.getColumnIndex("dailyActiveTime"));
			Long totalActiveTime = cursor.getLong(cursor
					.getColumnIndex("totalActiveTime"));
			user = new User();
			user.setUid(uid);
			user.setNickName(nick);
			user.setRealName(name);
			user.setPersonalId(ID);
			user.setAge(age);
			user.setFirstInTime(inTime);
			user.setActiveDate(activeDate);
			user.setDailyActiveTime(dailyActiveTime);
			user.setTotalActiveTime(totalActiveTime);
		}
		cursor.close();
		return user;
	}

	/**
	 * Same row-to-User mapping as queryUserByPersonalId, matched on exact realName; empty input or
	 * no match gives null.
	 */
	public User queryUserByRealName(String realName) {
		if (TextUtils.isEmpty(realName)) {
			Log.e("UserDatabase", "queryUserByRealName: parameter realname is null!!!!");
			return null;
		}

		Cursor cursor = database.query("user", COLUMNS, "realName = ?",
				new String[] { realName }, null, null, null);
		User user = null;
		while (cursor.moveToNext()) {
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String nick = cursor.getString(cursor.getColumnIndex("nickName"));
			String name = cursor.getString(cursor.getColumnIndex("realName"));
			String ID = cursor.getString(cursor.getColumnIndex("ID"));
			Long age = cursor.getLong(cursor.getColumnIndex("age"));
			Long inTime = cursor.getLong(cursor.getColumnIndex("firstInTime"));
			String activeDate = cursor.getString(cursor
					.getColumnIndex("activeDate"));
			Long dailyActiveTime = cursor.getLong(cursor
					.getColumnIndex("dailyActiveTime"));
			Long totalActiveTime = cursor.getLong(cursor
					.getColumnIndex("totalActiveTime"));
			user = new User();
			user.setUid(uid);
			user.setNickName(nick);
			user.setRealName(name);
			user.setPersonalId(ID);
			user.setAge(age);
			user.setFirstInTime(inTime);
			user.setActiveDate(activeDate);
			user.setDailyActiveTime(dailyActiveTime);
			user.setTotalActiveTime(totalActiveTime);
		}
		cursor.close();
		return user;
	}

	/**
	 * Same mapping keyed on uid, the primary key, so at most one row can match.
	 */
	public User queryUserByUuid(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			Log.e("UserDatabase", "queryUserByUUID: parameter uuid is null!!!!");
			return null;
		}
		Cursor cursor = database.query("user", COLUMNS, "uid = ?",
				new String[] { uuid }, null, null, null);
		User user = null;
		while (cursor.moveToNext()) {
			String uid = cursor.getString(cursor.getColumnIndex("uid"));
			String nick = cursor.getString(cursor.getColumnIndex("nickName"));
			String name = cursor.getString(cursor.getColumnIndex("realName"));
			String ID = cursor.getString(cursor.getColumnIndex("ID"));
			Long age = cursor.getLong(cursor.getColumnIndex("age"));
			Long inTime = cursor.getLong(cursor.getColumnIndex("firstInTime"));
			String activeDate = cursor.getString(cursor
					.getColumnIndex("activeDate"));
			Long dailyActiveTime = cursor.getLong(cursor
					.getColumnIndex("dailyActiveTime"));
			Long totalActiveTime = cursor.getLong(cursor
					.getColumnIndex("totalActiveTime"));
			user = new User();
			user.setUid(uid);
			user.setNickName(nick);
			user.setRealName(name);
			user.setPersonalId(ID);
			user.setAge(age);
			user.setFirstInTime(inTime);
			user.setActiveDate(activeDate);
			user.setDailyActiveTime(dailyActiveTime);
			user.setTotalActiveTime(totalActiveTime);
		}
		cursor.close();
		return user;
	}

	/**
	 * Returns 0 when no row has this uid, which addDailyActiveTime then treats as a fresh counter.
	 */
	public Long getDailyActiveTime(String uid) {
		Cursor cursor = database.query("user", new String[] { "dailyActiveTime" },
				"uid = ?", new String[]{uid},null, null, null);
		Long time = 0l;
		while (cursor.moveToNext()) {
			time = cursor.getLong(cursor
					.getColumnIndex("dailyActiveTime"));
		}
		cursor.close();
		return time;
	}

	/**
	 * Same as getDailyActiveTime but for totalActiveTime; 0 when the uid is absent.
	 */
	public Long getTotalActiveTime(String uid) {
		Cursor cursor = database.query("user", new String[] { "totalActiveTime" },
				"uid = ?", new String[]{uid},null, null, null);
		Long time = 0l;
		while (cursor.moveToNext()) {
			time = cursor.getLong(cursor
					.getColumnIndex("totalActiveTime"));
		}
		cursor.close();
		return time;
	}

	/**
	 * Writes a new row; since uid is the primary key, inserting an existing uid fails and insert
	 * returns -1, which is only logged here.
	 */
	public void insertUser(User user) {
		ContentValues values = new ContentValues();
		values.put("uid", user.getUid());
		values.put("nickName", user.getNickName());
		values.put("realName", user.getRealName());
		values.put("ID", user.getPersonalId());
		values.put("age", user.getAge());
		values.put("firstInTime", user.getFirstInTime());
		values.put("activeDate", user.getActiveDate());
		values.put("dailyActiveTime", user.getDailyActiveTime());
		values.put("totalActiveTime", user.getTotalActiveTime());
		long row = database.insert("user", null, values);
		TLog.i("UserDatabase", "insertUser row = " + row);
	}

	/**
	 * Builds a comma-joined list of all non-empty real names in query order, e.g. rows A, empty, B
	 * give "A,B"; an empty table gives an empty string.
	 */
	public String getAllRealNames() {
		Cursor cursor = database.query("user", new String[] { "realName" },
				null, null, null, null, null);
		StringBuffer allNames = new StringBuffer();
		while (cursor.moveToNext()) {
			String realName = cursor.getString(cursor.getColumnIndex("realName"));
			if (!TextUtils.isEmpty(realName)) {
				// A separator goes before every name but the first, detected by the buffer still
				// being empty.
				if (TextUtils.isEmpty(allNames.toString())) {
					allNames.append(realName);
				} else {
					allNames.append(",").append(realName);
				}
			}
		}
		cursor.close();
		return allNames.toString();
	}

	/**
	 * Adds inTime to the stored daily counter by read-then-write; the log treats values as
	 * milliseconds, e.g. stored 1800000 plus 600000 writes 2400000 and logs 30 min then 40 min.
	 */
	public void addDailyActiveTime(Long inTime, String uid) {
		Long lastTime = getDailyActiveTime(uid);
		ContentValues values = new ContentValues();
		values.put("dailyActiveTime", lastTime + inTime);
		// Updates no row if the uid is absent; the count logged is then 0.
		long row = database.update("user", values, "uid = ?",
				new String[] { uid });
		TLog.i("UserDatabase", "updateUserDailyActiveTime row = " + row + ",lastRecordTime = "
				+ (lastTime / 1000 / 60) + " min, update time = " + ((lastTime + inTime) / 1000 / 60) + " min");
	}

	/**
	 * Stores inDate as the last active date; when it differs from the stored one, the daily
	 * counter is reset to 0 in the same update, so call this before addDailyActiveTime or time
	 * added on a new day is wiped.
	 */
	public void updateActiveDate(String inDate, String uid) {
		String lastInDate = getActiveDate(uid);
		ContentValues values = new ContentValues();
		values.put("activeDate", inDate);
		if (!inDate.equals(lastInDate)) { // 跨天清除每日在线时间记录
			values.put("dailyActiveTime", 0L);
		}
		long row = database.update("user", values, "uid = ?",
				new String[] { uid });
		TLog.i("UserDatabase", "updateUserActiveDate row = " + row);
	}

	/**
	 * Same read-then-write as addDailyActiveTime but on totalActiveTime, which updateActiveDate
	 * never resets.
	 */
	public void addTotalActiveTime(Long inTime, String uid){
		Long lastRecordTime = getTotalActiveTime(uid);
		ContentValues values = new ContentValues();
		values.put("totalActiveTime", lastRecordTime + inTime);
		long row = database.update("user", values, "uid = ?",
				new String[] { uid });
		TLog.i("UserDatabase", "updateUserTotalActiveTime row = " + row + ",lastRecordTime = "
				+ (lastRecordTime / 1000 / 60) + " min, update time = " + ((lastRecordTime + inTime) / 1000 / 60) + " min");
	}

	/**
	 * Returns an empty string when the uid has no row, so updateActiveDate treats any non-empty
	 * date as a new day.
	 */
	public String getActiveDate(String uid){
		Cursor cursor = database.query("user", new String[] { "activeDate" },
				"uid = ?", new String[]{uid}, null, null, null);
		String activeDate = "";
		while (cursor.moveToNext()) {
			activeDate = cursor.getString(cursor
					.getColumnIndex("activeDate"));
		}
		cursor.close();
		return activeDate;
	}


	/**
	 * An empty uid is logged and ignored rather than deleting anything; the logged count is the
	 * number of rows removed, 0 or 1.
	 */
	public void deleteByUuid(String uuid){
		if(TextUtils.isEmpty(uuid)) {
			TLog.i("UserDatabase", "deleteByUUID: uuid is null");
			return;
		}
		long row = database.delete("user", "uid = ?", new String[]{uuid});
		TLog.i("UserDatabase", "deleteByUUID row = " + row);
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Database file user.db at schema version 1; onUpgrade compares against this number.
			super(context, "user.db", null, 1);
		}

		private void createTable(SQLiteDatabase db) {
			StringBuilder buffer = new StringBuilder();
			// uid becomes TEXT PRIMARY KEY, age and the time counters INTEGER, the rest TEXT.
			buffer.append("CREATE TABLE ").append("user").append("(");
			buffer.append(COLUMNS[0]).append(" TEXT PRIMARY KEY, ");
			buffer.append(COLUMNS[1]).append(" TEXT, ");
			buffer.append(COLUMNS[2]).append(" TEXT, ");
			buffer.append(COLUMNS[3]).append(" TEXT, ");
			buffer.append(COLUMNS[4]).append(" INTEGER, ");
			buffer.append(COLUMNS[5]).append(" INTEGER, ");
			buffer.append(COLUMNS[6]).append(" TEXT, ");
			buffer.append(COLUMNS[7]).append(" INTEGER, ");
			buffer.append(COLUMNS[8]).append(" INTEGER ");
			buffer.append(")");
			String sql = buffer.toString();
			TLog.i("UserDatabase", "SQL = " + sql);
			db.execSQL(sql);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion != 1) { // 新版本号不为1时，删除旧表并重建
				Log.w("UserDatabase","Database upgrade from old: " + oldVersion + " to: " + newVersion);
				// Dropping the table discards every stored user before it is recreated empty.
				db.execSQL("DROP TABLE IF EXISTS " + "user");
				createTable(db);
			}

		}
	}

}
