/*
 * Sends openQuestionnaire a JSON argument with role_id 4242 and survey s1, then checks that a
 * JMWebViewActivity is on top and that its URL is the local questionnaire address carrying each
 * JSON field as a query parameter of the same name.
 */
package com.calteren.webviewpage.calteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.cli.WebPage;
import com.calteren.jm.base.web.JMWebViewActivity;

import org.junit.Test;

/** The game's webviewPage.openQuestionnaire opens the configured questionnaire page with its params. */
public class QuestionnaireTest extends GameTest {

    @Test
    public void openQuestionnaireShowsTheConfiguredPageWithTheGameParams() {
        init();
        game().call("webviewPage", "openQuestionnaire", "{\"role_id\":\"4242\",\"survey\":\"s1\"}");
        host.idle(50);
        assertTrue(host.top() instanceof JMWebViewActivity);
        Uri shown = Uri.parse(WebPage.shown(host).getUrl());
        // Clearing the query leaves only scheme, host, port and path to compare, so the order of
        // the parameters does not matter.
        assertEquals("https://localhost:8443/questionnaire", shown.buildUpon().clearQuery().build().toString());
        assertEquals("4242", shown.getQueryParameter("role_id"));
        assertEquals("s1", shown.getQueryParameter("survey"));
    }
}
