// Stand-in for the sign-in providers' token checks (Google/Apple ID token, LINE access token) made by the account server.
package standin.server;

final class ProviderTokens {
    private ProviderTokens() {
    }

    /**
     * {subject, display name} of a provider token for this driver, or null when it is not one. The sign-in
     * stand-ins hand out "standin-DRIVER:ACCOUNT"; the account is both the subject and the name.
     */
    static String[] check(String driver, String token) {
        if (driver == null || token == null || !driver.matches("google|apple|line")) {
            return null;
        }
        String prefix = "standin-" + driver + ":";
        if (!token.startsWith(prefix) || token.length() == prefix.length()) {
            return null;
        }
        String account = token.substring(prefix.length());
        return new String[] {account, account};
    }
}
