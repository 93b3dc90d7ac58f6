/*
 * Looks up a device's advertising identifier (OAID) and caches it in a static field and in
 * preferences, so it can be served from there on later calls. getOaid first checks the in-memory
 * value, then the stored preference. If neither passes StringUtils.hasRepeatedChars, it starts two
 * lookups on separate threads: one through a reflected MIIT SDK, and one routed by
 * Build.MANUFACTURER to a vendor-specific method. Those methods read the id from vendor content
 * providers, hidden system APIs reached by reflection, or bound vendor services. The bound
 * services are queried through OaidServiceConnection and hand-written Binder proxy classes.
 */
package com.pingan.papush.push.device;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.pingan.papush.base.PushLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * OAID工具类
 */
public class OAIDUtils {

    /**
     * Preference name used with the "tdid" key for every read and write of the stored id in
     * getOaid.
     */
    private static final String SP_NAME = "pref.oaid.key";
    /**
     * Longest wait, in milliseconds, for the MIIT SDK callback inside fetchMiitOaid.
     */
    private static final long FIRST_TIMEOUT = 3000;
    /**
     * Longest wait, in milliseconds, for both lookup threads in getOaid; it is 200 ms longer than
     * FIRST_TIMEOUT, so the MIIT thread can finish its own full wait first.
     */
    private static final long GLOBAL_TIMEOUT = 3200;

    /**
     * Shared across calls and threads; it is only read and written inside the synchronized
     * getOaid, so the class lock guards it.
     */
    private static String cachedOaid;

