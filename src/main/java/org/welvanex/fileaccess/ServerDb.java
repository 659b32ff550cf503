/*
 * Stores server connection entries in one SQLite table named servers and maps each row to a
 * ServerInfo object. getServers reads every row, getServerInfo reads one row by id, addServer
 * inserts a new row or overwrites an existing one, and removeServerInfo deletes a row by id. Each
 * method gets its own database handle through the helper, so callers create an instance, make
 * their calls and then close it.
 */
package org.welvanex.fileaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class ServerDb extends SQLiteOpenHelper {

	public ServerDb(Context context) {
		// With version 1, onCreate runs only when the database file does not yet exist.
		super(context, "ServerDb", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The two has_ flags are stored as integers 0 or 1, and the readers below treat only the
		// value 1 as true.
		db.execSQL("CREATE TABLE servers (id INTEGER PRIMARY KEY,url TEXT,username TEXT,"
				+ "password TEXT,has_password INTEGER,"
				+ "basic_username TEXT,basic_password TEXT,"
				+ "has_basic_password INTEGER,certificate TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	List<ServerInfo> getServers() {
		SQLiteDatabase db = getReadableDatabase();
		// This column order fixes the indexes 0 to 8 read below, so adding or moving a column
		// means changing both places together.
		Cursor cursor = db.query("servers", new String[] { "id", "url", "username",
				"password", "has_password", "basic_username", "basic_password",
				"has_basic_password", "certificate" }, null, null, null, null, null, null);
		List<ServerInfo> ret = new ArrayList<ServerInfo>();
		// An empty table leaves moveToFirst false, so the method returns an empty list rather than
		// null.
		if (cursor.moveToFirst()) {
			do {
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.id = cursor.getLong(0);
				serverInfo.url = cursor.getString(1);
				serverInfo.username = cursor.getString(2);
				serverInfo.password = cursor.getString(3);
				serverInfo.has_password = (cursor.getInt(4) == 1);
				serverInfo.basic_username = cursor.getString(5);
				serverInfo.basic_password = cursor.getString(6);
				serverInfo.has_basic_password = (cursor.getInt(7) == 1);
				serverInfo.certificate = cursor.getString(8);
				ret.add(serverInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ret;
	}

	void addServer(ServerInfo serverInfo, long updateId) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("url", serverInfo.url);
		values.put("username", serverInfo.username);		
		// When the flag is off, an empty string is stored instead of the password, so a password
		// that was typed and then disabled is not kept.
		if (serverInfo.has_password)
		{
			values.put("password", serverInfo.password);
		}
		else
		{
			values.put("password", "");
		}
		values.put("has_password", serverInfo.has_password ? 1 : 0);
		values.put("basic_username", serverInfo.basic_username);
		if (serverInfo.has_basic_password)
		{
			values.put("basic_password", serverInfo.basic_password);
		}
		else
		{
			values.put("basic_password", "");
		}
		values.put("has_basic_password", serverInfo.has_basic_password ? 1 : 0);
		values.put("certificate", serverInfo.certificate);

		// A non-negative id updates an existing entry, otherwise a new one is inserted
		if (updateId >= 0) {
			// If no row has this id, update changes nothing and nothing is inserted.
			db.update("servers", values, "id=?", new String[] { "" + updateId });
		} else {
			// insertOrThrow raises an SQLException on failure instead of returning -1, and the new
			// id comes from the INTEGER PRIMARY KEY column.
			db.insertOrThrow("servers", null, values);
		}
	}

	ServerInfo getServerInfo(long id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("servers", new String[] { "id", "url", "username",
				"password", "has_password", "basic_username", "basic_password",
				"has_basic_password", "certificate" }, "id=?", new String[] { "" + id }, null,
				null, null, null);
		ServerInfo info = null;
		// The method returns null when no row has this id.
		if (cursor.moveToFirst()) {
			info = new ServerInfo();
			info.id = cursor.getLong(0);
			info.url = cursor.getString(1);
			info.username = cursor.getString(2);
			info.password = cursor.getString(3);
			info.has_password = (cursor.getInt(4) == 1);
			info.basic_username = cursor.getString(5);
			info.basic_password = cursor.getString(6);
			info.has_basic_password = (cursor.getInt(7) == 1);
			info.certificate = cursor.getString(8);
		}
		cursor.close();

		return info;
	}

	void removeServerInfo(long id) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting an id that does not exist removes nothing and raises no error.
		db.delete("servers", "id=?", new String[] { "" + id });
	}
}
