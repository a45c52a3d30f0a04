/*
 * A plain STAND-IN for Weibo sign-in authorisation (the Weibo SDK's authorisation), not the real SDK: it
 * opens no Weibo app. authorize() answers at once as the Weibo account that the system property
 * app.weibo.account names, as "<access token>/<uid>" (e.g. wb-token-1/5550001 in stubs/server/data.json),
 * would: with its access token and uid. With no account set it answers as a user who cancelled: null.
 */
package signin;

public class WeiboAuth {

    /** {access token, uid}, or null when the user cancelled. */
    public static String[] authorize() {
        String account = System.getProperty("app.weibo.account");
        return account == null || account.isEmpty() ? null : account.split("/");
    }
}
