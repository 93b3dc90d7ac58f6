/*
 * Stores user-defined crashes in a SharedPreferences file keyed by crash id. Each value is Base64
 * text of gzipped JSON, followed by StringUtils.SEPARATOR and the save time in milliseconds.
 * saveUserCrash builds the bean, persistCrashBean writes it and may hand a summary to
 * CrashUploader, and loadCrashes parses every entry back into a StoredCrash. Ids handed out for
 * upload are kept in pendingDeletes until clearPending deletes exactly those entries. Writes and
 * removals lock the store so the shared editor is never used concurrently, while the pending queue
 * has its own lock.
 */
package com.ixreza.crash;

import android.content.SharedPreferences;
import android.util.Base64;

import com.ixreza.activity.ActivityCollector;
import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.util.DataSender;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.logging.LogManager;
import com.ixreza.logging.Logger;
import com.ixreza.uploader.CrashUploader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

final class UserCrashStore extends CrashCollector {
  private Logger log = LogManager.getLogger();

  /**
   * Crash ids already returned to a caller; they leave preferences only when clearPending runs.
   */
  private final Queue<String> pendingDeletes = new ConcurrentLinkedQueue<>();

  /**
   * A single editor is reused for every put and remove, and each change uses commit(), so it is
   * written before the method returns.
   */
  private SharedPreferences.Editor prefsEditor;

  private SharedPreferences prefs = DataSender.getContext().getSharedPreferences("IxreZaUserCrashStore", 0);

  UserCrashStore(byte marker) {
    this();
  }

  private UserCrashStore() {
    this.prefsEditor = this.prefs.edit();
  }

  final void addPendingKey(String paramString) {
    synchronized (this.pendingDeletes) {
      this.pendingDeletes.offer(paramString);
      return;
    }
  }

  /**
   * Returns the live queue itself, so callers see later additions and removals.
   */
  final Queue<String> getPendingKeys() {
    return this.pendingDeletes;
  }

  /**
   * Deletes each pending crash from preferences and then drops its id from the queue. Holding the
   * queue lock stops addPendingKey from inserting during the loop. An empty queue does nothing.
   */
  public final void clearPending() {
    synchronized (this.pendingDeletes) {
      Iterator<String> iterator = this.pendingDeletes.iterator();
      while (iterator.hasNext()) {
        removeCrash(iterator.next());
        iterator.remove();
      }
      return;
    }
  }

  final boolean saveUserCrash(String errorName, String causedBy, String errorInfo) {
    // The "Caused by:" line is stored alone as mCausedBy and also as the first line of the dump,
    // separated from errorInfo by CRLF.
    String causedByLine = "Caused by: " + causedBy;
    String errorDump = causedByLine + "\r\n" + errorInfo;
    String appVersion = AgentContext.getAppVersion();
    DefinedCrashLogBean definedCrashLogBean = null;
    // Without an app version no bean is built and persistCrashBean(null) returns false; a null
    // application also returns false.
    if (appVersion != null) {
      if (AgentContext.getAgentApplication() == null)
        return false;
      definedCrashLogBean = new DefinedCrashLogBean();
      // Current milliseconds times 1000, so 5,000 ms is stored as 5,000,000; the uploader summary
      // copies this value unchanged.
      definedCrashLogBean.mCrashTime = System.currentTimeMillis() * 1000L;
      definedCrashLogBean.mCausedBy = causedByLine;
      definedCrashLogBean.mErrorName = errorName;
      definedCrashLogBean.mErrorDump = errorDump;
      // A fresh random UUID serves as both the bean id and the preferences key, so each call adds
      // a new entry instead of overwriting one.
      definedCrashLogBean.mCrashId = UUID.randomUUID().toString();
      if (AgentConfig.getInstance().isLogcatEnabled()) {
        definedCrashLogBean.mLogcatInfo = StringUtils.readLogcat(1000);
      }
      definedCrashLogBean.mLastAppVersion = AgentContext.getAppVersion();
      definedCrashLogBean.mCrashTrail = ActivityCollector.buildActivityString(AgentConfig.nowMillis());
      definedCrashLogBean.mStatminid = AgentConfig.getInstance().getStatminId();
      this.log.info("DefinedCrashLogBean " + definedCrashLogBean);
    }
    return persistCrashBean(definedCrashLogBean);
  }

