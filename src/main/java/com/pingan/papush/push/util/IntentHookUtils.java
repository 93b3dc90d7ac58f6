/*
 * Captures the intents delivered to this app's activities by swapping the process-wide
 * Instrumentation held by ActivityThread for a wrapper that forwards to the original. init has to
 * be called to install the hook, and later calls return at once because of isInit. On each
 * activity creation or new intent, the wrapper gives the intent to handlePushIntent. That method
 * reads the string extra "id" and passes it to PushUtil.handlePush unless RomUtils excludes the
 * device. Only then does the original Instrumentation method run, through reflection.
 */
package com.pingan.papush.push.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pingan.papush.base.PushLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Description : 通过Hook Instrumentation， 捕获Activity的intent
 */
public class IntentHookUtils {

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static IntentHookUtils instance;

    /**
     * Set to true before hooking, so a hook attempt that throws is logged once and never retried.
     */
    private boolean isInit = false;

    /**
     * Callback from the wrapper back into this class; the listener built in hookInstrumentation
     * routes it to handlePushIntent.
     */
    private interface ActivityIntentListener {
        public void onActivityIntent(Activity activity, Intent intent);
    }

    public static IntentHookUtils getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops a second
        // instance when two threads both pass the outer check.
        if (instance == null) {
            synchronized (IntentHookUtils.class) {
                if(instance == null){
                    instance = new IntentHookUtils();
                }
            }
        }

        return instance;
    }

    private IntentHookUtils(){
    }

    public void init(){
        PushLog.debug("PAPush.HookUtils", "Hook intent util init, isInit = " + isInit);
        if(isInit) return;

        isInit = true;
        try {
            hookInstrumentation();
        }catch (Exception e){
            PushLog.error("PAPush.HookUtils", "init error : "+e.toString());
        }
    }

    private void hookInstrumentation() throws Exception{
        // Reads the static current ActivityThread and its mInstrumentation field by reflection; a
        // missing class or field throws out to init, which logs it and leaves the original
        // Instrumentation in place.
        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Field currentThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
        currentThreadField.setAccessible(true);
        Object activityThread = currentThreadField.get(null);

        Field instrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        instrumentationField.setAccessible(true);
        Object originalInstrumentation = instrumentationField.get(activityThread);

        // The wrapper keeps the original as its target, so each method it overrides still reaches
        // the original afterwards.
        HookInstrumentation hookedInstrumentation = new HookInstrumentation((Instrumentation) originalInstrumentation, new ActivityIntentListener() {
            @Override
            public void onActivityIntent(Activity activity, Intent intent) {
                handlePushIntent(activity, intent);
            }
        });

        // From here on, lifecycle calls for this process go through the wrapper; methods it does
        // not override run Instrumentation's base code, not the target's.
        instrumentationField.set(activityThread, hookedInstrumentation);
        PushLog.debug("PAPush.HookUtils", "attachContext: Hook finish!");
    }

    public void handlePushIntent(Context context, Intent intent){
        // Without extras there can be no push id, so the method returns early.
        if(intent == null || intent.getExtras() == null) return;
        String id = intent.getStringExtra("id");

        // Build.MANUFACTURER is checked both as a manufacturer and as a vendor; if either check
        // excludes it, nothing is done.
        if(!RomUtils.isExcludedManufacturer(android.os.Build.MANUFACTURER)
                && !RomUtils.isExcludedVendor(android.os.Build.MANUFACTURER)) {
            PushLog.debug("PAPush.HookUtils", "EvilInstrumentation intent id is " + id);
            // An empty id or a null context is ignored after logging.
            if (!TextUtils.isEmpty(id) && context != null) {
                PushUtil.handlePush(context, id);
            }
        }
    }

    /**
     * Instrumentation hook类
     * 监听Activity创建及收到新Intent的时机，捕获其Intent
     */
    private static class HookInstrumentation extends Instrumentation {
        /**
         * The Instrumentation that was installed before the hook; every overridden call is
         * forwarded to it after the listener.
         */
        private Instrumentation target;
        private ActivityIntentListener listener;

        HookInstrumentation (Instrumentation target, ActivityIntentListener l){
            this.target = target;
            listener = l;
        }

        /**
         * 收到新Intent时先通知监听，再交给原Instrumentation
         */
        @Override
        public void callActivityOnNewIntent(Activity activity, Intent intent) {
            PushLog.debug("PAPush.HookUtils", "callActivityOnNewIntent");
            // Listener errors are caught and logged, so a failed push parse never stops the
            // activity from receiving its new intent.
            try {
                if(listener != null) {
                    listener.onActivityIntent(activity, intent);
                }
            }catch (Exception e){
                e.printStackTrace();
                PushLog.error("PAPush.HookUtils", "parse pushId error, msg is "+e.toString());
            }
            try{
                // If this reflective call fails, the error is logged and then rethrown to the caller.
                Method execStartActivity = Instrumentation.class.getDeclaredMethod(
                        "callActivityOnNewIntent",
                        Activity.class,
                        Intent.class);
                // The method is looked up on Instrumentation but invoked on target, so an override
                // in the original's own class still runs through virtual dispatch.
                execStartActivity.setAccessible(true);
                execStartActivity.invoke(target, activity, intent);
            }catch(Exception e){
                PushLog.error("PAPush.HookUtils", "execStartActivity: Fail to exec by hook, " + e.toString());
                throw rethrow(e);
            }
        }

        @Override
        public void callActivityOnCreate(Activity activity, Bundle icicle) {
            // onCreate has no intent parameter, so the activity's own intent is read; the listener
            // runs before the original onCreate.
            PushLog.debug("PAPush.HookUtils", "callActivityOnCreate " + activity.getComponentName().getClassName());
            try {
                if(listener != null) {
                    listener.onActivityIntent(activity, activity.getIntent());
                }
            }catch (Exception e){
                e.printStackTrace();
                PushLog.error("PAPush.HookUtils", "parse pushId error, msg is "+e.toString());
            }
            // As above, a failed invoke is logged and then rethrown to the caller.
            try{
                Method execStartActivity = Instrumentation.class.getDeclaredMethod(
                        "callActivityOnCreate",
                        Activity.class,
                        Bundle.class);
                execStartActivity.setAccessible(true);
                execStartActivity.invoke(target, activity, icicle);
            }catch(Exception e){
                PushLog.error("PAPush.HookUtils", "execStartActivity: Fail to exec by hook, " + e.toString());
                throw rethrow(e);
            }
        }

        /**
         * invoke wraps whatever target throws in InvocationTargetException, so the cause is
         * unwrapped. For example, an IllegalStateException thrown inside target comes back as
         * itself for the caller to throw. An Error is thrown here directly, and any other checked
         * exception is wrapped in a new RuntimeException.
         */
        private static RuntimeException rethrow(Exception e) {
            Throwable cause = e instanceof InvocationTargetException
                    ? ((InvocationTargetException) e).getCause() : e;
            if (cause instanceof RuntimeException) return (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            return new RuntimeException(cause);
        }
    }
}
