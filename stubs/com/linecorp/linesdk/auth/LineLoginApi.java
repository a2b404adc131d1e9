// Stand-in for com.linecorp.linesdk.auth.LineLoginApi (LINE SDK): the LINE app signed in with one stand-in account.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

/**
 * The login intent opens {@link LineAuthenticationActivity}, which answers as the LINE app does when the user allows
 * the login with {@link #signedInAccount}: an access token naming the account (see standin.SignInTokens). Settings: {@link #signedInAccount} (null: LINE has no account signed in) and {@link #userBacksOut}.
 */
public final class LineLoginApi {
    /** The account the LINE app is signed in with; null or empty when none. */
    public static volatile String signedInAccount = "player.line";
    /** True: the user backs out of the LINE consent screen. */
    public static volatile boolean userBacksOut;

    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_RESPONSE_CODE = "response_code";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_ERROR = "error_message";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_RESPONSE_CODE) == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError("no login result in the intent"));
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE));
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        return new LineLoginResult(code, token == null ? null : new LineCredential(new LineAccessToken(token)),
                new LineApiError(intent.getStringExtra(EXTRA_ERROR)));
    }
}
