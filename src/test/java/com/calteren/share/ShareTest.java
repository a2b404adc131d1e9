/*
 * Tests the share module's panel and its direct channel shares through the game bridge. Panel
 * tests install an app package and open the panel with shareText or shareImage. They then click a
 * cell by its text and read the share callback and the intent the host recorded as started. Direct
 * shares check the error messages for a missing app, an unknown channel, empty text and a data-URL
 * image. A Facebook share's callback waits for the launched activity's result.
 */
package com.calteren.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;

/** Job 24: the share panel, its copy and save cells, and the direct channel shares (LINE, Instagram, Facebook). */
public class ShareTest extends GameTest {
    /**
     * Base64 image input for shareImage; the stream handed to the receiving app is compared with
     * its decoded bytes.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

    /**
     * Calls a share function and waits for its callback, for calls that answer without any click.
     */
    private JSONObject share(String func, String params) {
        int from = Host.mark();
        game().call("share", func, params);
        host.idle(100);
        return awaitCallback(from, "share", func);
    }

    /**
     * Clicks a panel cell and waits for the function's callback; the mark is taken before the
     * click so only that click's result matches.
     */
    private JSONObject afterClick(String func, String text) {
        int from = Host.mark();
        assertTrue(text, host.click(text));
        return awaitCallback(from, "share", func);
    }

    @Test
    public void panelSharesToAnInstalledAppCopiesAndCancels() throws Exception {
        // LINE's package is installed so the share intent can be addressed to it.
        host.install("jp.naver.line.android");
        init();
        game().call("share", "shareText", "{\"text\":\"join me\"}");
        host.idle(100);
        // The views' text is the failure message, so a failing check shows what the panel did
        // display.
        assertTrue(host.views().toString(), host.views().containsAll(java.util.List.of(
                "TextView \"Share to\"", "TextView \"Line\"", "TextView \"Instagram\"", "TextView \"Copy\"")));
        JSONObject line = afterClick("shareText", "Line");
        assertEquals(0, line.getInt("code"));
        assertEquals("share_global", new JSONObject(line.getString("data")).getString("module"));
        // The last started intent is the one the Line click sent.
        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("jp.naver.line.android", sent.getPackage());
        assertEquals("join me", sent.getStringExtra(Intent.EXTRA_TEXT));

        game().call("share", "shareText", "{\"text\":\"copy me\"}");
        host.idle(100);
        JSONObject copied = afterClick("shareText", "Copy");
        assertEquals("copied", copied.getString("msg"));
        ClipboardManager clipboard = (ClipboardManager) game().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second panel replaces the first (which reports cancel) and still closes on a channel click.
        int from = Host.mark();
        // Each panel's outcome is awaited with one mark taken before both calls.
        game().call("share", "shareText", "{\"text\":\"one\"}");
        host.idle(100);
        game().call("share", "shareText", "{\"text\":\"two\"}");
        host.idle(100);
        // The first panel reports cancel (code 2) when the second replaces it.
        assertEquals(2, awaitCallback(from, "share", "shareText").getInt("code"));
        assertEquals(0, afterClick("shareText", "Line").getInt("code"));
        // The Line click closed the remaining panel, so "Share to" is no longer shown.
        assertFalse(host.views().contains("TextView \"Share to\""));

        game().call("share", "shareText", "{\"text\":\"x\"}");
        host.idle(100);
        from = Host.mark();
        android.view.ViewGroup content = game().findViewById(android.R.id.content);
        // Clicks the most recently added child of the content view, the open panel, which cancels
        // it with code 2 and msg "cancel".
        content.getChildAt(content.getChildCount() - 1).performClick();
        JSONObject cancel = awaitCallback(from, "share", "shareText");
        assertEquals(2, cancel.getInt("code"));
        assertEquals("cancel", cancel.getString("msg"));
    }

    @Test
    public void imageIsSavedAndReadableByTheAppItGoesTo() throws Exception {
        // Instagram's package is installed so the image share can target it.
        host.install("com.instagram.android");
        init();
        game().call("share", "shareImage", "{\"imageBase64\":\"" + PNG + "\"}");
        host.idle(100);
        assertTrue(host.views().contains("TextView \"Save image\""));
        // The save cell answers with msg "saved".
        assertEquals("saved", afterClick("shareImage", "Save image").getString("msg"));

        game().call("share", "shareImage", "{\"imageBase64\":\"" + PNG + "\"}");
        host.idle(100);
        assertEquals(0, afterClick("shareImage", "Instagram").getInt("code"));
        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals("com.instagram.android", sent.getPackage());
        // The intent must grant read permission so the receiving app can open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading the URI through the app's content resolver must return exactly the decoded input
        // bytes.
        try (InputStream in = game().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), in.readAllBytes());
        }
    }

    @Test
    public void directSharesReportTheFacebookResultAndTheirErrors() throws Exception {
        init();
        // Facebook is not installed yet, so this fails. The data still names the module and the
        // channel in lowercase, though "Facebook" was sent capitalized.
        JSONObject missing = share("shareTextToChannel", "{\"channel\":\"Facebook\",\"text\":\"hi\"}");
        assertEquals("facebook not installed", missing.getString("msg"));
        assertEquals("{\"module\":\"share_global\",\"channel\":\"facebook\"}", missing.getString("data"));
        // An unknown channel is echoed in the error message.
        assertEquals("unsupported share channel: mail", share("shareTextToChannel", "{\"channel\":\"mail\",\"text\":\"hi\"}").getString("msg"));
        assertEquals("text is empty", share("shareTextToChannel", "{\"channel\":\"line\"}").getString("msg"));
        // A data-URL prefix is rejected; only bare base64 is accepted.
        assertEquals("imageBase64 must be raw base64",
                share("shareImageToChannel", "{\"channel\":\"line\",\"imageBase64\":\"data:image/png;base64,x\"}").getString("msg"));

        host.install("com.facebook.katana");
        game().call("share", "shareTextToChannel", "{\"channel\":\"facebook\",\"text\":\"hi\"}");
        host.idle(100);
        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals("com.facebook.katana", sent.getPackage());
        // startsWith, so any text appended after "hi" still passes.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("hi"));
        int from = Host.mark();
        // No callback within 300 ms: the Facebook share reports only after the launched activity
        // finishes.
        assertNull(host.awaitMessage(from, l -> l.contains("shareTextToChannel"), 300));
        // Ends the started Facebook activity with RESULT_OK and a postId extra, which produces
        // code 0.
        assertTrue(host.finishStarted("com.facebook.katana", Activity.RESULT_OK, new Intent().putExtra("postId", "1")));
        assertEquals(0, awaitCallback(from, "share", "shareTextToChannel").getInt("code"));

        game().call("share", "shareTextToChannel", "{\"channel\":\"facebook\",\"text\":\"hi\"}");
        host.idle(100);
        from = Host.mark();
        // A canceled result without data produces msg "cancel".
        host.finishStarted("com.facebook.katana", Activity.RESULT_CANCELED, null);
        assertEquals("cancel", awaitCallback(from, "share", "shareTextToChannel").getString("msg"));
    }
}
