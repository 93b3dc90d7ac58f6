/*
 * Public entry points for data reported by the app. Each static record method returns silently
 * unless both the agent and crash collection are enabled, and events and metrics also need their
 * own config flag. Data then goes to a shared holder instance. recordDefinedCrash persists a full
 * crash through UserCrashStore, while events, tag pairs and JSON logs go to in-memory queues.
 * getUserCrashLogs and clearUserCrashes work as a pair: the first returns the stored crashes and
 * marks their ids as pending, and the second deletes the pending entries.
 */
package com.ixreza.crash;

import com.ixreza.activity.ActivityTracker;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.core.AgentConfig;
import com.ixreza.core.AgentContext;
import com.ixreza.core.BaseModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DefinedCrashReporter extends BaseModule {
  public DefinedCrashReporter(AgentContext agentContext) {
    super(agentContext);
  }

  public final synchronized void clearUserCrashes() {
    this.logger.debug("#del user defined crash");
    UserCrashStoreHolder.instance.clearPending();
  }

  public final List<DefinedCrashLogBean> getUserCrashLogs() {
    List<StoredCrash> list = UserCrashStoreHolder.instance.loadCrashes();
    // The retention time in seconds is read from preferences, and a value of zero or less falls
    // back to the default below.
    int delay = ActivityTracker.getIntPref(this.context.getContext(), "CrashKeepTime", "crashKeepTime");
    ArrayList<DefinedCrashLogBean> arrayList = new ArrayList();
    // keep crashes three days (in seconds) unless configured
    if (delay <= 0)
      delay = 259200;
    if (list != null && list.size() > 0) {
      UserCrashStore userCrashStore = UserCrashStoreHolder.instance;
      for (StoredCrash storedCrash : list) {
        // Age is counted in whole seconds since the save. For example, a crash saved 300,000 s ago
        // is past the default of 259,200 s, so it is deleted and not returned.
        if ((System.currentTimeMillis() - storedCrash.time) / 1000L >= delay) {
          userCrashStore.removeCrash(storedCrash.key);
          continue;
        }
        try {
          // Reverses the save path by gunzipping the already Base64-decoded bytes and then parsing
          // the JSON. A corrupt entry is printed and skipped but stays in storage.
          DefinedCrashLogBean definedCrashLogBean = (DefinedCrashLogBean)StringUtils.fromJson(ActivityTracker.gunzipBytes(storedCrash.bytes), DefinedCrashLogBean.class);
          // A crash is returned on every call until it is cleared, but its id is queued only once,
          // so clearUserCrashes deletes it a single time.
          if (!userCrashStore.getPendingKeys().contains(definedCrashLogBean.mCrashId)) {
            arrayList.add(definedCrashLogBean);
            userCrashStore.addPendingKey(definedCrashLogBean.mCrashId);
            continue;
          }
          arrayList.add(definedCrashLogBean);
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    }
    return arrayList;
  }

  public static void recordEvent(String category, String action) {
    recordEventWithParams(category, action, null);
  }
  public static void recordEventWithParams(String category, String action, Map<String, Object> attributes) {
    if (isDisabled())
      return;
    if (!AgentConfig.getInstance().isEventEnabled())
      return;
    CrashEventQueueHolder.instance.offerEvent(category, action, attributes);
  }

  public static void recordDefinedCrash(String errorName, String causedBy, String errorInfo) {
    if (isDisabled())
      return;
    if (errorName == null || causedBy == null || errorInfo == null)
      return;
    UserCrashStoreHolder.instance.saveUserCrash(errorName, causedBy, errorInfo);
  }

  public static void recordCounter(String category, String metricName) {
    if (isDisabled())
      return;
    if (!AgentConfig.getInstance().isMetricEnabled())
      return;
    // Sets the recorder's current tag value to metricName, creating the tag if none is open.
    CrashTagRecorderHolder.instance.setTag(category, metricName);
  }

  public static void recordMessage(String message, String category) {
    if (isDisabled())
      return;
    if (!AgentConfig.getInstance().isMetricEnabled())
      return;
    // Commits only when category equals the value set by the last recordCounter; otherwise the
    // recorder logs a mismatch.
    CrashTagRecorderHolder.instance.commitTag(category);
  }

  public static void recordJsonEvent(String category, String data) {
    if (isDisabled())
      return;
    // Only the agent and crash gates apply here; no event or metric flag is checked.
    CrashLogQueueHolder.instance.offerLog(category, data);
  }

  private static boolean isDisabled() {
    return !AgentConfig.getInstance().isEnabled() || !AgentConfig.getInstance().isCrashEnabled();
  }
}
