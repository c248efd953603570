/*
 * Serves as the base for DAOs. The constructor takes the shared helper from the ad data manager
 * and opens a writable database, so that manager must be set up before any subclass is built. The
 * column helpers read one value by name from the cursor's current row. doWork and doQueryWork wrap
 * a callback in a transaction, print and swallow any exception, and commit only if the callback
 * returned normally.
 */
package com.lanveria.boyaaad.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanveria.boyaaad.admanager.AdDataManagement;

/**
 * 所有Dao的父类
 * 主要负责Dao对象的初始化，异常捕捉，托管Cursor，以及提供一些常用的在和Cursor交互中
 * 使用到的方法。子类通过实现抽象方法完成entity与数据库之间的转换，
 * 通过doWork和doQueryWork对IDoWork对象和IDoQueryWork对象的回调来完成数据库操作。
 */
public abstract class Dao {
	
	
	
	protected DBHelper dbHelper = null;
	protected SQLiteDatabase db = null;
	
	public Dao(){
		dbHelper = AdDataManagement.getInstance().getDBHelper();	
		db = dbHelper.getWritableDatabase();
	}

	
	
	/**
	 * 实现此方法将通常的在dao内的cursor解析成对应的entity
	 * @param cursor
	 * @return
	 */
	abstract public EntityModel parseEntity(Cursor cursor);
	
	/**
	 * 实现此方法将自己的entity封装成ContentValues,以便在插入的时候调用
	 * @param entity
	 */
	abstract public ContentValues parseValues(EntityModel entity);
	

	/**
	 * getColumnIndex gives -1 for a name the query did not select, so callers must pass a selected
	 * column.
	 */
	protected Long getLong(Cursor cursor,String colimns){
		return cursor.getLong(cursor.getColumnIndex(colimns));
	}
	
	protected Integer getInt(Cursor cursor,String colimns){
		return cursor.getInt(cursor.getColumnIndex(colimns));
	}
	
	protected String getString(Cursor cursor,String colimns){
		return cursor.getString(cursor.getColumnIndex(colimns));
	}
	
	/**
	 * 对于无返回值的数据库操作的封装,内部完成异常处理和事物的提交,
	 * 将具体操作写入work对象中的dowork方法即可
	 * @param work
	 */
	protected void doWork(IDoWork work){
		try{
			db.beginTransaction();
			work.dowork();
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * 对于数据库查询操作的封装，query查询操作后，对于返回cursor处理逻辑不相同，需要重写
	 * @param queryWork
	 * @param sql
	 * @param args
	 */
	protected void doQueryWork(IDoQueryWork queryWork,String sql,String[] args){
		Cursor cursor = null;
		try{
			
			db.beginTransaction();
			cursor = db.rawQuery(sql, args);
			queryWork.doquerywork(cursor);
			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The cursor is closed before the transaction ends, even when the callback threw, so
			// the callback must not keep it.
			if(cursor!=null){
				cursor.close();
				cursor = null;
			}
			db.endTransaction();
		}
	}
	
	
	
	
	protected interface IDoQueryWork{
		public void doquerywork(Cursor cursor);
	}
	
	protected interface IDoWork{
		public void dowork();
	}
}
