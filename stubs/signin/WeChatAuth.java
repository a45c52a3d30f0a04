/*
 * A plain STAND-IN for WeChat sign-in authorisation (the WeChat SDK's authorisation request), not the real
 * SDK: it opens no WeChat app. authorize() answers at once as the WeChat account that the system property
 * app.wechat.account names (its openid in stubs/server/data.json) would: with an authorisation code,
 * "code-<openid>", which the replacement server swaps for that account's token at /sns/oauth2/access_token.
 * With no account set it answers as a user who cancelled: null.
 */
package signin;

public class WeChatAuth {

    /** The authorisation code, or null when the user cancelled. */
    public static String authorize() {
        String account = System.getProperty("app.wechat.account");
        return account == null || account.isEmpty() ? null : "code-" + account;
    }
}
