/*
 * Filters each tracked event and then stores it either in a database or in a key-value store. It
 * checks a collect switch and maps of excluded page and event IDs. While an upload is in progress,
 * events go to the key-value store, capped at 200 entries. Otherwise they go to the database, held
 * near 200 rows, and an upload starts once at least 10 rows exist.
 */
package com.pingan.datalib.util;

import com.pingan.datalib.database.DBHandler;
import com.pingan.datalib.database.entity.LogEntity;
import com.pingan.datalib.net.UploadLog;
import com.google.gson.JsonObject;
import com.pingan.datalib.sphandler.FastSharedPreferences;

import java.util.List;
import java.util.Random;

public class SharepreferencedUtil {
	/**
	 * sp_content holds event JSON strings, while sp_count only keeps their running total under
	 * "log_count_key".
	 */
	public static FastSharedPreferences sp_content = FastSharedPreferences.get("log_content_basic");
	public static FastSharedPreferences sp_count = FastSharedPreferences.get("log_count");

	/**
	 * 写入SP缓存
	 * 
	 * @param spNo
	 *            缓存键前缀
	 *            
	 */
	public static void writeSP_String(String spNo, JsonObject eventParams) {

		// 收集开关关闭时不采集
		if (!AppUtil.parstBool(Constant.propertyBean.getData().getIsCollect())) {
			LogUtil.i("收集开关关闭，未插入数据库");
			return;
		}

		// 该页面不采集
		if (Constant.mapPageId.containsKey(eventParams.get("pageID"))) {
			LogUtil.i("采集页面命中配置的不采集PageId, 未插入数据库");
			return;
		}

		// 该事件不采集
		if (Constant.mapEventId.containsKey(eventParams.get("eventID"))) {
			LogUtil.i("采集事件ID命中配置的不采集EventId, 未插入数据库");
			return;
		}

		// Events arriving during an upload bypass the database, so they are kept apart from the
		// rows being sent.
		if (Constant.isUploading) {
			// 如果数据已经开始执行上传动作
			write_sp_local(spNo, eventParams);
			return;
		}

		// 查询数据库条数
		if (DBHandler.getCount() >= 200) {
			LogUtil.i("数据库达到最大缓存，200条，数据插入数据库，但删除一条旧数据...");
			// 插入一条日志内容到数据库
			DBHandler.insertDB(eventParams);
			//////////// 删除一条日志
			List<LogEntity> listLog = DBHandler.queryDB();
			// Right after the insert the count is at least 201, so dropping the first queried row
			// keeps the table near 200.
			DBHandler.clearDB(listLog.get(0));
		} else {
			LogUtil.i("数据插入数据库...");
			// 插入一条日志内容到数据库
			DBHandler.insertDB(eventParams);
		}

		// 检查log累计条数
		if (DBHandler.getCount() >= 10) {
			LogUtil.i("数据库log条数达到10条，触发上传");
			// log累计数据大于等于10条,就执行上传
			UploadLog.uploadLogHandler();
		}

	}

	/**
	 * 写入sp缓存
	 */
	public static void write_sp_local(String spNo, JsonObject eventParams) {

		// 该页面不采集
		if (Constant.mapPageId.containsKey(eventParams.get("pageID"))) {
			return;
		}

		// 该事件不采集
		if (Constant.mapEventId.containsKey(eventParams.get("eventID"))) {
			return;
		}

		// 如果缓存的日志条数大于等于200条,直接返回
		if (sp_count.getInt("log_count_key", 0) >= 200) {
			return;
		}
		// The key is spNo followed by a random int's text, for example prefix "a" and 42 give
		// "a42".
		String keyNo = randomString();
		LogUtil.i("数据插入SP缓存");
		sp_content.edit().putString(spNo + keyNo, eventParams.toString()).apply();
		// The count is read and incremented in separate calls, separate from the content write.
		sp_count.edit().putInt("log_count_key", sp_count.getInt("log_count_key", 0) + 1).apply();

	}

	private static String randomString() {
		return String.valueOf((new Random()).nextInt());
	}

}
