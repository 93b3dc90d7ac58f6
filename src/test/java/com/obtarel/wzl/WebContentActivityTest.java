/*
 * The test opens the web viewer the way a user does: it clicks the first link in the consent
 * dialog, then starts the intent that click produced. It checks that the WebView added as the
 * window's first content child loaded that link's address at full height, with text zoom 100, a
 * chrome client and JavaScript on. After a simulated page finish, a script calling getData with
 * the address must run, and a later link must stay in the same view.
 */
package com.obtarel.wzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web viewer opened from the protocol dialog's link. */
@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {
    @Test
    public void loadsItsAddressFullWindowWithTheAgentHooksAndKeepsLinksInside() {
        Activity splash = AppHost.launch();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        // get() returns the viewer started from the intent the link click queued.
        Activity viewer = AppHost.start(shadowOf(splash).getNextStartedActivity()).get();

        WebView webView = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        String address = "https://portal.example/mobile/static/protocol/app/AppInformationPolicy.html";
        assertEquals(address, page.getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertEquals(100, webView.getSettings().getTextZoom());
        assertNotNull(page.getWebChromeClient());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // onPageFinished is called directly because a shadowed WebView loads nothing on its own.
        page.getWebViewClient().onPageFinished(webView, address);
        assertTrue(page.getLastEvaluatedJavascript().contains("getData('" + address + "')"));
        // Returning true means the client loads the link itself, which the next assertion
        // confirms.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://portal.example/next.html"));
        assertEquals("https://portal.example/next.html", page.getLastLoadedUrl());
    }
}
