package com.calteren.jm.firebaselogin;

/**
 * 苹果登录 + Firebase 登录后的结果。
 *
 * <ul>
 *   <li>{@link #idToken}：Firebase 的账号身份令牌（{@code GetTokenResult.getToken()}）。</li>
 *   <li>{@link #identity}：苹果用户唯一标识（用户 sub）。</li>
 *   <li>{@link #email}：用户邮箱，可能为空字符串。</li>
 *   <li>{@link #credentialIdToken}：苹果原始授权的 id_token（来自 {@code OAuthCredential}），与 {@link #idToken}
 *       （Firebase 包装）是两个不同的 token。可能为空字符串。</li>
 * </ul>
 */
public class AppleLoginResult {

    /** Firebase 登录令牌（GetTokenResult.getToken）。 */
    public final String idToken;

    /** 苹果用户唯一标识（sub） */
    public final String identity;

    /** 用户邮箱（可能为空字符串） */
    public final String email;

    /** 苹果原始授权 id_token（OAuthCredential.idToken），可能为空字符串 */
    public final String credentialIdToken;

    /**
     * FirebaseLogin always passes non-null strings here, using an empty string for any missing
     * value.
     */
    public AppleLoginResult(String idToken, String identity, String email, String credentialIdToken) {
        this.idToken = idToken;
        this.identity = identity;
        this.email = email;
        this.credentialIdToken = credentialIdToken;
    }

    /**
     * Only whether each token is non-empty is printed, so logging this object never writes the
     * token values themselves.
     */
    @Override
    public String toString() {
        return "AppleLoginResult{" +
                "identity='" + identity + '\'' +
                ", email='" + email + '\'' +
                ", hasIdToken=" + (idToken != null && !idToken.isEmpty()) +
                ", hasCredentialIdToken=" + (credentialIdToken != null && !credentialIdToken.isEmpty()) +
                '}';
    }
}
