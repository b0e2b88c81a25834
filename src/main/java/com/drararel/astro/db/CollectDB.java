/*
 * Wraps the SQLite file astro.db with three tables: cacheTable and collectTable share one post
 * schema, and beautifulTable holds rows copied from string maps. values() maps each ListItemObject
 * field to its post column, and query() rebuilds objects from rows sorted by ORDER. delete(table,
 * n) keeps only the first n rows in that same order. Raising VERSION drops all three tables and
 * recreates them, losing cached posts and favourites.
 */
package com.drararel.astro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drararel.astro.bean.ListItemObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据库：离线缓存(cacheTable)、收藏(collectTable)、美女姐姐(beautifulTable)
 */
public class CollectDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "astro.db";
	private static final int VERSION = 1;
	/** 最新的在前 */
	private static final String ORDER = "addtime DESC, _id ASC";
	/**
	 * _id is generated on insert and nothing here makes wid unique, so callers that want one row
	 * per post must check collectIsExist first.
	 */
	private static final String POST_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, wid TEXT, mid TEXT, content TEXT, imgUrl TEXT, addtime TEXT, name TEXT, werbo TEXT, width INTEGER, height INTEGER, comment TEXT)";

	public CollectDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cacheTable " + POST_COLUMNS);
		db.execSQL("CREATE TABLE collectTable " + POST_COLUMNS);
		db.execSQL("CREATE TABLE beautifulTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, numIid TEXT, title TEXT, picUrl TEXT, clickUrl TEXT, width TEXT, height TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cacheTable");
		db.execSQL("DROP TABLE IF EXISTS collectTable");
		db.execSQL("DROP TABLE IF EXISTS beautifulTable");
		onCreate(db);
	}

	/**
	 * imgUrl is a separate argument so the single-favourite insert can store a URL other than the
	 * item's own; the batch insert passes data.getImgUrl().
	 */
	private ContentValues values(ListItemObject data, String imgUrl) {
		ContentValues cv = new ContentValues();
		cv.put("wid", data.getWid());
		cv.put("mid", data.getMid());
		cv.put("content", data.getContent());
		cv.put("imgUrl", imgUrl);
		cv.put("addtime", data.getAddtime());
		cv.put("name", data.getName());
		cv.put("werbo", data.getWeibo());
		cv.put("width", data.getWidth());
		cv.put("height", data.getHeight());
		cv.put("comment", data.getComment());
		return cv;
	}

	/**
	 * 把列表存入表table
	 */
	public void insert(ArrayList<ListItemObject> list, String table) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction covers the whole list. Either every row lands, or none does if anything
		// throws before setTransactionSuccessful.
		db.beginTransaction();
		try {
			for (ListItemObject data : list) {
				db.insert(table, null, values(data, data.getImgUrl()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 表table中的内容，最新的在前。online：调用者是否联网，不改变结果；filter：SQL条件(不含WHERE)，null或空为全部
	 */
	public ArrayList<ListItemObject> query(String table, boolean online,
			String filter) {
		ArrayList<ListItemObject> list = new ArrayList<ListItemObject>();
		// Every column is selected and each is read back by name through getColumnIndex, so the
		// column order in the table does not matter.
		Cursor c = getReadableDatabase().query(table, null, filter, null,
				null, null, ORDER);
		try {
			while (c.moveToNext()) {
				ListItemObject data = new ListItemObject();
				data.setWid(c.getString(c.getColumnIndex("wid")));
				data.setMid(c.getString(c.getColumnIndex("mid")));
				data.setContent(c.getString(c.getColumnIndex("content")));
				data.setImgUrl(c.getString(c.getColumnIndex("imgUrl")));
				data.setAddtime(c.getString(c.getColumnIndex("addtime")));
				data.setName(c.getString(c.getColumnIndex("name")));
				data.setWeibo(c.getString(c.getColumnIndex("werbo")));
				data.setWidth(c.getInt(c.getColumnIndex("width")));
				data.setHeight(c.getInt(c.getColumnIndex("height")));
				data.setComment(c.getString(c.getColumnIndex("comment")));
				list.add(data);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 只留下表table中最新的n条，n为0时清空
	 */
	public void delete(String table, int n) {
		// Keeps the first n rows in ORDER and deletes the rest. Example: with 30 rows and n 20,
		// the subquery returns the 20 _id values that sort first and the other 10 are removed; n 0
		// empties the subquery, so every row goes. table is concatenated into the SQL, so it must
		// be one of the fixed table names.
		getWritableDatabase().delete(table,
				"_id NOT IN (SELECT _id FROM " + table + " ORDER BY " + ORDER
						+ " LIMIT ?)", new String[] { String.valueOf(n) });
	}

	/**
	 * 是否已收藏
	 */
	public boolean collectIsExist(String wid) {
		Cursor c = getReadableDatabase().query("collectTable",
				new String[] { "_id" }, "wid = ?", new String[] { wid }, null,
				null, null);
		try {
			// Only the row count matters, so just _id is selected; the finally block closes the
			// cursor on every path.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * 收藏一条
	 */
	public void insert(ListItemObject data, String imgUrl) {
		getWritableDatabase().insert("collectTable", null,
				values(data, imgUrl));
	}

	/**
	 * 取消收藏
	 */
	public void deleteCollect(String wid) {
		// Removes every favourite with this wid, duplicates included; a wid with no rows deletes
		// nothing.
		getWritableDatabase().delete("collectTable", "wid = ?",
				new String[] { wid });
	}

	public void deleteBeautiful() {
		getWritableDatabase().delete("beautifulTable", null, null);
	}

	/**
	 * width and height are stored as text, matching beautifulTable's TEXT columns; a key missing
	 * from a map stores NULL.
	 */
	public void addBeautiful(ArrayList<HashMap<String, String>> list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (HashMap<String, String> map : list) {
				ContentValues cv = new ContentValues();
				cv.put("numIid", map.get("numIid"));
				cv.put("title", map.get("title"));
				cv.put("picUrl", map.get("picUrl"));
				cv.put("clickUrl", map.get("clickUrl"));
				cv.put("width", map.get("width"));
				cv.put("height", map.get("height"));
				db.insert("beautifulTable", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
