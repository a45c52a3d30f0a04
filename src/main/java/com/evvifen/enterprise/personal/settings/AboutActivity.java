/*
 * Shows a bundled HTML page in a WebView under a titled bar. onCreate inflates the layout, reads
 * the asset about_us.html as UTF-8 line by line, and passes the joined text to the WebView as
 * inline HTML.
 */
package com.evvifen.enterprise.personal.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.foundation.activities.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        initTitleBarWithShare("关于我们", true, false, null);
        WebView webview = (WebView) findViewById(R.id.about_web);
        try
        {
            InputStream mainPage = getAssets().open("about_us.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(mainPage, "utf-8"));
            StringBuilder str = new StringBuilder();
            String line;
            // readLine drops line terminators, so the page's lines are joined with no separator
            // between them.
            while ((line = in.readLine()) != null)
            {
                str.append(line);
            }
            // With a null base URL the page has no origin to resolve relative links or asset
            // references against.
            webview.loadDataWithBaseURL(null, str.toString(), "text/html", "UTF-8", null);
        }
        catch (Exception e)
        {
            // If the asset can't be opened or read, the error is only printed and the WebView
            // stays empty.
            e.printStackTrace();
        }
    }
}
