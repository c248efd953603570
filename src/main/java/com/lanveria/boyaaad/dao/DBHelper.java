/*
 * Opens the local SQLite file and defines its only table, which caches ad report events. On first
 * creation the table is built inside a transaction. On any version change the table is dropped and
 * rebuilt, so cached rows are lost on upgrade. The nested class holds the table and column names
 * that the DAOs use to read and write rows, plus the SQL that creates them.
 */
package com.lanveria.boyaaad.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "boyaaad.db";
	/**
	 * Raising this number makes the platform call onUpgrade for existing installs, which drops and
	 * recreates the table.
	 */
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(TB_AD_REPORET.getCreateTableSQL());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			// 删除旧表
			db.execSQL("DROP TABLE IF EXISTS " + TB_AD_REPORET.TABLE_LANVERIA_AD_NAME);
			// 新建表
			db.execSQL(TB_AD_REPORET.getCreateTableSQL());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}


	
	public static class TB_AD_REPORET{
		public static final String TABLE_LANVERIA_AD_NAME = "tb_lanveria_adreport";
		public static final String ID = "id";
		public static final String ADCAMPAIGN_ID = "adcampaign_id";
		public static final String ADSET_ID = "adset_id";
		public static final String ADGROUP_ID = "adgroup_id";
		public static final String EVENT_TYPE = "event_type";
		public static final String EVENT_TIME = "event_time";
		/**
		 * 创建广告上报事件表
		 */
		public static String getCreateTableSQL() {
			// The id column autoincrements, so inserts leave it out; SQLite gives char columns
			// text affinity and the long column numeric affinity.
			return " CREATE TABLE " + TABLE_LANVERIA_AD_NAME + "(" +
					ID + " integer PRIMARY KEY AUTOINCREMENT," +
					ADCAMPAIGN_ID + " char," +
					ADSET_ID + " char," +
					ADGROUP_ID + " char," +
					EVENT_TYPE + " char," +
					EVENT_TIME + " long" +")";
		}
	}
}
