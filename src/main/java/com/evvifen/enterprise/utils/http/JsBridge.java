/*
 * Exposes a few Activity actions to JavaScript running in a WebView, under the name
 * WebViewJavascriptBridge. After attach, the page can call the @JavascriptInterface methods, which
 * run on a WebView background thread rather than the UI thread.
 */
package com.evvifen.enterprise.utils.http;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evvifen.enterprise.personal.account.bindphone.BindPhoneActivity;

public class JsBridge {
    private Activity activity;

    private JsBridge(Activity activity){
        this.activity = activity;
    }

    /**
     * Each call creates a new bridge holding the activity that its methods act on.
     */
    public static void attach(Activity activity,WebView webView){
        webView.addJavascriptInterface(new JsBridge(activity),"WebViewJavascriptBridge");
    }

    @JavascriptInterface
    public void goLogin(){
        // goLogin only finishes the hosting activity.
        activity.finish();
    }

    @JavascriptInterface
    public void sharePage(String title, String bigImageUrl, String content, String url){
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)
                &&!TextUtils.isEmpty(url) && !TextUtils.isEmpty(bigImageUrl)){
        }
    }

    @JavascriptInterface
    public void goBindingMobile(){
        // Opens BindPhoneActivity on top of the hosting activity.
        activity.startActivity(new Intent(activity, BindPhoneActivity.class));
    }

    @JavascriptInterface
    public void goPxbTrain(String courseId) {
    }
}
