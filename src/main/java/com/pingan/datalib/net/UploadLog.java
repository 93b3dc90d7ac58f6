/*
 * Posts every stored log row to a collection server and moves records cached in shared preferences
 * into the database around each request. Both response callbacks call copyLogToDB, which is the
 * only place isUploading returns to false. Retry state is kept in the shared Constant fields
 * REQUEST_RETRY_TIMES and FIRST_REQUEST_FAILED.
 */
package com.pingan.datalib.net;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.pingan.datalib.EntityJsonConverter;
import com.google.gson.JsonArray;
import com.pingan.datalib.R;
import com.pingan.datalib.cominfo.CommonBean;
import com.pingan.datalib.cominfo.CommonInfoUtil;
import com.pingan.datalib.customlog.TraceLog;
import com.pingan.datalib.database.DBHandler;
import com.pingan.datalib.database.entity.LogEntity;
import com.pingan.datalib.sphandler.FastSharedPreferences;
import com.pingan.datalib.util.AppUtil;
import com.pingan.datalib.util.Constant;
import com.pingan.datalib.util.GsonUtil;
import com.pingan.datalib.util.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;

public class UploadLog {


    /**
     * 上传处理
     *
     */
    public static void uploadLogHandler() {
        // The guards run in order and each one returns early: an upload already in flight,
        // collection switched off in Constant.propertyBean, too many failures, then an empty
        // database.
        if (Constant.isUploading) {
            LogUtil.i("正在上传中, 取消该次上传");
            return;
        } else if (!AppUtil.parstBool(Constant.propertyBean.getData().getIsCollect())) {
            LogUtil.i("配置要求不采集，未进行上传");
            return;
        } else if (Constant.REQUEST_RETRY_TIMES > 6 &&
                AppUtil.isTimeInterval(Constant.FIRST_REQUEST_FAILED, 600000L)) {
            // This branch is reached once more than 6 failures are counted and isTimeInterval
            // holds for a 600000 ms window from FIRST_REQUEST_FAILED, which means from the seventh
            // failed request on.
            LogUtil.i("请求失败超过三次，并且还没有超过十分钟，未进行上传");
            return;
        } else if (DBHandler.getCount() == 0) {
            LogUtil.i("数据库中无内容，未进行上传");
            return;
        }

        // The flag is set before the request is built, so a second call in the meantime stops at
        // the first guard.
        Constant.isUploading = true;
        // One timestamp feeds both the sign and the time field, so the two agree.
        long time = System.currentTimeMillis();

        JsonObject paramMap = new JsonObject();
        paramMap.addProperty("appId", CommonBean.appid);
        JsonArray hardwareInfo = new JsonArray();
        List<LogEntity> logEntityList = DBHandler.queryDB();
        for (int i = 0; i < logEntityList.size(); i++) {
            LogEntity logEntity = logEntityList.get(i);
            String logEntityJson = new EntityJsonConverter().convert(logEntity);
            hardwareInfo.add(GsonUtil.parseJson(logEntityJson));
            LogUtil.i("上传内容" + i + ":" + logEntityJson);
        }
        // data holds the array serialized as a string, not as a nested JSON array.
        paramMap.addProperty("data", hardwareInfo.toString());

        paramMap.addProperty("remoteIp", "");
        paramMap.addProperty("comment", CommonInfoUtil.getCommentParam());
        paramMap.addProperty("sign", AppUtil.getSignValue(String.valueOf(time)));
        paramMap.addProperty("time", Long.valueOf(time));

        String str = paramMap.toString();
        OkHttpUtils
                .postString()
                .url(getUrlFromConfig())
                .content(str)
                .mediaType(MediaType.get("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The rows are not cleared here, so they are sent again on the next
                        // upload.
                        copyLogToDB();
                        // The first failure stamps the time and the count becomes 1. After the
                        // seventh failure the count is 7 and the guard blocks uploads. From the
                        // eighth failure on, each one re-stamps the time, so the wait restarts
                        // from the latest failure.
                        if (Constant.REQUEST_RETRY_TIMES == 0) {
                            Constant.FIRST_REQUEST_FAILED = System.currentTimeMillis();
                        }

                        Constant.REQUEST_RETRY_TIMES = Constant.REQUEST_RETRY_TIMES + 1;
                        if (Constant.REQUEST_RETRY_TIMES >= 8) {
                            Constant.FIRST_REQUEST_FAILED = System.currentTimeMillis();
                        }
                        LogUtil.i("上传失败，原因：" + e.getMessage());
                    }

                    @Override
                    public void onResponse(String msg, int id) {
                        // The database is cleared before copyLogToDB, so the cache entries moved
                        // in now survive for the next upload.
                        DBHandler.clearDB();
                        copyLogToDB();
                        Constant.FIRST_REQUEST_FAILED = 0L;
                        Constant.REQUEST_RETRY_TIMES = 0;
                        LogUtil.i("上传成功msg:" + msg);
                    }
                });
    }

    /**
     * 按环境类型选择上传地址
     */
    private static String getUrlFromConfig() {
        boolean isDev = TraceLog.ENV_TYPE_DEV.equals(TraceLog.ENV_TYPE);
        String url = "https://data-collect.example/ddpDataCollectController/dataCollect";
        if (isDev) {
            url = "http://203.0.113.18:8101/ddpDataCollectController/dataCollect";
        } else if (TraceLog.ENV_TYPE_TEST.equals(TraceLog.ENV_TYPE)) {
            url = "https://data-collect-test.example/ddpDataCollectController/dataCollect";
        } else {
            TraceLog.ENV_TYPE_PRO.equals(TraceLog.ENV_TYPE);
        }
        // The scheme, host and port are replaced by the datalib_server resource, keeping only the
        // chosen path. Because it is a regex replacement, a $ or backslash in the resource is
        // treated specially.
        url = url.replaceFirst("^\\w+://[^/]+", Constant.context.getString(R.string.datalib_server));
        LogUtil.i("上传地址：" + url);
        return url;
    }

    /**
     * 复制
     */
    public static void copyLogToDB() {
        FastSharedPreferences sharedPreferences = FastSharedPreferences.get("log_content_basic");

        Map<String, ?> map = sharedPreferences.getAll();
        Set<String> keySet = map.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                JsonObject eventParams = GsonUtil.parseJson(value);
                LogUtil.i("SP缓存数据插入数据库：" + eventParams.toString());
                DBHandler.insertDB(eventParams);
            }
        }

        // The cache is cleared only after every entry has been inserted, and log_count is reset to
        // 0.
        sharedPreferences.edit().clear().apply();
        FastSharedPreferences.get("log_count").edit().putInt("log_count_key", 0).apply();
        Constant.isUploading = false;
    }
}
