/*
 * Builds and posts the push SDK's HTTP reports and settings calls. Each call is a list of
 * NameValuePair parameters sent through HttpRequest to PushUtil.getBaseUrl plus a device- or
 * app-specific path. Most public methods hand their work to TaskRunner and report the outcome to
 * an optional CustomerPushSetCallback. Local state in AppInfoUtil and PrefUtils records what was
 * sent, so repeated calls can be skipped and failed items retried. Tags and no-push styles are
 * first stored with an error marker, then collected and posted, and are switched to a success
 * marker or removed after the response. reportStatistics chains the periodic uploads under an
 * in-memory half-hour timer, and the static activeType goes out with every request built here.
 */
package com.pingan.papush.push.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pingan.papush.base.EmptyChecker;
import com.pingan.papush.base.PushLog;
import com.pingan.papush.gtpull.GTPull;
import com.pingan.papush.push.app.PushAppHelper;
import com.pingan.papush.push.net.CustomerPushSetCallback;
import com.pingan.papush.push.net.HttpCallback;
import com.pingan.papush.push.net.HttpRequest;
import com.pingan.papush.push.net.NameValuePair;
import com.pingan.papush.push.util.AppInfoUtil;
import com.pingan.papush.push.util.ClassUtil;
import com.pingan.papush.push.util.DeviceIdUtils;
import com.pingan.papush.push.util.DeviceInfoUtils;
import com.pingan.papush.push.util.NetworkUtil;
import com.pingan.papush.push.util.PrefUtils;
import com.pingan.papush.push.util.PushUtil;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * All members are static and hold process-wide state, so every caller in the process shares the
 * same throttle timer and activeType.
 */
public class HttpApi {

    private static final String TAG = "PAPush.HttpApi";

    /**
     * Millisecond time of the last true result from isUploadDue. It lives only in memory, so it
     * starts over in each process, and its start value of -1 makes the first check due.
     */
    private static long lastCheckTime = -1;
    /**
     * Joined tag string from the latest add within the hour in updateTags, compared with
     * mpush_shared_tags.
     */
    private static String joinedTags = "";
    private static String cachedKey = "";
    /**
     * Read each time a request's parameters are built, so a change through setActiveType affects
     * only requests built afterwards; it starts as "0".
     */
    private static String activeType = "0";

    /**
     * Base and path are joined with no separator, which is why every path passed here begins with
     * "/".
     */
    private static String buildUrl(Context context, String path) {
        String base = PushUtil.getBaseUrl(context);
        String url = base + path;
        return url;
    }

