/*
 * Defines the schema for one SQLite table of device records, each holding a network name, a
 * password, an integer auth type and three spare text columns, keyed by an integer primary key.
 * Android's open-helper calls onCreate when the database file is first made, and onUpgrade when
 * the stored version is lower than the one passed in, which rebuilds the table and discards all
 * rows.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class SQLite extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "Device.db";
	/**
	 * Raising this makes the helper run onUpgrade on existing databases, so every saved device is
	 * lost.
	 */
	private final static int DATABASE_VERSION = 1;
	
	public final static String DATABASE_TABLE_NAME = "device";
	public final static String DATABASE_PRIMARY_KEY = "_ID";
	
	public final static String DATABASE_DEVICE_SSID = "DeviceSSID";
	public final static String DATABASE_DEVICE_PWD = "DevicePwd";
	public final static String DATABASE_DEVICE_AUTHTYPE = "DeviceAuthType";
			
	/**
	 * These spare columns are created but never written by SQLiteCMD, whose savaDevice fills only
	 * SSID, password and auth type.
	 */
	public final static String DATABASE_DEVICE_BACK1 = "DeviceBACK1";
	public final static String DATABASE_DEVICE_BACK2 = "DeviceBACK2";
	public final static String DATABASE_DEVICE_BACK3 = "DeviceBACK3";
	
	
	

	public SQLite(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	

	@Override
	public void onCreate(SQLiteDatabase db) {
		new Date().getTime();
		
		String createTableSql = "CREATE TABLE if not exists ";
		// An INTEGER PRIMARY KEY column aliases SQLite's rowid, so inserts that omit it get a
		// fresh id. The column order here fixes the positions that SQLiteCMD reads by index: 0 id,
		// 1 SSID, 2 password, 3 auth type.
		db.execSQL(createTableSql+DATABASE_TABLE_NAME+"("+DATABASE_PRIMARY_KEY+" INTEGER PRIMARY KEY,"+
				DATABASE_DEVICE_SSID+" TEXT , "+
				DATABASE_DEVICE_PWD+" TEXT ,"+
				DATABASE_DEVICE_AUTHTYPE+" INTEGER ,"+
				DATABASE_DEVICE_BACK1+" TEXT ,"+
				DATABASE_DEVICE_BACK2+" TEXT ,"+
				DATABASE_DEVICE_BACK3+" TEXT "+
				
				");");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the device table too, so onCreate creates it anew.
		db.execSQL("DROP TABLE IF EXISTS client");
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Used by SQLiteCMD; it fixes the file name and version so callers pass only a context.
	 */
	public SQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

}
