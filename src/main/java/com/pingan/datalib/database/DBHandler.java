/*
 * Static helpers for the log table: each call gets a new log-entity DAO from the shared factory
 * and runs one operation on it. When the factory returns null, no write is done and the query
 * methods return null or 0. Inserts turn the JSON into a LogEntity through Gson before storing it.
 */
package com.pingan.datalib.database;

import com.google.gson.JsonObject;
import com.pingan.datalib.database.db.BaseDao;
import com.pingan.datalib.database.db.BaseDaoFactory;
import com.pingan.datalib.database.entity.LogEntity;
import com.pingan.datalib.util.GsonUtil;

import java.util.List;

/**
 * 入库出库操作
 */
public class DBHandler {


	/** 日志入库 */
	public static void insertDB(JsonObject params) {
		BaseDao<LogEntity> baseDao = BaseDaoFactory.getInstance()
				.getBaseDao(BaseDao.class, LogEntity.class);
		if(baseDao != null) {
			baseDao.insert((LogEntity)GsonUtil.jsonToBean(params.toString(),LogEntity.class));
		}
	}

	/** 出日志库 */
	public static List<LogEntity> queryDB() {
		BaseDao<LogEntity> baseDao = BaseDaoFactory.getInstance()
				.getBaseDao(BaseDao.class, LogEntity.class);
		if(baseDao != null) {
			// Reads up to 500 rows from offset 0, ordered by the "ts" column.
			return  baseDao.query(new LogEntity(),"ts",0,500);
		}
		// Returns null, not an empty list, when no DAO could be created, so callers must check for
		// null.
		return null;
	}

	/**
	 * 删除所有数据
	 */
	public static void clearDB() {
		BaseDao<LogEntity> baseDao = BaseDaoFactory.getInstance().getBaseDao(BaseDao.class, LogEntity.class);
		if(baseDao!=null){
			baseDao.delete(new LogEntity());
		}
	}

	/**
	 * 删除数据库数据
	 */
	public static void clearDB(LogEntity where){
		BaseDao<LogEntity> baseDao = BaseDaoFactory.getInstance().getBaseDao(BaseDao.class, LogEntity.class);
		if(baseDao!=null){
			baseDao.delete(where);
		}
	}

	/** 查当前表中总数据量 */
	public static int getCount() {
		BaseDao<LogEntity> baseDao = BaseDaoFactory.getInstance()
				.getBaseDao(BaseDao.class, LogEntity.class);
		if (baseDao != null) {
			// The count comes from loading every row and taking the list size; a null list counts
			// as 0.
			List<LogEntity> list = baseDao.query(new LogEntity());
			if (list != null) {
				return list.size();
			}
		}

		return 0;
	}

}