    /**
     * Synchronized, so concurrent callers wait for one lookup instead of starting several; the
     * call can block for up to GLOBAL_TIMEOUT. Returns the id, or an empty string when no source
     * yields a value that passes StringUtils.hasRepeatedChars.
     */
    public static synchronized String getOaid(Context context) {
        if (StringUtils.hasRepeatedChars(cachedOaid)) {
            return cachedOaid;
        }

        // Second tier: a value persisted by an earlier call lets later calls skip all vendor
        // lookups.
        cachedOaid = PreferenceUtils.getString3(context, "tdid", SP_NAME, "");
        if (StringUtils.hasRepeatedChars(cachedOaid)) {
            return cachedOaid;
        }

        // Slot 0 receives the MIIT result and slot 1 the manufacturer result; each thread writes
        // only its own slot.
        final String[] localOaid = new String[2];
        // Count of 2: each worker thread counts down once when its lookup returns, so await ends
        // early once both are done.
        CountDownLatch cd = new CountDownLatch(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                localOaid[0] = fetchMiitOaid(context);
                cd.countDown();
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                localOaid[1] = fetchOaidByManufacturer(context);
                cd.countDown();
            }
        }).start();

        try {
            // On timeout, await simply returns. A slot whose thread has not yet finished is still
            // null here and is treated as no result.
            cd.await(GLOBAL_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }

        // The MIIT result is preferred; the manufacturer result is used only when slot 0 fails the
        // check.
        if (StringUtils.hasRepeatedChars(localOaid[0])) {
            cachedOaid = localOaid[0];
            PreferenceUtils.putString(context, "tdid", SP_NAME, cachedOaid);
            return cachedOaid;
        } else if (StringUtils.hasRepeatedChars(localOaid[1])) {
            cachedOaid = localOaid[1];
            PreferenceUtils.putString(context, "tdid", SP_NAME, cachedOaid);
            return cachedOaid;
        } else {
            // When both lookups fail, an empty string is stored; the in-memory cache keeps
            // whatever value it already held.
            PreferenceUtils.putString(context, "tdid", SP_NAME, "");
        }
        return "";
    }

    /**
     * Returns the OAID reported through the MIIT SDK callback, or null. If the SDK is absent it
     * returns at once; otherwise it waits up to FIRST_TIMEOUT for the OnSupport callback.
     */
    private static String fetchMiitOaid(final Context context) {
        // Counted down by the OnSupport callback, by the missing-SDK branch or by the catch block,
        // so the await below ends without a full timeout in those cases.
        final CountDownLatch cd = new CountDownLatch(1);
        final String[] localOaid = new String[1];
        try {
            // Every SDK type is reached by name through reflection, so this class also runs when
            // the SDK is not on the classpath.
            if (ReflectUtils.classExists(
                    "com.bun.miitmdid.core.MdidSdkHelper")) {
                Class<?> listenerClass = ReflectUtils.forName(
                        "com.bun.miitmdid.interfaces.IIdentifierListener");
                if (listenerClass != null) {
                    // Looks up the static InitSdk(Context, boolean, listener) method; the listener
                    // parameter type is the reflected interface, so the argument must be a dynamic
                    // proxy.
                    Method initSdk = ReflectUtils.getMethod(
                            "com.bun.miitmdid.core.MdidSdkHelper",
                            "InitSdk", new Class<?>[]{Context.class, boolean.class, listenerClass});
                    if (initSdk != null) {
                        initSdk.setAccessible(true);
                        // Implements the SDK listener interface at runtime. Only OnSupport calls
                        // with at least two arguments are handled; every other call returns null.
                        InvocationHandler handler = new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method != null && "OnSupport".equals(method.getName()) &&
                                        args != null && args.length >= 2) {
                                    // The second OnSupport argument is taken as the id supplier;
                                    // it is only used after it is checked to be an IdSupplier.
                                    Object idSupplierI = args[1];
                                    Class<?> idSupplier = ReflectUtils.forName(
                                            "com.bun.miitmdid.interfaces.IdSupplier");
                                    if (idSupplierI != null && idSupplier.isAssignableFrom(idSupplierI.getClass())) {
                                        Method isSupport = ReflectUtils.getMethod(
                                                "com.bun.miitmdid.interfaces.IdSupplier",
                                                "isSupported");
                                        // The id is read only when the supplier reports
                                        // isSupported as true; otherwise slot 0 stays null.
                                        boolean support = (Boolean) ReflectUtils.invokeMethod(isSupport, idSupplierI);
                                        if (support) {
                                            Method getOAID = ReflectUtils.getMethod(
                                                    "com.bun.miitmdid.interfaces.IdSupplier",
                                                    "getOAID");
                                            localOaid[0] = (String) ReflectUtils.invokeMethod(getOAID, idSupplierI);
                                        }
                                    }
                                    // Counts down on every handled OnSupport call, whether or not
                                    // an id was read, so the waiting thread is released.
                                    cd.countDown();
                                }
                                return null;
                            }
                        };
                        Object instance = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                                new Class<?>[]{listenerClass}, handler);
                        // A static method, so the receiver is null. The callback may arrive on
                        // another thread; the latch below synchronizes the handoff of
                        // localOaid[0].
                        initSdk.invoke(null, context, true, instance);
                    }
                }
            } else {
                // SDK class absent: release the latch now so the await below does not wait the
                // full FIRST_TIMEOUT.
                cd.countDown();
            }
        } catch (Throwable e) {
            // Released on any reflective failure, so the await below returns immediately and the
            // slot is still null.
            cd.countDown();
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        try {
            // If InitSdk was found but never calls OnSupport, this waits the full 3000 ms and then
            // returns the unset slot.
            cd.await(FIRST_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return localOaid[0];
    }

    /**
     * Chooses a vendor lookup by matching the upper-cased manufacturer name against fixed groups
     * of names. Any unlisted name, including an empty one, falls to the Google Play services
     * lookup.
     */
    private static String fetchOaidByManufacturer(Context context) {
        // The vendor methods are instance methods because the inner OaidServiceConnection and
        // proxy classes need an enclosing instance.
        OAIDUtils deviceUtil = new OAIDUtils();
        String serial;
        // A fixed locale keeps the upper-casing the same whatever locale the device uses, so a
        // name such as "oneplus" always becomes "ONEPLUS".
        String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.CHINA);
        PushLog.debug("PAPush.OAIDUtils", "Mobile MANUFACTURER is : " + manufacturer);
        switch (manufacturer) {
            case "SAMSUNG":
                serial = deviceUtil.getSamsungOaid(context);
                break;
            case "HONOR":
            case "HUAWEI":
                serial = deviceUtil.getHuaweiOaid(context);
                break;
            case "XIAOMI":
            case "BLACKSHARK":
                serial = deviceUtil.getXiaomiOaid(context);
                break;
            case "VIVO":
                serial = deviceUtil.getVivoOaid(context);
                break;
            case "OPPO":
            case "ONEPLUS":
            case "REALME":
                serial = deviceUtil.getOppoOaid(context);
                break;
            case "MEIZU":
            case "ALPS":
                serial = deviceUtil.getMeizuOaid(context);
                break;
            case "ZTE":
            case "SSUI":
                serial = deviceUtil.getZteOaid(context);
                break;
            case "NUBIA":
                serial = deviceUtil.getNubiaOaid(context);
                break;
            case "LENOVO":
            case "MOTOROLA":
                serial = deviceUtil.getZuiOaid(context);
                break;
            case "FREEMEOS":
                serial = deviceUtil.getFreeMeOsOaid(context);
                break;
            case "ASUS":
                serial = deviceUtil.getAsusOaid(context);
                break;
            case "PRIZE":
                serial = deviceUtil.getKeyguardOaid(context);
                break;
            case "COOLPAD":
                serial = deviceUtil.getCoolpadOaid(context);
                break;
            default:
                serial = deviceUtil.getGmsOaid(context);
                break;
        }
        return serial;
    }

    /**
     * Binds the vendor device id service by explicit component and reads the id through
     * SamsungIdProxy. Returns null when binding fails or any step throws.
     */
    private String getSamsungOaid(Context context) {
        try {
            Intent oaidIntent = new Intent();
            oaidIntent.setClassName("com.samsung.android.deviceidservice",
                    "com.samsung.android.deviceidservice.DeviceIdService");
            OaidServiceConnection conn = new OaidServiceConnection();

            // bindService returns false when the service cannot be found or bound; in that case no
            // unbind is needed.
            if (context.bindService(oaidIntent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    // takeBinder blocks this worker thread until onServiceConnected delivers the
                    // binder.
                    SamsungIdProxy proxy = new SamsungIdProxy(conn.takeBinder());
                    return proxy.getOaid();
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    // Runs after the transaction finishes or fails, so each successful bind is
                    // released exactly once.
                    context.unbindService(conn);
                }
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    /**
     * Reads the id from a vendor content provider, and only on Android P or later when the system
     * property reports support. Returns null otherwise.
     */
    private String getVivoOaid(Context context) {
        String oaid = null;
        boolean isSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // SystemProperties is a hidden platform class, so it is reached by reflection;
                // get(key, default) returns "unknown" when the property is unset.
                final Class<?> clz = Class.forName("android.os.SystemProperties");
                final Method get = clz.getMethod("get", String.class, String.class);
                final String isIdentifierIDSyb = (String) get.invoke(clz,
                        "persist.sys.identifierid.supported", "unknown");
                // Only the exact string "1" enables the query; any other value, including
                // "unknown", leaves isSupported false.
                if ("1".equals(isIdentifierIDSyb)) {
                    isSupported = true;
                }
            } catch (Throwable e) {
                PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
            }
            if (isSupported) {
                Cursor idCursor = null;
                try {
                    final Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
                    idCursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (idCursor != null && idCursor.moveToNext()) {
                        // Only the first row's "value" column is read; an empty cursor leaves oaid
                        // null.
                        oaid = idCursor.getString(idCursor.getColumnIndex("value"));
                    }
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    if (idCursor != null) {
                        idCursor.close();
                    }
                }
            }
        }
        return oaid;
    }

    /**
     * Binds the vendor service and asks it isSupported before reading the id, so a service that
     * reports no support yields null.
     */
    private String getZuiOaid(Context context) {
        try {
            Intent gsaIntent = new Intent();
            gsaIntent.setClassName("com.zui.deviceidservice",
                    "com.zui.deviceidservice.DeviceidService");
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(gsaIntent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    ZuiIdProxy proxy = new ZuiIdProxy(conn.takeBinder());
                    if (proxy.isSupported()) {
                        return proxy.getOaid();
                    }
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    context.unbindService(conn);
                }
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    /**
     * Builds an intent with both the ACCESS_DID action and an explicit component, then binds it.
     * The id is read through AsusIdProxy only when the service reports support.
     */
    private String getAsusOaid(Context context) {
        try {
            Intent intent1 = new Intent("com.asus.msa.action.ACCESS_DID");
            ComponentName cm = new ComponentName(
                    "com.asus.msa.SupplementaryDID",
                    "com.asus.msa.SupplementaryDID.SupplementaryDIDService");
            // Copies the action-only intent, then adds the component, so the bound intent carries
            // both.
            Intent intent = new Intent(intent1);
            intent.setComponent(cm);
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    AsusIdProxy proxy = new AsusIdProxy(conn.takeBinder());
                    if (proxy.isSupported()) {
                        return proxy.getOaid();
                    }
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    context.unbindService(conn);
                }
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    /**
     * Sends this app's package name to the vendor service, which returns the id for that package.
     * A blank package name returns null before anything is bound.
     */
    private String getCoolpadOaid(Context context) {
        String packageName = context.getPackageName();
        if (StringUtils.isBlank(packageName)) {
            return null;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coolpad.deviceidsupport",
                "com.coolpad.deviceidsupport.DeviceIdService"));
        OaidServiceConnection serviceConnection = new OaidServiceConnection();
        boolean bound = false;
        try {
            // The assignment inside the condition records the bind result, so the finally block
            // below can test it.
            if (bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                CoolpadIdProxy idProvider = new CoolpadIdProxy(serviceConnection.takeBinder());
                return idProvider.getOaidForPackage(packageName);
            }
            return null;
        } catch (Throwable e2) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e2.toString());
            return null;
        } finally {
            // Only a connection that was bound can be unbound.
            if (bound) {
                context.unbindService(serviceConnection);
            }
        }
    }

    /**
     * Queries the OpenID service, which requires the caller's package name and the SHA-1 digest of
     * its signing certificate. The id type requested is "OUID".
     */
    private String getOppoOaid(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is absent; the outer catch logs it and
            // the method returns null.
            PackageInfo pi = pm.getPackageInfo("com.heytap.openid", 0);
            if (pi == null) return null;
            // A versionCode below 1 is rejected before any bind is attempted.
            if (pi.versionCode < 1) return null;

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.heytap.openid",
                    "com.heytap.openid.IdentifyService"));
            intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    HeytapIdProxy proxy = new HeytapIdProxy(conn.takeBinder());
                    // getSignatureDigest may return a hex string, null or an empty string; each is
                    // passed through to the service as-is.
                    return proxy.getOaid(
                            context.getPackageName(),
                            getSignatureDigest(context),
                            "OUID");
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    context.unbindService(conn);
                }
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Tries the system settings first and falls back to binding the open-device service in the HMS
     * package chosen by getHmsPackageName.
     */
    private String getHuaweiOaid(final Context context) {
        // The settings path is skipped below Android N; on those versions only the service path is
        // tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                String oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
                String isTrackLimited = Settings.Global.getString(context.getContentResolver(), "pps_track_limit");
                // Returns the settings value only when both the id and the track-limit entries are
                // non-empty.
                if (!TextUtils.isEmpty(oaid) && !TextUtils.isEmpty(isTrackLimited)) {
                    return oaid;
                }
            } catch (Throwable e) {
                PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
            }
        }
        try {
            Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
            // The package is the first of the candidate HMS packages found installed; if none is
            // found it defaults to the first candidate.
            intent.setPackage(getHmsPackageName(context));
            OaidServiceConnection conn = new OaidServiceConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    UodisIdProxy proxy = new UodisIdProxy(conn.takeBinder());
                    if (!proxy.isSupported()) {
                        return proxy.getOaid();
                    }
                } catch (Throwable e) {
                    PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                } finally {
                    context.unbindService(conn);
                }
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Instantiates a platform id provider class by reflection and calls its getOAID(Context); any
     * failure, including a missing class, returns null.
     */
    private String getXiaomiOaid(Context context) {
        try {
            Class<?> clz = Class.forName("com.android.id.impl.IdProviderImpl");
            if (clz == null) {
                return null;
            }
            // newInstance requires a public no-argument constructor, otherwise it throws and is
            // caught below.
            Object o = clz.newInstance();
            Method method = clz.getMethod("getOAID", Context.class);
            if (method == null) {
                return null;
            }
            Object oaid = method.invoke(o, context);
            if (oaid != null) return oaid.toString();
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Calls the "getOAID" method of a vendor content provider. The reply bundle is trusted only
     * when its "code" is 0.
     */
    private String getNubiaOaid(Context context) {
        try {
            Uri uri = Uri.parse("content://cn.nubia.identity/identity");
            Bundle bundle = null;
            // On API 17 and later an unstable client is used, so a crash in the provider's process
            // is reported as an error instead of affecting this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                if(client != null) {
                    bundle = client.call("getOAID", null, null);
                    // ContentProviderClient.close exists from API 24; earlier versions must use
                    // release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        client.close();
                    } else {
                        client.release();
                    }
                }
            } else {
                bundle = context.getContentResolver().call(uri, "getOAID", null, null);
            }

            if (null != bundle) {
                // A missing "code" reads as -1 and is rejected; with code 0, a missing "id" yields
                // an empty string rather than null.
                if (bundle.getInt("code", -1) == 0) {
                    return bundle.getString("id", "");
                }
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Fallback for manufacturers that have no case of their own; it reads the id from the Google
     * Play services advertising id service. Being protected, a subclass can replace it.
     */
    protected String getGmsOaid(Context context) {
        try {
            OaidServiceConnection conn = new OaidServiceConnection();
            // Implicit action restricted to the Google Play services package, so only that
            // package's service can be bound.
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    GmsIdProxy proxy = new GmsIdProxy(conn.takeBinder());
                    return proxy.getOaid();
                } finally {
                    // There is no inner catch: a transaction failure is logged by the outer catch,
                    // after the service has been unbound.
                    context.unbindService(conn);
                }
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Builds the vendor identify manager through its Context constructor and calls getOAID, both
     * through reflection with access checks off.
     */
    private String getZteOaid(Context context) {
        try {
            Class<?> clz = Class.forName("android.app.ZteDeviceIdentifyManager");
            if (clz == null) {
                return null;
            }
            // getDeclaredConstructor throws when no such constructor exists, so the failure is
            // caught below rather than returning null.
            Constructor<?> con = clz.getDeclaredConstructor(Context.class);
            if (con == null) {
                return null;
            }
            con.setAccessible(true);
            // The application context is used both here and in the call below.
            Object obj = con.newInstance(context.getApplicationContext());
            if (obj == null) {
                return null;
            }
            Method method = clz.getDeclaredMethod("getOAID", Context.class);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            Object result = method.invoke(obj, context.getApplicationContext());
            if (result != null) return (String) result;
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Binds the vendor creator service only after confirming its package is installed, and reads
     * the id with CreatorIdProxy.
     */
    private String getFreeMeOsOaid(Context context) {
        // When the package is missing, isPackageInstalled logs the lookup error and this returns
        // null without trying to bind.
        if (!isPackageInstalled(context, "com.android.creator")) {
            return null;
        }
        Intent oaidIntent = new Intent("android.service.action.msa");
        oaidIntent.setPackage("com.android.creator");
        OaidServiceConnection conn = new OaidServiceConnection();

        if (context.bindService(oaidIntent, conn, Context.BIND_AUTO_CREATE)) {
            try {
                CreatorIdProxy proxy = new CreatorIdProxy(conn.takeBinder());
                return proxy.getOaid();
            } catch (Throwable e) {
                PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
            } finally {
                context.unbindService(conn);
            }
        }
        return null;
    }

    /**
     * Calls a method named obtainOaid on the KeyguardManager by reflection; getDeclaredMethod
     * throws when the method is absent, and that is caught and logged.
     */
    private String getKeyguardOaid(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null) {
                return null;
            }
            Method method = keyguardManager.getClass().getDeclaredMethod("obtainOaid");
            if (method == null) {
                return null;
            }
            Object object = method.invoke(keyguardManager);
            if (object != null) return (String) object;
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return null;
    }

    /**
     * Queries the vendor OpenID provider, passing "oaid" as the selection argument, and reads the
     * "value" column of the first row.
     */
    private String getMeizuOaid(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
            // The selection string is null, so the id name is passed only in the selection
            // arguments.
            cursor = context.getContentResolver().query(uri, null, null, new String[]{"oaid"}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex("value");
                // getColumnIndex returns -1 when the column is absent; that case returns null
                // instead of reading a bad index.
                if (index >= 0) {
                    return cursor.getString(index);
                }
                return null;
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the lower-case hex SHA-1 of this app's first signing certificate, 40 characters for
     * a 20-byte digest. Returns an empty string for an empty package name or a thrown error, and
     * null for other missing data.
     */
    private String getSignatureDigest(Context context) {
        String pkgName = context.getPackageName();
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }

        PackageManager pm = context.getPackageManager();
        try {
            // GET_SIGNATURES fills pi.signatures; only index 0 is used when several certificates
            // are present.
            PackageInfo pi = pm.getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
            if (pi == null) {
                return null;
            }
            Signature[] ss = pi.signatures;

            if (ss != null && ss.length != 0) {
                Signature signature = ss[0];
                if (signature == null) {
                    return null;
                } else {
                    byte[] signaturesArray = signature.toByteArray();
                    if (signaturesArray != null && signaturesArray.length != 0) {
                        // Android supports the "SHA1" algorithm name; an unknown name throws and
                        // is caught below, returning an empty string.
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                        if (messageDigest == null) {
                            return null;
                        }
                        byte[] digestBytes = messageDigest.digest(signaturesArray);
                        if (digestBytes != null && digestBytes.length != 0) {
                            StringBuilder builder = new StringBuilder();

                            for (int i = 0; i < digestBytes.length; ++i) {
                                // (b & 255) | 256 sets bit 8, so toHexString always yields three
                                // digits and substring(1, 3) keeps two with a leading zero.
                                // Example: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives
                                // 511, "1ff", then "ff".
                                String hex = Integer.toHexString(digestBytes[i] & 255 | 256);
                                builder.append(hex.substring(1, 3));
                            }

                            return builder.toString();
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return "";
    }

    /**
     * Checks the candidate packages in order: com.huawei.hwid, then com.huawei.hms, then
     * com.huawei.hwid.tv. If none is available it keeps com.huawei.hwid.
     */
    private static String getHmsPackageName(Context ctx) {
        String pkgName = "com.huawei.hwid";
        if (!isPackageAvailable(ctx, "com.huawei.hwid")) {
            if (isPackageAvailable(ctx, "com.huawei.hms")) {
                pkgName = "com.huawei.hms";
            } else if (isPackageAvailable(ctx, "com.huawei.hwid.tv")) {
                pkgName = "com.huawei.hwid.tv";
            }
        }
        return pkgName;
    }

    /**
     * True when the package manager knows the package; errors and null inputs count as not
     * available.
     */
    private static boolean isPackageAvailable(Context ctx, String packageName) {
        return getPackageInfoOrNull(ctx, packageName) != null;
    }

    private static PackageInfo getPackageInfoOrNull(Context ctx, String packageName) {
        if (!TextUtils.isEmpty(packageName) && ctx != null) {
            try {
                PackageManager pm = ctx.getPackageManager();
                if (pm != null) {
                    // GET_META_DATA is the only flag requested; the result is used only to test
                    // presence.
                    return pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Like isPackageAvailable, but it logs the lookup failure, so a package that is not installed
     * produces an error log entry.
     */
    private static boolean isPackageInstalled(Context ctx, String pkg) {
        PackageInfo pi = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(pkg, 0);
        } catch (Throwable e) {
            PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
        }
        return pi != null;
    }

    /**
     * Turns the asynchronous onServiceConnected callback into a blocking handoff. The binding
     * thread calls bindService, then takeBinder, which waits until the main-thread callback
     * supplies the binder. Each instance may be taken from once.
     */
    private class OaidServiceConnection implements ServiceConnection {
        /**
         * Set by the first takeBinder call; a second call on the same connection throws
         * IllegalStateException.
         */
        boolean bound;
        /**
         * Capacity 1 holds the one binder between the callback thread and the waiting thread.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private OaidServiceConnection() {
            bound = false;
            binderQueue = new LinkedBlockingQueue(1);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks while the queue already holds a binder; an interrupt drops the binder
                // silently.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        /**
         * Blocks with no timeout until a binder is queued, so the caller's thread waits as long as
         * the service takes to connect.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.bound) {
                throw new IllegalStateException();
            } else {
                this.bound = true;
                return this.binderQueue.take();
            }
        }
    }

    // -- Proxy classes --

    private class AsusIdProxy implements IInterface {
        /**
         * Each proxy below writes the service's interface token, then makes a synchronous transact
         * with flags 0 and waits for the reply. readException rethrows any remote exception, and
         * both parcels are recycled in finally.
         */
        private IBinder remote;

        AsusIdProxy(IBinder object) {
            this.remote = object;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1 returns an int reply; any nonzero value means true.
         */
        public boolean isSupported() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean result;
            try {
                _data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                // Without the interface token written first, the remote stub rejects the call.
                this.remote.transact(1, _data, _reply, 0);
                _reply.readException();
                result = 0 != _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }

        /**
         * Transaction code 3 returns the id string; the caller invokes it only after isSupported
         * returns true.
         */
        public String getOaid() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
                _data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                this.remote.transact(3, _data, _reply, 0);
                _reply.readException();
                result = _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }
    }

    /**
     * Proxy for the vendor device id interface; there, code 1 reads the id and code 3 reads the
     * support flag.
     */
    private class ZuiIdProxy implements IInterface {
        private IBinder remote;

        ZuiIdProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1 returns the id string, which may be null if the service writes none.
         */
        public String getOaid() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
                _data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                this.remote.transact(1, _data, _reply, 0);
                _reply.readException();
                result = _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }

        /**
         * Transaction code 3 returns an int reply, where zero maps to false and anything else to
         * true.
         */
        public boolean isSupported() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean result;
            try {
                _data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                this.remote.transact(3, _data, _reply, 0);
                _reply.readException();
                int res = _reply.readInt();
                result = res != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }
    }

    /**
     * Unlike most proxies here, it catches errors itself and returns null, so its callers see null
     * rather than an exception.
     */
    private class SamsungIdProxy implements IInterface {
        private final IBinder remote;

        SamsungIdProxy(IBinder object) {
            this.remote = object;
        }

        /**
         * Transaction code 1 returns the id string; any failure is logged here and null is
         * returned.
         */
        public String getOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Throwable e) {
                PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Proxy for the open-device identifier service; code 1 reads the id and code 2 reads an int
     * flag.
     */
    private class UodisIdProxy implements IInterface {
        private IBinder remote;

        private UodisIdProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1 returns the id string and rethrows remote errors to the caller.
         */
        public String getOaid() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
                _data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                this.remote.transact(1, _data, _reply, 0);
                _reply.readException();
                result = _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }

        /**
         * Transaction code 2 returns an int reply, where nonzero maps to true.
         */
        public boolean isSupported() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean result;
            try {
                _data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                this.remote.transact(2, _data, _reply, 0);
                _reply.readException();
                result = 0 != _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }
    }

    /**
     * Static, since it needs no enclosing instance; it rethrows failures, which getGmsOaid's outer
     * catch logs.
     */
    private static final class GmsIdProxy implements IInterface {
        private IBinder remote;

        public GmsIdProxy(IBinder iBinder) {
            this.remote = iBinder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1 returns the advertising id string.
         */
        public String getOaid() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
                _data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, _data, _reply, 0);
                _reply.readException();
                result = _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }
    }

    /**
     * Differs from the other proxies because the request carries an argument: the caller's package
     * name.
     */
    public static class CoolpadIdProxy implements IInterface {
        private final IBinder remote;

        public CoolpadIdProxy(IBinder object) {
            this.remote = object;
        }

        /**
         * Transaction code 2; the package name is written after the token, in the order the remote
         * side reads it. Failures return null.
         */
        public String getOaidForPackage(String packageName) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                // The argument must follow the interface token.
                data.writeString(packageName);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Throwable e) {
                PushLog.error("PAPush.OAIDUtils", "error: " + e.toString());
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }
            return result;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * The three string arguments are written in a fixed order after the token, and the remote side
     * reads them in that same order.
     */
    private class HeytapIdProxy implements IInterface {
        private IBinder remote;

        HeytapIdProxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1; any failure, including a remote exception, returns null without
         * logging.
         */
        public String getOaid(String packageName, String signatureDigest, String idType) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
                // The write order of the token, package name, digest and id type must not change.
                _data.writeInterfaceToken("com.heytap.openid.IOpenID");
                _data.writeString(packageName);
                _data.writeString(signatureDigest);
                _data.writeString(idType);
                this.remote.transact(1, _data, _reply, 0);
                _reply.readException();
                result = _reply.readString();
            } catch (Throwable e) {
                return null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            return result;
        }
    }

    /**
     * Proxy for the creator ids supplier service; errors return null without logging.
     */
    public static final class CreatorIdProxy implements IInterface {
        private IBinder remote;

        public CreatorIdProxy(IBinder object) {
            this.remote = object;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 3 returns the id string; any throwable, including a remote exception,
         * yields null.
         */
        public String getOaid() {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken("com.android.creator.IdsSupplier");
                // A synchronous call: flags 0 makes transact wait for the reply before
                // readException runs.
                this.remote.transact(3, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Throwable e) {
                return null;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return result;
        }
    }
}
