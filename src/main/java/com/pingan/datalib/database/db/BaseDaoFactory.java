/*
 * Eagerly created singleton that opens or creates palog.db once and passes that single connection
 * to every DAO it builds. Constant.context must be set before this class loads.
 */
package com.pingan.datalib.database.db;

import android.database.sqlite.SQLiteDatabase;

import com.pingan.datalib.util.Constant;

import java.io.File;

public class BaseDaoFactory {
	private static final BaseDaoFactory instance = new BaseDaoFactory();

	public static BaseDaoFactory getInstance() {
		return instance;
	}

	private SQLiteDatabase mSQLiteDatabase;

	private BaseDaoFactory() {

		try {
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(Constant.context.getDatabasePath("palog.db"), null);
		} catch (Exception e) {
			// If the first open fails, the parent directory is created and the open is tried again
			// by path; a second failure is thrown out of the constructor.
			File dbFile=Constant.context.getDatabasePath("palog.db").getParentFile();

			if(!dbFile.exists()){
				dbFile.mkdirs();
			}
			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath() + "/palog.db", null);

		}

	}

	public <T extends BaseDao<M>, M> T getBaseDao(Class<T> clazz, Class<M> baseClazz) {
		T baseDao = null;
		try {
			// clazz only fixes the return type; a plain BaseDao is always built, and any failure
			// returns null.
			baseDao = (T) BaseDao.class.newInstance();
			 baseDao.init(mSQLiteDatabase, baseClazz);
		} catch (Exception e) {
			e.printStackTrace();
			baseDao = null;
		}
		return baseDao;
	}
}
