/*
 * Robolectric tests of the launch activity's consent gate. The first launch shows a dialog that
 * cannot be cancelled, and it starts MainActivity only once all three boxes are checked and the
 * flag is saved, so a second launch skips it. Cancelling, or a device the root check flags, ends
 * the process through System.exit, which trapExit turns into an ExitCalled exception that the test
 * catches. Each link in the dialog is clicked by walking the dialog's view tree, and each must
 * start WebContentActivity with its own url extra.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixreza.agent.android.util.RootDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launch gate and its links, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String PAGES = "https://portal.example/mobile/static/protocol/";

    @After
    public void tearDown() {
        // trapExit's manager allows every permission, so clearing it here is permitted; this keeps
        // a trapped exit from carrying over into later tests.
        System.setSecurityManager(null);
    }

    @Test
    public void firstLaunchPromptsForEachBoxThenSavesTheFlagAndTheNextLaunchSkipsTheDialog() {
        Activity splash = AppHost.launch();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        assertFalse(shadowOf(protocol).isCancelable());

        // The i-th prompt appears when boxes 0 to i-1 are checked and box i is not, so the boxes
        // must be checked in this order.
        String[] prompts = {"请阅读并勾选《云帆注册服务协议》及《个人信息保护政策》", "请阅读并勾选《第三方清单及SDK目录》", "请阅读并勾选《收集个人信息清单》"};
        int[] boxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3};
        // Trace: i=0 clicks ok with nothing checked and gets prompts[0], then checkBox1 is
        // checked; i=1 gets prompts[1]; i=2 gets prompts[2].
        for (int i = 0; i < 3; i++) {
            protocol.findViewById(R.id.ok).performClick();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals(prompts[i], ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            // While any box is unchecked, ok must start nothing.
            assertNull(shadowOf(splash).getNextStartedActivity());
            prompt.dismiss();
            ((CheckBox) protocol.findViewById(boxes[i])).setChecked(true);
        }
        // With all three checked, this fourth click is the one that saves the flag and leaves.
        protocol.findViewById(R.id.ok).performClick();
        assertTrue(splash.getSharedPreferences("user_local", Context.MODE_PRIVATE).getBoolean("user_protocol_checked", false));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Clearing the recorded dialogs means a null on the next check proves the second launch
        // showed none.
        ShadowDialog.reset();
        Activity next = AppHost.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void cancelEndsTheProcessWithoutSavingTheFlag() {
        Activity splash = AppHost.launch();
        // The trap is installed after launch, so only the cancel click can hit it.
        trapExit();
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
            // Reached only if cancel returns without calling System.exit.
            fail("no exit");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        }
        assertTrue(splash.isFinishing());
        // contains, not getBoolean, so that writing false would also fail.
        assertFalse(splash.getSharedPreferences("user_local", Context.MODE_PRIVATE).contains("user_protocol_checked"));
    }

    @Test
    @Config(instrumentedPackages = "com.ixreza.agent.android.util", shadows = SplashActivityTest.RootedDevice.class)
    public void rootedDeviceExitsBeforeAnyDialog() {
        trapExit();
        try {
            // The exit must come from the launch itself, before the dialog exists.
            AppHost.launch();
            fail("no exit");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachLinkOpensTheWebViewerWithItsAddress() {
        Activity splash = AppHost.launch();
        List<String> opened = new ArrayList<>();
        // views lists parents before children, so the opened addresses follow layout order.
        for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned text = (Spanned) ((TextView) view).getText();
                // Each clickable span is clicked in getSpans order, and each click records one
                // address.
                for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    span.onClick(view);
                    opened.add(openedUrl(splash));
                }
            } else if (view instanceof TextView && !(view instanceof Button) && view.hasOnClickListeners()) {
                view.performClick();
                opened.add(openedUrl(splash));
            }
        }
        // The list is compared in order, and two addresses appear twice because separate links
        // point to them.
        assertEquals(Arrays.asList(PAGES + "app/AppInformationPolicy.html", PAGES + "appLoginProtocol.html",
                PAGES + "appLoginProtocol.html", PAGES + "registerProtocol.html", PAGES + "app/AppInformationPolicy.html",
                PAGES + "app/AppThirdPartySDK.html", PAGES + "app/AppPersonalInformationList.html"), opened);
    }

    private static String openedUrl(Activity splash) {
        // getNextStartedActivity consumes the intent, so each call sees only the activity from the
        // latest click.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(WebContentActivity.url);
    }

    static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        // A leaf fails the instanceof test, so the loop is skipped and the result is the view
        // alone.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /** The code's own System.exit call throws ExitCalled instead of ending the test JVM. */
    private static void trapExit() {
        // Both checkPermission overrides allow everything, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM halts and carries the status to
                // the test.
                throw new ExitCalled(status);
            }
        });
    }

    /**
     * A SecurityException is unchecked, so it passes up through performClick or launch to the
     * test's catch.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Implements(RootDetector.class)
    public static class RootedDevice {
        @Implementation
        protected static boolean hasSuBinary() {
            return true;
        }
    }
}
