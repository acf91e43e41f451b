/*
 * Stores, updates, deletes, counts and reads device rows in the table defined by SQLite, through
 * one helper held in static fields. Each constructor call replaces that shared helper, so all
 * instances use whichever was made last. Most methods open the database, run one statement or
 * query, then close the helper; the two update methods leave it open.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SQLiteCMD {
	
	private static final String TAG = "SQLite CMD";
	
	/**
	 * Must be set by constructing an instance first; otherwise the methods throw, except the
	 * updates, which catch the error and return false.
	 */
	private static SQLite sqlHelper;
	private static SQLiteDatabase db;
	
	public SQLiteCMD(Context context){
		
		sqlHelper = new SQLite(context);
		
	}
	
	/**
	 * Sets the SSID on every row whose password equals pwd. The affected-row count is ignored, so
	 * true comes back even when no row matched; false means an exception was caught.
	 */
	public boolean updateSsid(String pwd,String ssid){
		try{
			ContentValues values = new ContentValues();
			values.put(sqlHelper.DATABASE_DEVICE_SSID, ssid);
			String where = sqlHelper.DATABASE_DEVICE_PWD +"=?";
			sqlHelper.getWritableDatabase().update(sqlHelper.DATABASE_TABLE_NAME,values, where, new String[]{String.valueOf(pwd)});
			return true;
		}catch(Exception ex){
			Log.d("SQLite CMD","Updata Exception ="+ex.toString());
			return false;
		}
	}
	/**
	 * Mirror of updateSsid: rewrites the password of every row with the given SSID.
	 */
	public boolean updatePwd(String ssid,String pwd){
		try{
			ContentValues values = new ContentValues();
			values.put(sqlHelper.DATABASE_DEVICE_PWD, pwd);
			String where = sqlHelper.DATABASE_DEVICE_SSID +"=?";
			sqlHelper.getWritableDatabase().update(sqlHelper.DATABASE_TABLE_NAME,values, where, new String[]{String.valueOf(ssid)});
			return true;
		}catch(Exception ex){
			Log.d("SQLite CMD","Updata Exception ="+ex.toString());
			return false;
		}
	}
	
	public String[] getColumnName(){
		db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + sqlHelper.DATABASE_TABLE_NAME,null);
		String[] Temp = cursor.getColumnNames();
		cursor.close();
		sqlHelper.close();
		return Temp;
	}
	
	public boolean deleteRowInDeviceName(String ssid)
	{
		boolean flag = false;
		db = sqlHelper.getWritableDatabase();
		// True only if at least one row with that SSID was removed.
		flag = db.delete(sqlHelper.DATABASE_TABLE_NAME, sqlHelper.DATABASE_DEVICE_SSID+"=?", new String[]{String.valueOf(ssid)})>0;
		sqlHelper.close();
		return flag;
	}
	public void clearAllTable(){
		db = sqlHelper.getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(sqlHelper.DATABASE_TABLE_NAME, null, null);
		sqlHelper.close();
	}
	
	public void savaDevice(String ssid,String pwd,int authlevel)
	{
		db = sqlHelper.getWritableDatabase();	
		ContentValues  Temp = new ContentValues();
		Temp.put(sqlHelper.DATABASE_DEVICE_SSID, ssid);
		Temp.put(sqlHelper.DATABASE_DEVICE_PWD, pwd);
		Temp.put(sqlHelper.DATABASE_DEVICE_AUTHTYPE, authlevel);
		// Nothing makes SSID unique, so saving the same network twice adds a second row.
		db.insert(sqlHelper.DATABASE_TABLE_NAME,null, Temp);
		sqlHelper.close();
	}
	
	public int  getCount(){
		
		db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + sqlHelper.DATABASE_TABLE_NAME,null);
		int num =cursor.getCount();
		cursor.close();
		sqlHelper.close();
		return num;
	}
	
	/**
	 * Returns column Index from each row in query order; for example, Index 1 with three saved
	 * devices yields their three SSIDs.
	 */
	public String[] getAllColumnInIndex(int Index){
		db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + sqlHelper.DATABASE_TABLE_NAME,null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		String[] string = new String[count];
		for(int i=0;i<count;i++){
			string[i] =  cursor.getString(Index);
			cursor.moveToNext();
		}
		cursor.close();
		sqlHelper.close();
		return string;
	}
	
	public String[] getAllRowsInIndex(int Index)
	{
		String[] Temp = new String[2];
		db = sqlHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + sqlHelper.DATABASE_TABLE_NAME,null);
		// move counts from before the first row, so Index 0 lands on the first row; that row's
		// SSID and password are returned.
		cursor.move(Index+1);
		Temp[0] =cursor.getString(1);
		Temp[1] = cursor.getString(2);
		cursor.close();
		sqlHelper.close();
		return Temp;
	}
	
	
	/**
	 * Returns ReturnColumn from the first row whose TargetColumn equals SearchStr, or an empty
	 * string when nothing matches. ReturnColumn must be one of the four projected columns, and
	 * TargetColumn is joined straight into the where clause.
	 */
	public String mSearch(String TargetColumn,String SearchStr,String ReturnColumn){
		db = sqlHelper.getReadableDatabase();
		String[] USER_SORT = new String[]{
				sqlHelper.DATABASE_PRIMARY_KEY,
				sqlHelper.DATABASE_DEVICE_SSID,
				sqlHelper.DATABASE_DEVICE_PWD,
				sqlHelper.DATABASE_DEVICE_AUTHTYPE,
			};
			
		Cursor cursor = db.query(sqlHelper.DATABASE_TABLE_NAME, USER_SORT,
				TargetColumn+"=?",new String[]{String.valueOf(SearchStr)}, null,
				null, null, null);
		String temp = "";
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			temp = cursor.getString(cursor.getColumnIndex(ReturnColumn)).toString();
		}
		cursor.close();
		sqlHelper.close();
		return temp;
	}


}
