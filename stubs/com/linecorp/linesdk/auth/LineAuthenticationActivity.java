// Stand-in for the LINE SDK's login activity (LINE app consent): answers at once for the LINE app's account.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;

import standin.SignInTokens;

/** Finishes with the login result for {@link LineLoginApi#signedInAccount}, or CANCEL when the user backs out. */
public class LineAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = LineLoginApi.signedInAccount;
        String channelId = getIntent().getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID);
        Intent result = new Intent();
        if (LineLoginApi.userBacksOut) {
            result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name());
            setResult(RESULT_CANCELED, result);
        } else if (channelId == null || channelId.isEmpty() || account == null || account.isEmpty()) {
            result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.AUTHENTICATION_AGENT_ERROR.name())
                    .putExtra(LineLoginApi.EXTRA_ERROR, account == null || account.isEmpty()
                            ? "LINE is not signed in" : "channel id is empty");
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                    .putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN,
                            SignInTokens.jwt("https://access.line.me", "U" + Integer.toHexString(account.hashCode()), null, account));
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
