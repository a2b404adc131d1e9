/*
 * Drives JMWebViewActivity through JMWebManager inside the GameTest host and records each listener
 * call as a string in events. open installs the recorder and loads the options, then expects the
 * top activity to be the web page. webView fetches the shown WebView through WebPage. The tests
 * cover options applied to the page, the JS bridge and its handlers, URL interception, back and
 * Close, and the file chooser's result and cancellation.
 */
package com.calteren.jm.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.cli.WebPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Job 30: JMWebManager opens JMWebViewActivity, which routes URLs, files, back and close to the SDK's hooks. */
public class WebViewTest extends GameTest {
    /**
     * Listener calls in arrival order. The tests compare the whole list, so any stray call fails
     * them.
     */
    private final List<String> events = new ArrayList<>();

    private JMWebManager.WebViewListener recorder() {
        return new JMWebManager.WebViewListener() {
            @Override public void onClose(boolean isAutoClose) { events.add("close " + isAutoClose); }
            @Override public void onJsCallback(String funcName, String data) { events.add("js " + funcName + " " + data); }
            @Override public boolean onOverrideUrlLoading(WebView webView, String url) {
                events.add("url " + url);
                // Returns true only for URLs containing "intercept", so the test can see whether
                // the client passes the listener's answer through.
                return url.contains("intercept");
            }
        };
    }

    private JMWebViewActivity open(JMWebOptions options) {
        // The listener is set before load so that calls made by the page while loading are
        // recorded.
        JMWebManager.getInstance().setListener(recorder());
        JMWebManager.getInstance().load(options);
        Activity top = host.top();
        assertTrue(top instanceof JMWebViewActivity);
        return (JMWebViewActivity) top;
    }

    private WebView webView(Activity page) {
        // Makes sure the page is still on top, so the WebView found belongs to it.
        assertEquals(page, host.top());
        return WebPage.shown(host);
    }

    @Test
    public void pageLoadsWithItsOptionsAndHandsUrlsJsAndCloseToTheListener() {
        JMWebViewActivity page = open(new JMWebOptions("https://localhost:8443/help", "Help").orientation(0)
                .userAgent("GameUA").extInfo("{\"getDeviceInfo\":\"dev-1\",\"getRoleInfo\":\"role-1\"}"));
        WebView web = webView(page);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://localhost:8443/help", shadow.getLastLoadedUrl());
        // orientation(0) must reach the activity as requested orientation 0.
        assertEquals(0, page.getRequestedOrientation());
        assertEquals("GameUA", web.getSettings().getUserAgentString());
        // The title from the options is shown as a TextView.
        assertTrue(host.views().contains("TextView \"Help\""));

        // The extInfo JSON keys are what the bridge's getDeviceInfo and getRoleInfo return.
        JMJsBridge bridge = (JMJsBridge) shadow.getJavascriptInterface(JMWebViewActivity.JS_NAME);
        assertEquals("dev-1", bridge.getDeviceInfo());
        assertEquals("role-1", bridge.getRoleInfo());
        // share's handler returns false and copy's returns true. Only share then shows up in
        // events, so a handler returning true keeps the call from the listener.
        JMWebManager.getInstance().registerJsHandler("share", (funcName, data) -> false);
        JMWebManager.getInstance().registerJsHandler("copy", (funcName, data) -> true);
        bridge.jsCall("share", "{\"a\":1}");
        bridge.jsCall("copy", "x");
        host.idle(100);
        JMWebManager.getInstance().unregisterJsHandler("share");
        JMWebManager.getInstance().unregisterJsHandler("copy");

        // Both URLs reach the listener, and its return value becomes the client's answer.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/intercept"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/next"));

        // A close from the page's JS reports isAutoClose true, unlike back and Close in the next
        // test.
        bridge.closeWebView();
        host.idle(100);
        assertTrue(page.isFinishing());
        assertEquals(List.of("js share {\"a\":1}", "url https://localhost:8443/intercept",
                "url https://localhost:8443/next", "close true"), events);
        // After the close the manager has no listener and answers false even for an intercept URL.
        assertFalse("listener is cleared", JMWebManager.getInstance().onOverrideUrlLoading(web, "https://x/intercept"));
    }

    @Test
    public void backGoesThroughHistoryThenClosesAsTheUser() throws Exception {
        JMWebViewActivity page = open(new JMWebOptions("https://localhost:8443/a"));
        // Following a link to b reaches the listener and loads b, leaving one history entry to go
        // back through.
        assertEquals("loaded https://localhost:8443/b", WebPage.follow(host, "https://localhost:8443/b"));
        // The first back returns to a without finishing. The second, with no history left,
        // finishes the page with close false.
        host.back();
        assertFalse(page.isFinishing());
        assertEquals("https://localhost:8443/a", webView(page).getUrl());
        host.back();
        assertTrue(page.isFinishing());
        assertEquals(List.of("url https://localhost:8443/b", "close false"), events);

        events.clear();
        page = open(new JMWebOptions("https://localhost:8443/c"));
        // The Close button also reports false, and the page leaves the top.
        assertTrue(host.click("Close"));
        assertEquals(List.of("close false"), events);
        assertTrue(host.top() != page);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        JMWebViewActivity page = open(new JMWebOptions("https://localhost:8443/upload"));
        WebView web = webView(page);
        List<Uri[]> picked = new ArrayList<>();
        // The chrome client accepts the file chooser and starts a chooser intent for a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null));
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri file = Uri.parse("content://files/1");
        // Passing a result with the chooser's request code and a data URI hands that URI to the
        // callback.
        page.onActivityResult(JMWebFileChooser.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, picked.size());
        assertEquals(file, picked.get(0)[0]);

        // A second chooser is left open, so finishing the page must call back with null.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null));
        page.finish();
        host.idle(100);
        assertNull("closing the page cancels the open chooser", picked.get(1));
    }
}
