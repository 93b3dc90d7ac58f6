/*
 * Runs the app interactively: JUnit runs only the session test under Robolectric, which starts the
 * local servers and the launcher activity, then reads one command per line from stdin until quit
 * or end of input. Each command returns a time span that settle spends driving the main looper in
 * 20 ms steps. In each step it turns started intents into activities on its own back stack, runs
 * started services, ends finished activities, updates the system task list and prints new server
 * requests. printScreen then prints the visible views with numbers. The stack, the home flag and
 * the shown list are shared between these steps: tap and link index into the last printed screen,
 * and home and close change the stack and flag that settle and tasks rely on.
 */
package com.obtarel.wzl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtarel.captcha.MapUtil;
import com.pingan.pad.skyeye.data.ApiConstants;
import com.pingan.papush.push.PushTestSupport;
import com.pingan.papush.push.ShadowLocalServerSocket;
import com.pingan.papush.push.util.PushUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import localserver.AnalyticsServer;
import localserver.CaptchaServer;
import localserver.CollectorServer;
import localserver.PushServer;
import localserver.TrackingServer;

/**
 * The run command (README): starts the app as Android would, under Robolectric, with the local
 * servers of stubs/localserver, then reads commands from stdin. After each it prints the screen
 * (numbered views); each native call's result, each event JS receives and each request the local
 * servers receive print as they come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalServerSocket.class)
public class Run {
    /**
     * The usage line, printed at start and for any unknown command.
     */
    private static final String HELP = "commands: tap N | link N [K] | back | call Module.method [JSON args, comma-separated] | "
            + "intent .Activity [{extras}] | broadcast action [{extras}] | push {message} | home | close | wait [seconds] | screen | quit";
    /**
     * The app's activities in start order; the last one is in front unless home is set. settle
     * adds activities and removes finished ones, and close empties the list.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The views numbered on the last printed screen: entry N-1 is view [N], which tap and link
     * refer to; each printScreen rebuilds it.
     */
    private final List<View> shown = new ArrayList<>();
    /**
     * Holds one controller per service class name, so a second start delivers another
     * onStartCommand to the same instance instead of creating a new one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final TrackingServer tracking = new TrackingServer();
    private final CollectorServer collector = new CollectorServer();
    private final PushServer push = new PushServer();
    private final CaptchaServer captcha = new CaptchaServer();
    private final AnalyticsServer analytics = new AnalyticsServer(ApiConstants.PAYLOAD_KEY);
    /** How many of each server's received requests were printed; whether the device was connected. */
    private final int[] printed = new int[5];
    /**
     * Only changes in push.isConnected print a line, so this starts false and flips with each
     * printed change.
     */
    private boolean connected;
    /** The home screen is in front, the app's task behind it. */
    private boolean home;
    private Application app;
    /**
     * The last printed screen text plus the stack's string form, or null so that the next screen
     * prints even if nothing changed.
     */
    private String lastScreen;

    /**
     * Turns off Robolectric's preinstrumented jars and runs only the session method through
     * JUnitCore, so Robolectric's runner sets up the Android environment. Any failure's stack
     * trace is printed, and the process exits with 0 in every case; the shutdown hook marks the
     * end of the process.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("[process ended]")));
        for (Failure failure : new JUnitCore().run(Request.method(Run.class, "session")).getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(0);
    }

    @Test
    public void session() throws Exception {
        // Each server is started through its start method by reflection; one whose start throws is
        // reported and left out, so only the started ones are stopped at the end.
        List<Object> servers = new ArrayList<>();
        for (Object server : new Object[] {captcha, analytics, push, tracking, collector}) {
            try {
                server.getClass().getMethod("start").invoke(server);
                servers.add(server);
            } catch (InvocationTargetException e) {
                System.out.println(server.getClass().getSimpleName() + " not started: " + e.getCause());
            }
        }
        // Every event the native side emits to JS is printed as it arrives.
        DeviceEventManagerModule.JS_LISTENERS.add((name, data) -> System.out.println("event " + name + " " + data));
        app = RuntimeEnvironment.getApplication();
        // What installing does on a device: the manifest's normal permissions are granted; the device trusts the analytics server's certificate.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // The certificate is installed only when the analytics server actually started.
        if (servers.contains(analytics)) {
            analytics.installCertificate();
        }
        PushTestSupport.withoutOaidServices();
        // Frames come as the clock moves (a free-running Choreographer moves the clock itself).
        ShadowChoreographer.setPaused(true);
        System.out.println(HELP);
        // The launcher activity is started directly as the bottom of the stack, and the app then
        // gets 500 ms to work before the first screen prints.
        stack.add(AppHost.start(AppHost.launchIntent()));
        settle(500);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each line is split once, at the first space, into the command and its argument; after
        // quit or end of input the started servers are stopped.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] cmd = line.trim().split(" ", 2);
            try {
                // A failing command prints an error line and the loop goes on. For reflective
                // calls the underlying cause is printed, and settle is skipped because command
                // threw before returning.
                settle(command(cmd[0], cmd.length > 1 ? cmd[1].trim() : ""));
            } catch (InvocationTargetException e) {
                System.out.println("error " + e.getCause());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
        for (Object server : servers) {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    /** Does one command; returns how long to let the app work before the screen is shown. */
    private long command(String name, String arg) throws Exception {
        // Splits the argument once more, into its first word and the rest, which link, call,
        // intent and broadcast use.
        String[] args = arg.split(" ", 2);
        switch (name) {
            case "tap":
                // N is 1-based, matching the numbers printScreen gave; a number outside the list
                // throws and is printed as an error.
                shown.get(Integer.parseInt(arg) - 1).performClick();
                return 500;
            case "link":
                TextView view = (TextView) shown.get(Integer.parseInt(args[0]) - 1);
                Spanned text = (Spanned) view.getText();
                // K picks the K-th clickable span of the text, counting from 1 and defaulting to
                // the first; its onClick runs as a tap on that link would.
                text.getSpans(0, text.length(), ClickableSpan.class)[args.length > 1 ? Integer.parseInt(args[1]) - 1 : 0].onClick(view);
                return 500;
            case "back":
                // Back goes to the top dialog over the front activity when one is showing, and to
                // the front activity otherwise.
                List<Dialog> dialogs = dialogs();
                if (!dialogs.isEmpty()) {
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else {
                    stack.get(stack.size() - 1).get().onBackPressed();
                }
                return 500;
            case "call":
                // Everything after the Module.method word is a comma-separated JSON list, which
                // call wraps in brackets.
                call(args[0], args.length > 1 ? args[1] : "");
                return 1000;
            case "intent":
                // A name starting with a dot is taken relative to the app's package, so
                // .MainActivity becomes <package>.MainActivity; NEW_TASK is added as a start from
                // outside an activity needs, and settle then picks up the recorded intent.
                app.startActivity(extras(new Intent().setClassName(app, args[0].startsWith(".") ? app.getPackageName() + args[0] : args[0]), args)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return 500;
            case "push":
                // The push server sends the message to the device id this app registered under.
                push.send(PushUtil.getDvId(app), app.getPackageName(), arg);
                return 1000;
            case "home":
                // Only the front activity is paused and stopped, and only once; repeating home
                // changes nothing.
                if (!stack.isEmpty() && !home) {
                    stack.get(stack.size() - 1).pause().stop();
                    home = true;
                    // The app's UI has left the screen.
                    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
                }
                return 500;
            case "close":
                // The user removes the app's task: its activities end (the process stays).
                for (int i = stack.size() - 1; i >= 0; i--) {
                    (i == stack.size() - 1 && !home ? stack.get(i).pause().stop() : stack.get(i)).destroy();
                }
                // The front activity was paused and stopped before being destroyed unless home had
                // already done that, since the ones behind were stopped when they were covered;
                // home is cleared because no task is left.
                stack.clear();
                home = false;
                return 500;
            case "broadcast":
                // The broadcast is limited to the app's package and carries the extras from the
                // optional JSON.
                app.sendBroadcast(extras(new Intent(args[0]).setPackage(app.getPackageName()), args));
                return 500;
            case "screen":
                // Clearing lastScreen makes printScreen print even an unchanged screen.
                lastScreen = null;
                return 0;
            case "wait":
                // Waits 3 s by default, or the given number of whole seconds.
                return 1000L * (arg.isEmpty() ? 3 : Integer.parseInt(arg));
            default:
                System.out.println(HELP);
                return 0;
        }
    }

    /**
     * Copies a JSON object's entries into intent extras. Integer and Boolean values keep their
     * types; anything else, doubles and nested JSON included, goes in as its string form. For
     * example {"n":2,"f":true,"s":1.5} puts int 2, boolean true and the string "1.5". Without a
     * second word there are no extras.
     */
    private static Intent extras(Intent intent, String[] args) throws Exception {
        JSONObject extras = new JSONObject(args.length > 1 ? args[1] : "{}");
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        return intent;
    }

    /** What the JS bundle does: NativeModules[module][method](...args), a Promise where the method takes one. */
    private void call(String target, String json) throws Exception {
        // The target is Module.method. The module is looked up by its JS name on the React host,
        // and a missing module or method prints an error line.
        String[] name = target.split("\\.");
        NativeModule module = ((ReactApplication) app).getReactNativeHost().getNativeModule(name[0]);
        JSONArray args = new JSONArray("[" + json + "]");
        for (Method method : module == null ? new Method[0] : module.getClass().getMethods()) {
            // The first public method with that name and the @ReactMethod annotation is used;
            // overloads are not told apart.
            if (method.getName().equals(name[1]) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] values = new Object[method.getParameterCount()];
                // i walks the Java parameters and j the JSON arguments. A Promise parameter uses
                // no JSON argument, so getSparta(Promise) needs none. Surplus JSON arguments are
                // ignored, while too few make args.get throw.
                for (int i = 0, j = 0; i < values.length; i++) {
                    if (method.getParameterTypes()[i] == Promise.class) {
                        values[i] = promise(target);
                    } else {
                        Object value = args.get(j++);
                        // JSON objects become WritableMaps, as JS maps would, and JSON null
                        // becomes null. Strings, numbers and booleans pass as org.json gives them;
                        // a value the parameter cannot take makes invoke throw, which the command
                        // loop prints.
                        values[i] = value instanceof JSONObject ? MapUtil.toWritableMap(MapUtil.toMap((JSONObject) value))
                                : value == JSONObject.NULL ? null : value;
                    }
                }
                method.invoke(module, values);
                return;
            }
        }
        System.out.println("error no method " + target);
    }

    /**
     * Prints how the call settled, tagged with Module.method.
     */
    private static Promise promise(String target) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("result " + target + " resolve " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("result " + target + " reject " + code + " " + message);
            }
        };
    }

    /** Lets the app work for a while as Android would: runs the main looper, starts and ends activities, runs services. */
    private void settle(long millis) throws Exception {
        // Runs at least one round even for 0 ms. Each round moves the main looper's clock forward
        // by 20 ms and sleeps 20 ms of real time, so work on other threads, such as the servers,
        // can progress between rounds.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric records startActivity and startService calls instead of carrying them
            // out; each round takes at most one started activity and one started service.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getExtras() != null) {
                System.out.println("started " + next.getComponent().getShortClassName() + " with " + next.getExtras());
            }
            // With the app behind home, an intent with the launcher category restarts and resumes
            // the front activity instead of starting a new one.
            if (next != null && home && next.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                // The launcher's intent brings the app's task forward as it was.
                home = false;
                stack.get(stack.size() - 1).restart().resume();
            } else if (next != null) {
                // Any other intent pauses and stops the front activity, unless home already did,
                // and starts the new activity on top; this also brings the app forward from home.
                if (!stack.isEmpty() && !home) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                home = false;
                stack.add(AppHost.start(next));
            }
            // The first start of a service class creates it, and later starts reuse it;
            // startCommand gets the number of known services as its start id.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                ServiceController<? extends Service> running = services.get(service.getComponent().getClassName());
                if (running == null) {
                    running = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                    services.put(service.getComponent().getClassName(), running);
                }
                running.withIntent(service).startCommand(0, services.size());
            }
            // Finished activities are removed from the top down. The front one is paused, stopped
            // and destroyed, and the one below it is restarted and resumed. One further down was
            // already stopped, so it is only destroyed. After the removal, i == stack.size() means
            // it was the last entry.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    if (i == stack.size()) {
                        finished.pause().stop().destroy();
                        if (i > 0) {
                            stack.get(i - 1).restart().resume();
                        }
                    } else {
                        finished.destroy();
                    }
                }
            }
            // The task list and the server output are refreshed every round, so code checking the
            // running tasks sees the current state.
            tasks();
            printServers();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        printScreen();
    }

    /** What the system reports as the running tasks: the app's task, behind the home screen's after "home". */
    private void tasks() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (home) {
            // The launcher's task is listed first, because the most recent task comes first.
            tasks.add(task(new ComponentName("com.android.launcher", "Home"), null));
        }
        if (!stack.isEmpty()) {
            // Gives one task for the app, with the bottom of the stack as base and the front
            // activity as top; with two activities on the stack, the base is the first and the top
            // the second.
            tasks.add(task(stack.get(0).get().getComponentName(), stack.get(stack.size() - 1).get().getComponentName()));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    private static ActivityManager.RunningTaskInfo task(ComponentName base, ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = base;
        task.topActivity = top == null ? base : top;
        return task;
    }

    /** Prints what the local servers received since last time, one line a request. */
    private void printServers() throws Exception {
        // Each loop prints the requests past its count in printed and then advances the count, so
        // every request prints once; the slots hold config, uploads, collector, push and captcha
        // in that order.
        for (; printed[0] < tracking.configRequests.size(); printed[0]++) {
            System.out.println("server tracking appConfig");
        }
        for (; printed[1] < tracking.uploads.size(); printed[1]++) {
            StringBuilder events = new StringBuilder("server tracking dataCollect");
            // The upload's data field is a JSON array held in a string, so it is parsed twice.
            // Each event prints its id, its userAcc when present, and its ext, which is cut to 60
            // characters plus an ellipsis when longer.
            for (JsonElement event : JsonParser.parseString(JsonParser.parseString(tracking.uploads.get(printed[1]))
                    .getAsJsonObject().get("data").getAsString()).getAsJsonArray()) {
                JsonObject fields = event.getAsJsonObject();
                events.append("  ").append(fields.get("eventID").getAsString()).append(fields.has("userAcc") ? " userAcc=" + fields.get("userAcc").getAsString() : "")
                        .append(fields.has("ext") ? " " + fields.get("ext").getAsString().replaceAll("(.{60}).+", "$1…") : "");
            }
            System.out.println(events);
        }
        for (; printed[2] < collector.received.size(); printed[2]++) {
            StringBuilder line = new StringBuilder("server collector " + collector.received.get(printed[2]).path);
            // Only /upload requests carry events, under udr.d[i].e; for other paths only the path
            // prints.
            JSONArray data = collector.received.get(printed[2]).path.startsWith("/upload")
                    ? collector.received.get(printed[2]).json().getJSONObject("udr").getJSONArray("d") : new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONArray events = data.getJSONObject(i).optJSONArray("e");
                for (int j = 0; events != null && j < events.length(); j++) {
                    // Each event's kind, with its name ("n", "en"), address ("ru") or type ("t").
                    JSONObject value = events.getJSONObject(j).getJSONObject("v");
                    line.append("  ").append(events.getJSONObject(j).getString("k"));
                    // Only the first of these keys present in the event's value is printed, and t
                    // is labelled t=.
                    for (String key : new String[] {"n", "en", "ru", "t"}) {
                        if (value.has(key)) {
                            line.append(key.equals("t") ? " t=" : " ").append(value.get(key));
                            break;
                        }
                    }
                }
            }
            System.out.println(line);
        }
        // The loop runs until takeUpload(0) returns null. Each line lists every session event's id
        // and label and counts the items that carry an error.
        for (Object upload; (upload = analytics.takeUpload(0)) != null; ) {
            StringBuilder line = new StringBuilder("server analytics");
            int errors = 0;
            for (Object item : (List<?>) ((Map<?, ?>) upload).get("items")) {
                Map<?, ?> session = (Map<?, ?>) ((Map<?, ?>) item).get("session");
                for (Object event : session == null || session.get("events") == null ? new ArrayList<>() : (List<?>) session.get("events")) {
                    line.append("  ").append(((Map<?, ?>) event).get("id")).append(" ").append(((Map<?, ?>) event).get("label"));
                }
                errors += ((Map<?, ?>) item).get("error") == null ? 0 : 1;
            }
            System.out.println(line.append("  errors ").append(errors));
        }
        for (; printed[3] < push.requests.size(); printed[3]++) {
            System.out.println("server push " + push.requests.get(printed[3]).path + " " + push.requests.get(printed[3]).params);
        }
        for (; printed[4] < captcha.received.size(); printed[4]++) {
            System.out.println("server captcha " + captcha.received.get(printed[4]));
        }
        // Prints a line only when the push connection state differs from the last one printed.
        if (connected != push.isConnected(PushUtil.getDvId(app))) {
            connected = !connected;
            System.out.println("server push " + (connected ? "connected" : "disconnected") + " " + PushUtil.getDvId(app));
        }
    }

    /** Prints the screen when it changed since it was last printed. */
    private void printScreen() {
        shown.clear();
        StringBuilder screen = new StringBuilder();
        // With no activity, or with the app behind home, only a home line prints and shown stays
        // empty, so tap has nothing to refer to.
        if (stack.isEmpty() || home) {
            screen.append(stack.isEmpty() ? "screen: home (no activity of the app)\n" : "screen: home (the app in the background)\n");
        } else {
            Activity top = stack.get(stack.size() - 1).get();
            screen.append("screen: ").append(top.getClass().getSimpleName()).append('\n');
            // The front activity's views print first, then each dialog over it, so the numbering
            // goes on through the dialogs.
            print(top.getWindow().getDecorView(), screen);
            for (Dialog dialog : dialogs()) {
                print(dialog.getWindow().getDecorView(), screen.append(" dialog:\n"));
            }
        }
        // The key includes the stack's string form, so a change of activities prints the screen
        // even when the text stayed the same.
        String key = screen.toString() + stack;
        if (!key.equals(lastScreen)) {
            lastScreen = key;
            System.out.print(screen);
        }
    }

    /**
     * Walks the view tree depth first and skips a view that is not VISIBLE together with its
     * children. Web views, React roots, check boxes and text views with text get a number. Check
     * boxes show [x] or [ ], buttons show as <text>, text with a click listener gets "(tap)", and
     * each clickable span adds its link text.
     */
    private void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof WebView) {
            line = "web page " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof ReactRootView) {
            line = view.getClass().getSimpleName() + " running \"" + ((ReactRootView) view).getJSModuleName() + "\"";
        } else if (view instanceof TextView && (view instanceof CheckBox || ((TextView) view).length() > 0)) {
            CharSequence text = ((TextView) view).getText();
            line = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x]" : "[ ]")
                    : view instanceof Button ? "<" + text + ">" : text + (view.hasOnClickListeners() ? "  (tap)" : "");
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (ClickableSpan span : spanned.getSpans(0, text.length(), ClickableSpan.class)) {
                    line += "  link " + spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span));
                }
            }
        }
        if (line != null) {
            shown.add(view);
            screen.append("  [").append(shown.size()).append("] ").append(line).append('\n');
        }
        // The children of a numbered view are walked as well.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), screen);
        }
    }

    /** The dialogs showing over the top activity, the last one on top. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is showing and while its context unwraps to the front
            // activity.
            if (dialog.isShowing() && owner(dialog.getContext()) == stack.get(stack.size() - 1).get()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /**
     * Unwraps ContextWrapper base contexts until an Activity is reached. For any other context,
     * such as the application's, it returns null.
     */
    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