  private boolean persistCrashBean(DefinedCrashLogBean paramDefinedCrashLogBean) {
    // Locks the store so that saves and removeCrash calls never interleave on the shared editor.
    synchronized (this) {
      if (paramDefinedCrashLogBean != null)
        try {
          String str1 = StringUtils.toJson(paramDefinedCrashLogBean);
          // The JSON is converted to UTF-8, gzipped and Base64-encoded so it fits in a string
          // preference; loadCrashes and getUserCrashLogs reverse these steps.
          str1 = Base64.encodeToString(ActivityTracker.gzipCompress(str1.getBytes("UTF-8")), 0);
          SharedPreferences.Editor editor = this.prefsEditor;
          String str2 = paramDefinedCrashLogBean.mCrashId;
          StringBuilder stringBuilder1 = new StringBuilder();
          stringBuilder1.append(str1);
          stringBuilder1.append(StringUtils.SEPARATOR);
          stringBuilder1.append(System.currentTimeMillis());
          editor.putString(str2, stringBuilder1.toString());
          this.prefsEditor.commit();

          Logger logger = this.log;
          StringBuilder stringBuilder2 = new StringBuilder();
          stringBuilder2.append("save user crash key : ");
          stringBuilder2.append(paramDefinedCrashLogBean.mCrashId);
          logger.info(stringBuilder2.toString());

          this.log.info("Save user crash success.");

          // When uploading is enabled, only the id and crash time go to the uploader, which is
          // then started and scheduled with the configured interval.
          boolean bool = CrashUploader.isEnabled();
          if (bool) {
            CrashLogBean crashLogBean = new CrashLogBean();
            crashLogBean.mCrashTime = paramDefinedCrashLogBean.mCrashTime;
            crashLogBean.mCrashId = paramDefinedCrashLogBean.mCrashId;

            CrashUploader.addCrash(crashLogBean);
            CrashUploader.start();
            AgentConfig agentConfig = AgentConfig.getInstance();
            CrashUploader.scheduleUpload(agentConfig.getUploadInterval());
          }
          return true;
        } catch (Exception exception) {
          this.log.error("WiseAPMSDK-UCS", exception);
          return false;
        }
      return false;
    }
  }

  final List<StoredCrash> loadCrashes() {
    List<StoredCrash> list = new ArrayList();
    Map<String, ?> map = this.prefs.getAll();
    for (String str : map.keySet()) {
      Object object = map.get(str);
      if (object != null && object instanceof String)
        try {
          // split treats SEPARATOR as a regular expression. A value without it fails at index 1,
          // and a bad number or bad Base64 also throws. Each such entry is logged and skipped but
          // not removed.
          String[] arrayOfString = ((String)object).split(StringUtils.SEPARATOR);
          long l = Long.parseLong(arrayOfString[1]);
          byte[] arrayOfByte = Base64.decode(arrayOfString[0], 0);
          StoredCrash storedCrash = new StoredCrash(this, str, arrayOfByte, l);
          list.add(storedCrash);
        } catch (Exception exception) {
          this.log.error("Exception encountered while deserializing crash", exception);
        }
    }
    return list;
  }

  public final void removeCrash(String paramString) {
    // Uses the same lock as persistCrashBean. Removing a key that is missing still commits and
    // logs.
    synchronized (this) {
      this.prefsEditor.remove(paramString);
      this.prefsEditor.commit();
      Logger logger = this.log;
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("remove user crash key : ");
      stringBuilder.append(paramString);
      logger.info(stringBuilder.toString());
      return;
    }
  }
}
