/*
 * Stores and reads cached ad report events in the single local table, converting between
 * LocalReportEntity and rows through the two parse methods. Each write opens its own transaction
 * on the writable database inherited from Dao and ends it in a finally block. A failure is printed
 * rather than rethrown, and the transaction then rolls back, so callers see errors only through
 * return values. The reads return a new list that may be empty but is never null. Deletes can
 * clear the whole table or only one event type.
 */
package com.lanveria.boyaaad.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanveria.boyaaad.dao.DBHelper.TB_AD_REPORET;
import com.lanveria.boyaaad.dao.Dao;
import com.lanveria.boyaaad.dao.EntityModel;
import com.lanveria.boyaaad.dao.LocalReportEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现上报信息类本地缓存数据查询
 */
public class LocalEventDao extends Dao{
	@Override
	public EntityModel parseEntity(Cursor cursor) {
		LocalReportEntity entity = new LocalReportEntity();
		entity.setEvent_type(getString(cursor, TB_AD_REPORET.EVENT_TYPE));
		entity.setEvent_time(getLong(cursor,TB_AD_REPORET.EVENT_TIME ));
		entity.setAdset_id(getString(cursor,TB_AD_REPORET.ADSET_ID));
		entity.setAdgroup_id(getString(cursor, TB_AD_REPORET.ADGROUP_ID));
		entity.setAdcampaign_id(getString(cursor, TB_AD_REPORET.ADCAMPAIGN_ID));
		return entity;
	}

	@Override
	public ContentValues parseValues(EntityModel en) {
		LocalReportEntity entity = (LocalReportEntity) en;
		ContentValues value = new ContentValues();
		value.put(TB_AD_REPORET.EVENT_TYPE, entity.getEvent_type());
		value.put(TB_AD_REPORET.EVENT_TIME, entity.getEvent_time());
		value.put(TB_AD_REPORET.ADSET_ID, entity.getAdset_id());
		value.put(TB_AD_REPORET.ADGROUP_ID, entity.getAdgroup_id());
		value.put(TB_AD_REPORET.ADCAMPAIGN_ID, entity.getAdcampaign_id());
		return value;
	}
	
	/**
	 * Returns the new row id. The result is -1 when insert reports an error, which it does by
	 * return value rather than by throwing, or when an exception is caught.
	 */
	public long saveLocalReportEntity(LocalReportEntity entity) {
		long ret = -1;
		try {
			db.beginTransaction();
			try {
				ret = db.insert(TB_AD_REPORET.TABLE_LANVERIA_AD_NAME, null,
						parseValues(entity));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    /**
     * 获取本地缓存的全部上报数据
     * @return
     */
    public ArrayList<LocalReportEntity> getAllLocalReportEntityList(){
        ArrayList<LocalReportEntity> entityList = new ArrayList<LocalReportEntity>();
        LocalReportEntity entity = null;
        Cursor myCursor = null;
        try {
            String sql = "select * from "
                    + TB_AD_REPORET.TABLE_LANVERIA_AD_NAME;
            // No ORDER BY is used, so row order is not fixed. On an exception the rows gathered so
            // far are returned. An empty table gives an empty list, never null. The cursor is
            // closed either way.
            myCursor = db.rawQuery(sql, null);
            if (myCursor != null) {
                while (myCursor.moveToNext()) {
                    entity = (LocalReportEntity) parseEntity(myCursor);
                    entityList.add(entity);
                }
            }
            return entityList;
        } catch (Exception e) {
            return entityList;
        } finally {
            if (myCursor != null) {
                myCursor.close();
            }
        }

    }
    /**
     * Works like the method above but keeps only rows whose event_type equals type, which is bound
     * as a query argument. A null type yields an empty list.
     */
    public ArrayList<LocalReportEntity> getAllLocalReportEntityList(String type){
        ArrayList<LocalReportEntity> entityList = new ArrayList<LocalReportEntity>();
        LocalReportEntity entity = null;
        Cursor myCursor = null;
        try {
            String[] selectionArgs = { type };
            myCursor = db.query(TB_AD_REPORET.TABLE_LANVERIA_AD_NAME, null,
                    "event_type=?", selectionArgs, null, null, null);
                
            if (myCursor != null) {
                while (myCursor.moveToNext()) {
                    entity = (LocalReportEntity) parseEntity(myCursor);
                    entityList.add(entity);
                }
            }
            return entityList;
        } catch (Exception e) {
            return entityList;
        } finally {
            if (myCursor != null) {
                myCursor.close();
            }
        }

    }
	/**
	 * All inserts share one transaction. The result is the row id of the last insert, so an empty
	 * list returns -1, and a null list is caught and also returns -1. The transaction ends in
	 * every case, committed only when all inserts ran.
	 */
	public long saveLocalReportEntityList(List<LocalReportEntity> entityList) {
		long ret = -1;
		try {
			db.beginTransaction();
			try {
				// ret is overwritten on each pass, so only the last insert's id, or -1, is
				// returned.
				for(int i=0;i<entityList.size();i++){
				   ret = db.insert(TB_AD_REPORET.TABLE_LANVERIA_AD_NAME, null,
						parseValues(entityList.get(i)));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Deletes every row in one transaction. If the delete fails, the error is printed and the
	 * rollback leaves the table as it was.
	 */
	public void clearAllData() {
		try {
			db.beginTransaction();
			try {
				db.delete(TB_AD_REPORET.TABLE_LANVERIA_AD_NAME, null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Removes only the rows whose event_type equals type. The return is always 0, whatever was
     * removed and whether or not the delete failed.
     */
    public long deleteDataByType(String type) {
        try {
            String[] selectionArgs = { type };
            db.beginTransaction();
            try {
                db.delete(TB_AD_REPORET.TABLE_LANVERIA_AD_NAME, "event_type=?", selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
	
}
