package com.calteren.cyrino.bridge.cli;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.calteren.cyrino.bridge.Host;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no page, so this plays the page's part for the start command and the tests: it reads
 * the shown page's links (fetching its HTML) and follows one as a click in the page would, through the page's
 * WebViewClient and, when that lets it load, into the page history.
 */
public final class WebPage {
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private WebPage() {
    }

    /** The WebView of the shown activity, or null when no page is shown. */
    public static WebView shown(Host host) {
        return Host.viewOf(host.top().getWindow().getDecorView(), WebView.class);
    }

    /** The links of the shown page: text -> absolute URL. */
    public static Map<String, String> links(Host host) throws Exception {
        WebView web = shown(host);
        Map<String, String> out = new LinkedHashMap<>();
        if (web == null || web.getUrl() == null) {
            return out;
        }
        String html;
        try (InputStream in = new URL(web.getUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            String href = m.group(1).replace("&amp;", "&");
            out.put(m.group(2).replaceAll("<[^>]*>", "").trim(), URI.create(web.getUrl()).resolve(href).toString());
        }
        return out;
    }

    /**
     * Follows a URL, or the shown page's link whose text contains {@code link}, as the page would: the page's
     * WebViewClient may take it; else the WebView loads it and it goes into the history.
     */
    public static String follow(Host host, String link) throws Exception {
        WebView web = shown(host);
        if (web == null) {
            return "no page shown";
        }
        String url = link.contains("://") ? link : null;
        for (Map.Entry<String, String> e : url == null ? links(host).entrySet() : Map.<String, String>of().entrySet()) {
            if (e.getKey().contains(link)) {
                url = e.getValue();
                break;
            }
        }
        if (url == null) {
            return "no such link";
        }
        Activity page = host.top();
        ShadowWebView shadow = shadowOf(web);
        if (shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            host.idle(100);
            return "taken by the page's client: " + url + (page.isFinishing() ? " (page closed)" : "");
        }
        if (web.copyBackForwardList().getSize() == 0) {
            shadow.pushEntryToHistory(web.getUrl());
        }
        web.loadUrl(url);
        shadow.pushEntryToHistory(url);
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes(); // the request the page's load makes
        } catch (Exception e) {
            // a page that does not load stays shown as loaded, as in a WebView
        }
        host.idle(100);
        return "loaded " + url;
    }
}