    /**
     * Posts app key, SDK version, activeType and app version to /api/q/a/<dvid> and returns a
     * SyncResult that only the success callback fills in. The result is returned right after
     * execute, so it holds values only if that callback has run by then; otherwise host stays null
     * and port 0, and isAvailable reports false.
     */
    public static SyncResult syncConnect(final Context cxt) {

        PushLog.info(TAG, "syncConnect begin ");
        final SyncResult result = new SyncResult();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("app", PushUtil.getAppKey(cxt)));
        params.add(new NameValuePair("version", "2.3.8"));
        params.add(new NameValuePair("activeType", activeType));
        params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));
        String path = String.format("/api/q/a/%s", PushUtil.getDvId(cxt));
        String url = buildUrl(cxt, path);
        HttpRequest request = new HttpRequest(url, new HttpCallback() {
            @Override
            public void requestSuccess(String data) {
                PushLog.info(TAG, "syncConnect == " + data);
                // The body is expected as host:port. For example, "abc:8000" splits into two
                // parts, giving host "abc" and port 8000. Any other count of parts, such as "abc"
                // or "a:b:c", leaves the result unfilled, and a non-numeric port makes
                // Integer.valueOf throw.
                final String[] ss = data.split(":");
                if (ss.length == 2) {
                    result.host = ss[0];
                    result.port = Integer.valueOf(ss[1]);
                }
            }

            @Override
            public void requestError(int errorCode, Exception e) {
            }
        });
        request.execute(params);

        PushLog.debug(TAG, result.toString());

        return result;
    }


    /**
     * 上报自定义页面
     *
     * @param context
     * @param customViews 页面名称与对应的 Activity 类
     */
    public static void uploadScreens(final Context context, final Map<String, Class> customViews) {
        // A null or empty map stops here, before any background task runs or any stored value
        // changes.
        if (EmptyChecker.isEmpty(customViews)) {
            PushLog.error(TAG, "custonViews is null");
            return;
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Each screen name maps to its class's full name. For example, "home" with
                // HomeActivity.class becomes "home" with "com.example.HomeActivity".
                Map map = new HashMap<String, String>();
                Set<String> keySet = customViews.keySet();

                for (String k : keySet) {
                    map.put(k, customViews.get(k).getName());
                }
                JSONObject json = new JSONObject(map);

                String mapStr;
                if (!(json instanceof JSONObject)) {
                    mapStr = json.toString();
                } else {
                    mapStr = JSONObjectInstrumentation.toString((JSONObject) json);
                }

                PushLog.debug(TAG, "mapStr: " + mapStr);

                // The name map is stored as JSON under mpush_act before the request is sent, so it
                // is kept whether or not the upload succeeds.
                AppInfoUtil.putString("mpush_act", mapStr);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                Set<String> keys = map.keySet();
                // One repeated screen parameter is sent per name. The keys come from a HashMap, so
                // their order in the request is not fixed.
                for (String screen : keys) {
                    params.add(new NameValuePair("screen", screen));
                }

                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/dv/%s/screen/%s", PushUtil.getDvId(context), PushUtil.getAppKey(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.debug(TAG, "response: " + data);
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                    }

                });
                request.execute(params);
            }
        });

    }

    /**
     * With customerHandle false, the basic-info upload goes ahead only when
     * PushUtil.isFlagSet("statis-set-lastTime") is true; every caller here passes false. When it
     * goes ahead, the upload runs on TaskRunner, while the OAID report and device id fetch below
     * run on the calling thread.
     */
    private static void setStatis(final Context context, boolean customerHandle) {
        if (customerHandle == false) {
            if (PushUtil.isFlagSet("statis-set-lastTime", context) == false) {
                return;
            }
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                uploadBasicInfo(context);
            }
        });

        PushLog.debug(TAG, "setStatis: enableLocation=" + PushUtil.isLocationEnabled());

        // These two calls run right after the task is queued, so they are not ordered after the
        // basic-info upload.
        PushAppHelper.reportOaid(context);
        PushAppHelper.fetchDeviceId(context);
    }

    /**
     * Posts operator, network type, rom, a3id, device id and the reconnect count to
     * /api/statis/<dvid>. It runs on the calling thread, and its only caller, setStatis, wraps it
     * in TaskRunner.
     */
    private static void uploadBasicInfo(final Context context) {
        PushLog.debug(TAG, String.format("try upload basic info"));
        String disableId = DeviceIdUtils.getDeviceId(context);
        String appver = PushUtil.getAppVersion(context);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("operator", NetworkUtil.getOperator(context)));
        params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
        params.add(new NameValuePair("appver", appver));
        params.add(new NameValuePair("sdkver", "2.3.8"));
        // reconnect carries the stored mpush_shared_line_error count, which defaults to 0. The
        // success callback resets it to 0, so each report sends the errors counted since the last
        // successful one.
        params.add(new NameValuePair("reconnect", "" + String.valueOf(PrefUtils.getPref("mpush_shared_line_error", Integer.valueOf(0)))));
        params.add(new NameValuePair("net", NetworkUtil.getNetworkType(context)));
        params.add(new NameValuePair("disable", disableId));
        params.add(new NameValuePair("rom", PushUtil.getRom(context)));
        params.add(new NameValuePair("a3id", PushUtil.getA3id(context)));
        params.add(new NameValuePair("activeType", activeType));

        // gtop is added only when the GTPull class can be found, so builds without it still send
        // the other fields. The value is 1 when pull options are on and 0 otherwise.
        if (ClassUtil.classExists("com.pingan.papush.gtpull.GTPull")) {
            boolean isPull = GTPull.getInstance().getPullOptions(context);
            PushLog.debug(TAG, "gtop is " + isPull);
            params.add(new NameValuePair("gtop", String.valueOf(isPull ? 1 : 0)));
        }

        String path = String.format("/api/statis/%s", PushUtil.getDvId(context));
        String url = buildUrl(context, path);
        HttpRequest request = new HttpRequest(url, new HttpCallback() {
            @Override
            public void requestSuccess(String data) {
                PushLog.debug(TAG, "upload basic info done: " + data);
                // The success time goes under statis-set-lastTime, the same key setStatis passes
                // to PushUtil.isFlagSet.
                PrefUtils.putPref("statis-set-lastTime", System.currentTimeMillis());
                PrefUtils.putPref("mpush_shared_line_error", 0);
            }

            @Override
            public void requestError(int errorCode, Exception e) {
                PushLog.debug(TAG, "upload basic info err: " + errorCode, e);
            }
        });
        request.execute(params);
    }

    /**
     * Sends every message id cached in mpush_open_id, which holds an "&"-joined list, to
     * /api/s/read/<dvid>. For example, "m1&m2" becomes two msgid parameters.
     */
    public static void uploadCachedMsgReads(final Context cxt) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                String openId = AppInfoUtil.getString("mpush_open_id");
                // An empty cache ends the task before any parameters are built.
                if (EmptyChecker.isEmpty(openId)) {
                    return;
                }
                // 解析成id
                final String[] ids = openId.split("&");

                PushLog.debug(TAG, "setOpenId dbMsgId = " + openId);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (String msgId : ids) {
                    params.add(new NameValuePair("msgid", msgId));
                }

                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("app", PushUtil.getAppKey(cxt)));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));
                String path = String.format("/api/s/read/%s", PushUtil.getDvId(cxt));
                String url = buildUrl(cxt, path);
                PushLog.error(TAG, "setOpenId=" + url);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.error(TAG, "setOpenId response = " + data.toString());
                        PrefUtils.putPref("statis-openId-lastTime", System.currentTimeMillis());
                        // The sent ids are removed from the cache only on success; after a
                        // failure they stay for the next due report.
                        removeCachedReadIds(ids);

                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Rewrites the mpush_open_id cache without the given ids and keeps the rest in their order.
     * For example, cache "a&b&c" with a and c sent leaves "b". If every cached id was sent, the
     * key is removed rather than stored as an empty string. Ids cached while the request was
     * running are kept, because only the sent ones are dropped.
     */
    private static void removeCachedReadIds(String... sentIds) {
        String cached = AppInfoUtil.getString("mpush_open_id");
        if (EmptyChecker.isEmpty(cached)) {
            return;
        }
        Set<String> sent = new HashSet<String>();
        for (String id : sentIds) {
            sent.add(id);
        }
        StringBuilder sb = new StringBuilder();
        for (String id : cached.split("&")) {
            if (!sent.contains(id)) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(id);
            }
        }
        if (sb.length() == 0) {
            AppInfoUtil.remove("mpush_open_id");
        } else {
            AppInfoUtil.putString("mpush_open_id", sb.toString());
        }
    }

    /**
     * Reports one read message id to the same endpoint as the batch upload, without reading the
     * cache first.
     */
    public static void uploadMsgRead(final Context cxt, final String msgId) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("msgid", msgId));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("app", PushUtil.getAppKey(cxt)));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));

                PushLog.debug(TAG, "setOpenId msgId = " + msgId);

                String path = String.format("/api/s/read/%s", PushUtil.getDvId(cxt));
                String url = buildUrl(cxt, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.error(TAG, "setOpenId response = " + data);
                        PrefUtils.putPref("statis-openId-lastTime", System.currentTimeMillis());
                        // Success removes only msgId from the mpush_open_id cache and stamps the
                        // same time pref as the batch upload.
                        removeCachedReadIds(msgId);

                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Sends the one-time device profile: OS version, maker, brand@model, screen, locale, zone and
     * package. It runs only while the mpush_statis_only flag is unset. The flag is set only on a
     * successful response, so a failed attempt is repeated on the next call.
     */
    public static void uploadStatis(final Context context, boolean customerHandle) {
        String value = AppInfoUtil.getString("mpush_statis_only");
        // Once the profile has been sent, a customerHandle call still triggers setStatis but skips
        // the default tag.
        if (!EmptyChecker.isEmpty(value)) {
            if (customerHandle) {
                setStatis(context, false);
            }
            return;
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The server address lookup comes first; when no host and port come back, the
                // profile is not sent and the customerHandle steps below are skipped too.
                final SyncResult result = syncConnect(context);
                if (result == null || result.isAvailable() == false) {
                    return;
                }

                final String appKey = PushUtil.getAppKey(context);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("app", appKey));
                params.add(new NameValuePair("os", "android"));
                params.add(new NameValuePair("ver", DeviceInfoUtils.getVersion()));
                params.add(new NameValuePair("made", DeviceInfoUtils.getMade()));
                // Brand and model are sent as one value joined by "@".
                params.add(new NameValuePair("brand", DeviceInfoUtils.getBrand() + "@" + DeviceInfoUtils.getModel()));
                params.add(new NameValuePair("screen", DeviceInfoUtils.getScreen(context)));
                params.add(new NameValuePair("lang", DeviceInfoUtils.getLang(context)));
                params.add(new NameValuePair("country", DeviceInfoUtils.getCountry(context)));
                params.add(new NameValuePair("zone", DeviceInfoUtils.getZone(context)));
                params.add(new NameValuePair("bundle", context.getPackageName()));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                // Unlike the basic-info path, this path carries the app key after the device id.
                String path = String.format("/api/statis/%s/%s", PushUtil.getDvId(context), appKey);
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {

                    @Override
                    public void requestSuccess(String data) {

                        AppInfoUtil.putString("mpush_statis_only", "true");
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                    }

                });
                request.execute(params);

                // For customerHandle calls, the default version tag and the basic-info upload are
                // queued after execute returns, whatever the profile request's outcome.
                if (customerHandle) {
                    //上报默认标签
                    setDefaultTag(context);
                    setStatis(context, false);
                }
            }
        });
    }


    /**
     * 设置默认标签
     */
    private static void setDefaultTag(Context context) {
        //上传默认标签 TAG
        String tagKey = AppInfoUtil.getString("mpush_tag_only");
        // mpush_tag_only holds the last app version whose default tag was queued; a matching
        // version ends the call with no request.
        String appVersion = PushUtil.getAppVersion(context);
        if (!EmptyChecker.isEmpty(tagKey) && (tagKey + "").equals(appVersion + "")) {
            //如果上报的版本一致，不需要上报
            return;
        }

        // The version is stored before the tag is sent, so a failed upload is not queued again
        // here. The tag instead keeps the error marker set by addTags and is resent by the tag
        // retry in reportStatistics.
        AppInfoUtil.putString("mpush_tag_only", appVersion + "");
        // The default tag is "pAV" plus the version, for example "pAV1.2.0" for version "1.2.0".
        addTags(context, new String[]{"pAV" + appVersion});
        PushLog.debug(TAG, "Default Tag is:pAV" + appVersion);
    }


    /**
     * 主动绑定别名
     *
     * @param context
     * @param alias
     */
    public static void setAlias(final Context context, final String alias) {
        // Same as the three-argument form with no callback, so the result is only logged.
        setAlias(context, alias, null);
    }


    /**
     * 主动绑定别名
     *
     * @param context
     * @param alias
     * @param callback
     */
    public static void setAlias(final Context context, final String alias, final CustomerPushSetCallback callback) {
        String alias2 = alias;
        if (EmptyChecker.isEmpty(alias2)) {
            PushLog.debug(TAG, "alias is null , please fix it !");
            // A null or empty alias is sent as "", which is also the default of the stored alias
            // compared below.
            alias2 = "";
        }
        // The call is skipped only when under an hour has passed since alias_lasttime and the
        // alias equals the last one the server confirmed. isIntervalElapsed runs first and
        // restamps the time when it returns true, so an unchanged alias is resent at most about
        // once an hour.
        if (!isIntervalElapsed("alias_lasttime") && alias2.equals(PrefUtils.getPref("mpush_shared_alias", ""))) {
            return;
        }
        final String aliasValue = alias2;

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("alias", aliasValue));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/dv/%s/alias/%s", PushUtil.getDvId(context), PushUtil.getAppKey(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.debug(TAG, "alias success");
                        // Only a confirmed alias is stored, so after a failure the same alias is
                        // not treated as already set.
                        PrefUtils.putPref("mpush_shared_alias", aliasValue);
                        if (callback != null) {
                            callback.customerPushSetSuccess("set alias response is:" + response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                        String error = e.getMessage();
                        if (callback != null) {
                            callback.customerPushSetError(errorCode, error);
                        }
                    }
                });
                request.execute(params);
            }
        });
    }


    /**
     * 重新上报未成功的标签
     *
     * @param context
     */
    private static void checkTagsNow(Context context) {
        // Retries queued tags with no callback, so failed tags keep their error markers for the
        // next retry.
        checkTags(context, null);
    }

    /**
     * Collects the tags still marked mpush_db_tag_error through AppInfoUtil.getList and resends
     * them as an add. When none are found it returns without a request, and a given callback gets
     * no call.
     */
    private static void checkTags(final Context context, final CustomerPushSetCallback callback) {

        PushLog.debug(TAG, "checkTag: checkTag");

        List<String> kvTags = AppInfoUtil.getList("mpush_db_tag_error");
        if (EmptyChecker.isEmpty(kvTags)) {
            PushLog.debug(TAG, "kvTags is " + kvTags);
            return;
        }
        String[] tags = new String[kvTags.size()];
        for (int i = 0; i < kvTags.size(); i++) {
            // Each entry is a stored key, and stripping the mpush_db_tag_ prefix gives the tag;
            // for example, "mpush_db_tag_vip" becomes "vip".
            tags[i] = kvTags.get(i).replace("mpush_db_tag_", "");
        }
        // 重新上报标签
        final String[] finalTags = tags;
        updateTags(context, true, callback, finalTags);
    }

    /**
     * 添加标签
     *
     * @param cxt  context
     * @param tags tag
     */
    public static void addTags(final Context cxt, final String... tags) {

        addTags(cxt, null, tags);
    }

    /**
     * 添加标签
     *
     * @param cxt      context
     * @param callback 回调
     * @param tags     tag
     */
    public static void addTags(final Context cxt, final CustomerPushSetCallback callback, final String... tags) {

        // A null or empty tag list throws on the caller's thread, before anything is queued.
        if (tags == null || tags.length == 0) {
            throw new RuntimeException("[mpush] tag is null");
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                for (String tag : tags) {
                    String key = "mpush_db_tag_" + tag;
                    String kvTag = AppInfoUtil.getString(key);
                    PushLog.debug(TAG, "key is " + key + ", kvTag is " + kvTag);
                    // Only tags with no stored state get the error marker. Tags already marked
                    // success are left alone and are not resent, while earlier failures stay
                    // marked.
                    if (EmptyChecker.isEmpty(kvTag)) {
                        AppInfoUtil.putString(key, "mpush_db_tag_error");
                    }
                }
                // checkTags sends every marked tag, including ones left from earlier calls, not
                // only the tags passed here.
                checkTags(cxt, callback);
            }
        });
    }

    /**
     * 添加或删除tag
     *
     * @param cxt   context
     * @param add   添加/删除
     * @param tags  tag
     */
    public static void setTags(final Context cxt, final boolean add, final String... tags) {
        // updateTags runs on the TaskRunner thread, so an empty tag list throws there and not to
        // the caller.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                updateTags(cxt, add, tags);
            }
        });

    }

    /**
     * Same as the overload above, but the result also reaches callBack.
     */
    public static void setTags(final Context cxt, final boolean add, final CustomerPushSetCallback callBack, final String... tags) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                updateTags(cxt, add, callBack, tags);
            }
        });

    }


    /**
     * 添加或删除tag
     *
     * @param cxt   context
     * @param add   添加/删除
     * @param tags  tag
     */
    private static void updateTags(final Context cxt, final boolean add, final String... tags) {
        updateTags(cxt, add, null, tags);
    }

    /**
     * 添加或删除tag
     *
     * @param cxt      context
     * @param add      添加/删除
     * @param callBack callBack
     * @param tags     tag
     */
    private static void updateTags(final Context cxt, final boolean add, final CustomerPushSetCallback callBack, final String... tags) {

        // Reached on the thread of whichever task called it; the request below also runs there.
        if (tags == null || tags.length == 0) {
            throw new RuntimeException("[mpush] tag is null");
        }
        // 判断sharedPreference
        // 其中有tags
        // 读取shareprefernce 中的tags

        if (add && !isIntervalElapsed("tags_lasttime")) {
            // Only adds are throttled. When under an hour has passed since tags_lasttime and the
            // tags, concatenated in order with no separator, equal the last confirmed add in
            // mpush_shared_tags, no request is made. For example, {"a","b"} becomes "ab". Once the
            // hour has passed, isIntervalElapsed restamps tags_lasttime and the request goes out.
            String pTags = PrefUtils.getPref("mpush_shared_tags", "");
            StringBuffer sb = new StringBuffer();
            for (String tag : tags) {
                sb.append(tag);
            }
            joinedTags = sb.toString();
            if (pTags.equals(joinedTags)) {
                PushLog.debug(TAG, "tag is exists");
                return;
            }
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Duplicates are sent once, in first-seen order; for example, {"x","x","y"} gives two tag
        // parameters, x and y.
        final Set<String> set = new HashSet<String>();
        for (String tag : tags) {
            if (set.add(tag)) {
                params.add(new NameValuePair("tag", tag));
            }
        }
        // off is "0" for an add and "1" for a removal; clearTags sends "-1".
        params.add(new NameValuePair("off", add ? "0" : "1"));
        params.add(new NameValuePair("app", PushUtil.getAppKey(cxt)));

        params.add(new NameValuePair("activeType", activeType));
        params.add(new NameValuePair("sdkver", "2.3.8"));
        params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));

        String path = String.format("/api/dv/%s/tag", PushUtil.getDvId(cxt));
        String url = buildUrl(cxt, path);
        HttpRequest request = new HttpRequest(url, new HttpCallback() {
            @Override
            public void requestSuccess(String response) {

                // Each given tag, duplicates included, is marked success after an add or has its
                // key removed after a removal.
                for (String tag : tags) {
                    PushLog.debug(TAG, "set tag success: " + tag + ", " + android.os.Process.myPid());
                    if (add) {
                        AppInfoUtil.putString("mpush_db_tag_" + tag, "mpush_db_tag_success");
                        PushLog.debug(TAG, "添加tag成功");
                    } else {
                        AppInfoUtil.remove("mpush_db_tag_" + tag);
                        PushLog.debug(TAG, "删除tag成功");
                    }
                }

                if (callBack != null) {
                    callBack.customerPushSetSuccess(response);
                }

                // The tags of this add are stored; a removal empties the string, so a later add of
                // the same tags is sent again.
                PrefUtils.putPref("mpush_shared_tags", add ? TextUtils.join("", tags) : "");
            }

            @Override
            public void requestError(int errorCode, Exception e) {
                PushLog.error(TAG, e.getMessage());
                for (int i = 0; i < tags.length; i++) {
                    PushLog.debug(TAG, "set tag error: " + tags[i]);
                }
                // Failed adds are unmarked only when a callback is given. Without one, as from
                // checkTagsNow or setDefaultTag, the error marker stays, so the tag is retried
                // later. A failed removal leaves local state as it was.
                if (callBack != null) {
                    for (String tag : tags) {
                        if (add) {
                            AppInfoUtil.remove("mpush_db_tag_" + tag);
                            PushLog.debug(TAG, "添加tag出现异常");
                        } else {
                            PushLog.debug(TAG, "删除tag出现异常");
                        }
                    }
                    callBack.customerPushSetError(errorCode, e.getMessage());
                }
            }
        });
        request.execute(params);
    }

    /**
     * Sends off="-1" with no tag list. Only on success are every local mpush_db_tag_ key and the
     * mpush_shared_tags throttle value cleared; a failure changes nothing locally.
     */
    public static void clearTags(final Context cxt, final CustomerPushSetCallback callBack) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("off", "-1"));
                params.add(new NameValuePair("app", PushUtil.getAppKey(cxt)));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));

                String path = String.format("/api/dv/%s/tag", PushUtil.getDvId(cxt));
                String url = buildUrl(cxt, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.error(TAG, "clearTag requestSuccess : " + data);

                        if (callBack != null) {
                            callBack.customerPushSetSuccess(data);
                        }
                        AppInfoUtil.clearPrefix("mpush_db_tag_");
                        PrefUtils.putPref("mpush_shared_tags", "");
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, "clearTag requestError : " + e.getMessage());
                        if (callBack != null) {
                            callBack.customerPushSetError(errorCode, e.getMessage());
                        }
                    }
                });
                request.execute(params);
            }
        });
    }

    public static void setIgnore(final Context cxt, final boolean ignore) {

        setIgnore(cxt, ignore, null);
    }

    /**
     * Sends ignore as "1" or "0". No local state is kept, so each call makes a request.
     */
    public static void setIgnore(final Context cxt, final boolean ignore, final CustomerPushSetCallback callBack) {

        PushLog.debug(TAG, "ignore " + ignore);
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("ignore", ignore ? "1" : "0"));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(cxt)));
                String path = String.format("/api/dv/%s/%s/ignore", PushUtil.getDvId(cxt), PushUtil.getAppKey(cxt));
                String url = buildUrl(cxt, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.debug(TAG, "ignore success" + response);
                        if (callBack != null) {
                            callBack.customerPushSetSuccess("ignore success" + response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        String error = e.getMessage();
                        PushLog.error(TAG, "ignore set err: " + e.getMessage());
                        if (callBack != null) {
                            callBack.customerPushSetError(errorCode, error);
                        }
                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Returns true when more than 1800000 ms (30 minutes) have passed since the last true result,
     * and then records the current time. Starting from -1, the first call in a process is due. For
     * example, with lastCheckTime 1000000, a call at 2000000 is not due (diff 1000000), and one at
     * 2900000 is due (diff 1900000).
     */
    private static boolean isUploadDue() {
        long current = System.currentTimeMillis();
        boolean required = current - lastCheckTime > 1800000L;
        if (required) {
            lastCheckTime = current;
        }
        return required;
    }

    /**
     * Without a network nothing is sent. The profile upload is tried on every call, since it stops
     * by itself once sent. The read ids, basic info, show ids and tag retry run only when
     * isUploadDue allows, so at most once per 30 minutes per process.
     */
    public static void reportStatistics(Context cxt) {

        if (NetworkUtil.isNetworkAvailable(cxt) == false) {
            return;
        }
        // customerHandle false means the profile upload does not also queue the default tag or a
        // second basic-info upload.
        uploadStatis(cxt, false);
        boolean ifNeedUpLoad = isUploadDue();
        if (ifNeedUpLoad) {
            PushLog.info(TAG, "setStatistics: ifNeedUpLoad=true");
            uploadCachedMsgReads(cxt);
            setStatis(cxt, false);
            uploadShowIds(cxt);
            TaskRunner.execute(new Runnable() {

                @Override
                public void run() {
                    // checkTags and updateTags run on whatever thread calls them, so the tag retry
                    // is wrapped in TaskRunner here.
                    checkTagsNow(cxt);
                }
            });
        } else {
            PushLog.info(TAG, "setStatistics: ifNeedUpLoad=false");
        }
    }


    /**
     * 上传展示id
     */
    public static void uploadShowIds(final Context context) {
        // The handler runs on the main looper, so results are handled there one at a time. what 3
        // (success) removes the uploaded id text from mpush_show_id and calls uploadShowIds again
        // to send anything added meanwhile. If nothing is stored or no ids were passed, it removes
        // the key. what 4 (failure) only sets the show flag back, so the ids stay stored for a
        // later try.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 3:
                        PushUtil.setShowFlag(true);
                        Object obj = msg.obj;
                        String id_text = AppInfoUtil.getString("mpush_show_id");
                        if (!EmptyChecker.isEmpty(id_text) && !EmptyChecker.isEmpty(obj)) {
                            // String.replace removes every occurrence of the sent text. For
                            // example, stored "a&b&c" after sending "a&b" leaves "&c", which the
                            // next call sends.
                            AppInfoUtil.putString("mpush_show_id", id_text.replace(obj.toString(), ""));
                            uploadShowIds(context);
                        } else {
                            AppInfoUtil.remove("mpush_show_id");
                        }
                        break;
                    case 4:
                        PushUtil.setShowFlag(true);
                        break;
                }
            }
        };
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                final String ids = AppInfoUtil.getString("mpush_show_id");

                // Skips when no ids are stored or PushUtil.hasPendingShowIds() returns false.
                if (EmptyChecker.isEmpty(ids) || !PushUtil.hasPendingShowIds()) {
                    return;
                }

                // The show flag is set false before the request, and the handler sets it true
                // again on either outcome.
                PushUtil.setShowFlag(false);

                String[] msgIds = ids.split("&");
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();

                Set<String> msgIdSet = new HashSet<String>();
                // Ids are deduplicated only for the request; the handler still removes the full
                // original text held in ids.
                for (String msgId : msgIds) {
                    if (msgIdSet.add(msgId)) {
                        params2.add(new NameValuePair("msgid", msgId));
                    }
                }

                params2.add(new NameValuePair("activeType", activeType));
                params2.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params2.add(new NameValuePair("sdkver", "2.3.8"));
                params2.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/s/view/%s", PushUtil.getDvId(context));
                String url2 = buildUrl(context, path);
                PushLog.debug(TAG, "展示上报URL:" + url2);

                HttpRequest request2 = new HttpRequest(url2, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        // msg.obj carries the exact string that was read before sending, so the
                        // handler removes just that part.
                        PrefUtils.putPref("statics-showId-lastTime", System.currentTimeMillis());
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = ids;
                        handler.sendMessage(msg);
                        PushLog.debug(TAG, "msg show upload success ...");
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        handler.sendEmptyMessage(4);
                        PushLog.error(TAG, e.getMessage());
                    }

                });
                request2.execute(params2);
            }
        });
    }


    /**
     * 批量添加，删除nopush
     *
     * @param context   context
     * @param add       添加/删除
     * @param callBack  callBack
     * @param msgStyles nopush
     */
    public static void syncNoPushStyles(final Context context, final boolean add, final CustomerPushSetCallback callBack, final String[] msgStyles) {

        // Runs the request on the calling thread, and a null or empty array throws.
        // checkNoPushStyles and syncNoPushStyles2 call it from TaskRunner tasks.
        if (msgStyles == null || msgStyles.length == 0) {
            throw new RuntimeException("synchronizedNoPushMsgStyles() parameter styles is null");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Set<String> set = new HashSet<String>();
        for (String nopush : msgStyles) {
            if (set.add(nopush)) {
                params.add(new NameValuePair("nopush", nopush));
            }
        }
        // off is "0" to add the styles and "1" to remove them, with duplicates already dropped
        // above.
        params.add(new NameValuePair("off", add ? "0" : "1"));
        params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
        params.add(new NameValuePair("activeType", activeType));
        params.add(new NameValuePair("sdkver", "2.3.8"));
        params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

        String path = String.format("/api/dv/%s/nopush", PushUtil.getDvId(context));
        String url = buildUrl(context, path);
        HttpRequest request = new HttpRequest(url, new HttpCallback() {
            @Override
            public void requestSuccess(String response) {
                for (String nopush : msgStyles) {
                    PushLog.debug(TAG, "set msg_styles success: " + nopush);
                    if (add) {
                        // On success, each style key gets the success marker after an add or is
                        // removed after a removal.
                        AppInfoUtil.putString("no_push_msg_style_" + nopush, "mpush_db_msg_no_push_success");
                        PushLog.debug(TAG, "添加style成功");
                    } else {
                        AppInfoUtil.remove("no_push_msg_style_" + nopush);

                        PushLog.debug(TAG, "删除style成功");

                    }
                }
                if (callBack != null) {
                    callBack.customerPushSetSuccess(response);
                }
            }

            @Override
            public void requestError(int errorCode, Exception e) {
                PushLog.error(TAG, e.getMessage());
                // As with tags, failed adds are unmarked only when a callback is given. Otherwise
                // their error markers remain and are sent again the next time addNoPushStyles
                // runs, since checkNoPushStyles is called only from there.
                if (callBack != null) {
                    for (String nopush : msgStyles) {
                        if (add) {
                            AppInfoUtil.remove("no_push_msg_style_" + nopush);
                            PushLog.debug(TAG, "上报msg_style异常,删除本地数据库中");
                        } else {
                            PushLog.debug(TAG, "删除style出现异常,请稍后重试");
                        }
                    }
                    callBack.customerPushSetError(errorCode, e.getMessage());
                }
            }
        });
        request.execute(params);
    }

    /**
     * Marks unknown styles with mpush_db_msg_no_push_error under no_push_msg_style_<style>, then
     * sends every style still marked, in the same way addTags does for tags. A null or empty array
     * throws on the caller's thread.
     */
    public static void addNoPushStyles(final Context context, final CustomerPushSetCallback callBack, final String[] msgStyles) {
        if (msgStyles == null || msgStyles.length == 0) {
            throw new RuntimeException("[mpush] styles is null");
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                for (String msgStyle : msgStyles) {

                    String key = "no_push_msg_style_" + msgStyle;

                    String kvStyles = AppInfoUtil.getString(key);

                    if (EmptyChecker.isEmpty(kvStyles)) {
                        AppInfoUtil.putString(key, "mpush_db_msg_no_push_error");
                    }
                }
                checkNoPushStyles(context, callBack);
            }
        });
    }

    /**
     * If no styles are marked, no request is made and the callback gets no call. Stripping the
     * prefix turns "no_push_msg_style_s1" into "s1".
     */
    private static void checkNoPushStyles(final Context context, final CustomerPushSetCallback callBack) {
        List<String> styles = AppInfoUtil.getList("mpush_db_msg_no_push_error");
        if (EmptyChecker.isEmpty(styles)) {
            return;
        }
        String[] ss = new String[styles.size()];
        for (int i = 0; i < styles.size(); i++) {
            ss[i] = styles.get(i).replace("no_push_msg_style_", "");
        }
        syncNoPushStyles(context, true, callBack, ss);
    }

    /**
     * 在后台线程中批量添加，删除nopush
     *
     * @param context
     * @param add
     * @param callBack
     * @param msgStyles
     */
    public static void syncNoPushStyles2(final Context context, final boolean add, final CustomerPushSetCallback callBack, final String[] msgStyles) {

        // Moves syncNoPushStyles onto TaskRunner, so an empty array throws there and not to the
        // caller.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                syncNoPushStyles(context, add, callBack, msgStyles);
            }
        });
    }

    /**
     * Returns true when the time stored under key is at least 3600000 ms (one hour) away from now
     * in either direction, or when nothing is stored yet. In that case the default is the current
     * time, so diff is 0. A true result stores now, and the next hour is counted from it; a false
     * result leaves the stamp as it was. For example, stored 1000000 and now 2000000 gives false,
     * now 4700000 gives true, and a clock set back so that diff is -4000000 also gives true.
     */
    public static boolean isIntervalElapsed(String key) {
        long current = System.currentTimeMillis();
        long last = PrefUtils.getPref(key, current);
        long diff = current - last;
        boolean elapsed = Math.abs(diff) >= 3600000L || diff == 0;
        if (elapsed) {
            PrefUtils.putPref(key, current);
        }
        return elapsed;
    }

    /**
     * Reports a state for one message to /api/s/show/<dvid>/<msgId>, with the id in the path
     * rather than the parameters.
     */
    public static void uploadMsgStatus(final Context context, final String msgId, final String auth, final int state) {
        PushLog.info(TAG, "upLoadMsgStatus: " + state + " <" + auth + "> " + msgId);
        // Nothing is sent unless msgId and auth are both non-empty; auth is only checked and
        // logged, not sent.
        if (!EmptyChecker.isEmpty(msgId) && !EmptyChecker.isEmpty(auth)) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    params.add(new NameValuePair("state", String.valueOf(state)));
                    params.add(new NameValuePair("activeType", activeType));
                    params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                    params.add(new NameValuePair("sdkver", "2.3.8"));
                    params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                    String path = String.format("/api/s/show/%s/%s", PushUtil.getDvId(context), msgId);
                    String url = buildUrl(context, path);
                    PushLog.info(TAG, "消息状态URL:" + url);

                    HttpRequest request2 = new HttpRequest(url, new HttpCallback() {

                        @Override
                        public void requestSuccess(String data) {
                            PushLog.debug(TAG, "msg show status upload success ...");
                        }

                        @Override
                        public void requestError(int errorCode, Exception e) {
                            PushLog.debug(TAG, "msg show status error:" + errorCode, e);
                        }
                    });
                    request2.execute(params);
                }
            });
        }
    }


    /**
     * 上报卸载数据
     *
     * @param context  context
     * @param remoteIp remoteIp
     */
    public static void reportUninstall(final Context context, final String remoteIp) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The remoteIp argument is sent under the name appname. The response and any error
                // are both ignored.
                params.add(new NameValuePair("appname", remoteIp));
                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

                String path = String.format("/api/dv/%s/uninstall", PushUtil.getDvId(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {

                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {

                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * 上报设备的 a3id
     *
     * @param context Context
     * @param a3id    a3id
     */
    public static void uploadA3id(final Context context, final String a3id) {

        // Returns at once for a null context or an empty a3id, before any task is queued.
        if (context == null || TextUtils.isEmpty(a3id)) {
            return;
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                PushLog.info(TAG, String.format("try uploadA3id"));
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params.add(new NameValuePair("rom", PushUtil.getRom(context)));
                params.add(new NameValuePair("a3id", a3id));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

                // Uses the same /api/statis/<dvid> path as the basic-info upload but sends only
                // rom and a3id beyond the shared fields.
                String path = String.format("/api/statis/%s", PushUtil.getDvId(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.info(TAG, "uploadA3id done: " + response);
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.debug(TAG, "uploadA3id err: " + errorCode, e);
                    }
                });
                request.execute(params);
            }
        });

    }

    /**
     * DVID UID MAPPING
     * 上报devid 相关的数据
     */
    public static void uploadUid(Context context, final String dvid, final String uid, final CustomerPushSetCallback callback) {

        // Validation runs inside the task, so errors reach the callback on the TaskRunner thread
        // with code -1. Empty ids are checked first, then length.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                PushLog.info(TAG, "uploadUid begin dvid=" + dvid + " uid=" + uid);

                if (TextUtils.isEmpty(dvid) || TextUtils.isEmpty(uid)) {
                    if (callback != null) {
                        callback.customerPushSetError(-1, "dvid or uid is null");
                    }
                    return;
                }

                // Either id at 101 or more characters is refused; exactly 100 is allowed.
                if (dvid.length() > 100 || uid.length() > 100) {
                    if (callback != null) {
                        callback.customerPushSetError(-1, "dvid or uid is too long");
                    }
                    return;
                }

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params.add(new NameValuePair("appdvid", dvid));
                params.add(new NameValuePair("appuid", uid));
                String did = PushUtil.getDvId(context);
                // tdif is "0" when the given dvid equals the SDK's own device id and "1"
                // otherwise, including when that id is null. For example, own id "d1" and dvid
                // "d1" give "0".
                params.add(new NameValuePair("tdif", did != null && did.equals(dvid) ? "0" : "1"));
                params.add(new NameValuePair("rom", PushUtil.getRom(context)));
                params.add(new NameValuePair("a3id", PushUtil.getA3id(context)));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

                // The path uses the SDK's own device id, not the dvid passed in.
                String path = String.format("/api/statis/%s", did);
                String url = buildUrl(context, path);

                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.info(TAG, "uploadUid == " + response);
                        if (callback != null) {
                            // Success reports the fixed text "200", not the response body.
                            callback.customerPushSetSuccess("200");
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, "uploadUid error : " + e.getMessage());
                        if (callback != null) {
                            callback.customerPushSetError(errorCode, e.getMessage());
                        }
                    }
                });
                request.execute(params);
            }
        });
    }


    /**
     * Unlike setTags, it sends tags with no hourly throttle, no local markers and no
     * mpush_shared_tags update, so only the callback learns the result. A null context returns
     * silently, and empty tags report -1 to the callback on the caller's thread.
     */
    public static void setTags2(final Context context, final boolean add, final CustomerPushSetCallback callback, final String... tags) {
        if (context == null) {
            PushLog.debug(TAG, "ctx is null , please fix it !");
            return;
        }

        if (tags == null || tags.length == 0) {
            if (callback != null) {
                callback.customerPushSetError(-1, "tags is empty");
            }
            return;
        }

        PushLog.debug(TAG, "setTag = " + add + ", " + tags.toString());

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                final Set<String> set = new HashSet<String>();
                for (String tag : tags) {
                    if (set.add(tag)) {
                        params.add(new NameValuePair("tag", tag));
                    }
                }
                params.add(new NameValuePair("off", add ? "0" : "1"));
                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));

                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

                String path = String.format("/api/dv/%s/tag", PushUtil.getDvId(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.debug(TAG, "setTag = " + add + ", requestSuccess:" + response);
                        if (callback != null) {
                            callback.customerPushSetSuccess(response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.debug(TAG, "setTag = " + add + ", requestError:" + e.getMessage());
                        if (callback != null) {
                            callback.customerPushSetError(errorCode, e.getMessage());
                        }
                    }
                });
                request.execute(params);
            }
        });


    }

    /**
     * Sends the alias at once, without the hourly check or the stored mpush_shared_alias that
     * setAlias uses, and stores nothing after success. An empty alias is sent as "".
     */
    public static void setAliasNow(final Context context, final String alias, final CustomerPushSetCallback callback) {
        if (context == null) {
            PushLog.debug(TAG, "ctx is null , please fix it !");
            return;
        }
        String alias2 = alias;
        if (EmptyChecker.isEmpty(alias2)) {
            PushLog.debug(TAG, "alias is empty , the alias of this device will be deleted!");
            alias2 = "";
        }

        final String aliasValue = alias2;

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("alias", aliasValue));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/dv/%s/alias/%s", PushUtil.getDvId(context), PushUtil.getAppKey(context));
                String url = buildUrl(context, path);

                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.debug(TAG, "setAliasNow requestSuccess:" + response);
                        if (callback != null) {
                            callback.customerPushSetSuccess(response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.debug(TAG, "setAliasNow  requestError:" + e.getMessage());
                        if (callback != null) {
                            callback.customerPushSetError(errorCode, e.getMessage());
                        }

                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Sends no-push styles directly with no local style markers. Empty input goes to the callback
     * with -1 instead of throwing as syncNoPushStyles does.
     */
    public static void setNoPushStyles(final Context context, final boolean add, final CustomerPushSetCallback callback, final String[] msgStyles) {
        if (context == null) {
            PushLog.debug(TAG, "ctx is null , please fix it !");
            return;
        }

        if (msgStyles == null || msgStyles.length == 0) {
            PushLog.debug(TAG, "setNoPushMsgStyles = " + add + ", ctx = " + context + ", msgStyles = " + msgStyles);
            if (callback != null) {
                callback.customerPushSetError(-1, "msgStyles is empty");
            }
            return;
        }

        PushLog.debug(TAG, "setNoPushMsgStyles = " + add + ", " + msgStyles.toString());

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                final Set<String> set = new HashSet<String>();
                for (String nopush : msgStyles) {
                    if (set.add(nopush)) {
                        params.add(new NameValuePair("nopush", nopush));
                    }
                }
                params.add(new NameValuePair("off", add ? "0" : "1"));
                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/dv/%s/nopush", PushUtil.getDvId(context));
                String url = buildUrl(context, path);

                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {
                        PushLog.debug(TAG, "setNoPushMsgStyles = " + add + ", requestSuccess:" + response);

                        if (callback != null) {
                            callback.customerPushSetSuccess(response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.debug(TAG, "setNoPushMsgStyles = " + add + ", requestError:" + e.getMessage());
                        if (callback != null) {
                            callback.customerPushSetError(errorCode, e.getMessage());
                        }
                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Posts the component name, package, client id and pull type to /api/dv/<dvid>/pull; a null
     * context returns before any task is queued.
     */
    public static void uploadGeTuiPull(final Context context, final String className, final String clientId, final String type, final CustomerPushSetCallback callback) {
        if (context == null) {
            PushLog.debug(TAG, "geTuiPull ctx is null , please fix it !");
            return;
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("componentName", className));
                params.add(new NameValuePair("appName", context.getPackageName()));
                params.add(new NameValuePair("app", PushUtil.getAppKey(context)));
                params.add(new NameValuePair("cid", clientId));
                // type is turned into text with + "", so a null type is sent as "null".
                params.add(new NameValuePair("pullType", type + ""));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));
                String path = String.format("/api/dv/%s/pull", PushUtil.getDvId(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String response) {

                        PushLog.error(TAG, "getui sdk pull requestSuccess : " + response);
                        if (callback != null) {
                            callback.customerPushSetSuccess(response);
                        }
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, "getui sdk pull requestError : " + e.getMessage());

                        if (callback != null) {
                            callback.customerPushSetError(errorCode, e.getMessage());
                        }
                    }
                });
                request.execute(params);
            }
        });


    }

    /**
     * 异步上报统计字段，值未变化时不重复上报
     *
     * @param context Context
     * @param key     上报key
     * @param value   上报值
     */
    public static void uploadAsyncStatis(final Context context, final String key, final String value) {
        // Sends key=value to /api/statis/<dvid>/asyncid only when it differs from the last
        // confirmed value, which is stored under "papush_" + key. For example, stored "v1" with
        // value "v1" returns, while value "v2" is sent and stored on success. An empty value never
        // sends.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                String send = PrefUtils.getPref("papush_" + key, "");
                PushLog.debug(TAG, String.format("key=%s, value=%s, send=%s", key, value, send));
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                // An empty stored value never counts as a match, so the first non-empty value is
                // always sent.
                if (!TextUtils.isEmpty(send) && value.equals(send)) {
                    return;
                }

                String appKey = PushUtil.getAppKey(context);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("app", appKey));
                // The caller's key becomes the parameter name itself.
                params.add(new NameValuePair(key, value));
                params.add(new NameValuePair("activeType", activeType));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("appver", PushUtil.getAppVersion(context)));

                String path = String.format("/api/statis/%s/asyncid", PushUtil.getDvId(context));
                String url = buildUrl(context, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.debug(TAG, "uploadAsynStatis success");
                        PrefUtils.putPref("papush_" + key, value);
                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.error(TAG, e.getMessage());
                    }

                });
                request.execute(params);
            }
        });

    }

    /**
     * Reads the application context before queueing and uses it for every call inside the task. It
     * sends the gtop flag with only the shared fields.
     */
    public static void uploadPullOption(Context context) {
        PushLog.debug(TAG, "try upload pull option");
        final Context appContext = context.getApplicationContext();

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                String appver = PushUtil.getAppVersion(appContext);


                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("app", PushUtil.getAppKey(appContext)));
                params.add(new NameValuePair("appver", appver));
                params.add(new NameValuePair("sdkver", "2.3.8"));
                params.add(new NameValuePair("activeType", activeType));

                boolean isPull = GTPull.getInstance().getPullOptions(appContext);
                PushLog.debug(TAG, "gtop is " + isPull);
                params.add(new NameValuePair("gtop", String.valueOf(isPull ? 1 : 0)));

                String path = String.format("/api/statis/%s", PushUtil.getDvId(appContext));
                String url = buildUrl(appContext, path);
                HttpRequest request = new HttpRequest(url, new HttpCallback() {
                    @Override
                    public void requestSuccess(String data) {
                        PushLog.debug(TAG, "upload pull option done: " + data);

                    }

                    @Override
                    public void requestError(int errorCode, Exception e) {
                        PushLog.debug(TAG, "upload pull option err: " + errorCode, e);
                    }
                });
                request.execute(params);
            }
        });
    }

    /**
     * Replaces the value that every request built afterwards sends as activeType.
     */
    public static void setActiveType(String type) {
        activeType = type;
    }

    /**
     * Holds the host and port parsed from syncConnect's reply. Both stay at their defaults, null
     * and 0, when the reply was missing or did not split into two parts.
     */
    public static class SyncResult {
        public String host;
        public int port;

        /**
         * Usable only with a non-empty host and a non-zero port.
         */
        public boolean isAvailable() {
            return !(EmptyChecker.isEmpty(host) || port == 0);
        }

        @Override
        public String toString() {
            // Formats as host:port, for example "abc:8000", or "null:0" when unfilled.
            return String.format("%s:%d", host, port);
        }
    }
}
