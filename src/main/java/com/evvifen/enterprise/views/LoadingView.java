/*
 * Shows a loading or error state made of an image, a message and a clickable bar for retrying. The
 * child views are looked up in onFinishInflate, so the setters only work after inflation.
 * setImageOnNetChange picks the image and message for each ErrorType, and a retry click on the bar
 * reaches the RetryListener.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;

public class LoadingView extends RelativeLayout {

    private View loadingStateBar;

    public enum ErrorType{
        NOTCONNECTED,
        RESPONSE_FAILURE,
        APP_ERROR,
    }

    private ImageView progressBar;
    private TextView errorText;
    private RetryListener retryListener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the children by id; until this runs the fields are null.
        loadingStateBar=findViewById(R.id.loading_state_bar);
        progressBar = (ImageView) findViewById(R.id.loading_view_progress_bar);
        errorText = (TextView) findViewById(R.id.network_erro);
    }

    public void setNoticeTextColor(@ColorRes int resId) {
        // The colour resource is resolved through Resources.getColor before it is applied.
        errorText.setTextColor(getResources().getColor(resId));
    }


    public interface RetryListener{
        void onRetryRequestClick();
    }

    public void setOnRetryClicklistener(RetryListener listener){
        this.retryListener = listener;
        // The click handler reads the field when clicked and checks it for null; it replaces any
        // handler set through setClickListener and the reverse, so the last call wins.
        loadingStateBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoadingView.this.retryListener!=null) LoadingView.this.retryListener.onRetryRequestClick();
            }
        });
    }

    public void setClickListener(OnClickListener listener){
        // A null listener is ignored, and the bar keeps its previous click handler.
        if (listener!=null) loadingStateBar.setOnClickListener(listener);
    }

       public void setImageOnNetChange(ErrorType type) {
        // The message is made visible for every type, and each case sets both the image and the
        // text.
        errorText.setVisibility(VISIBLE);
        switch (type) {
            case NOTCONNECTED:
               progressBar.setImageResource(R.drawable.wifi_connect_fail);
               errorText.setText(R.string.net_work_error_click_to_retry);
               break;
            case RESPONSE_FAILURE:
               errorText.setText(R.string.response_error_click_to_retry);
                progressBar.setImageResource(R.drawable.data_response_fail);
                break;
            case APP_ERROR:
                progressBar.setImageResource(R.drawable.app_error);
                errorText.setText(R.string.app_error_click_to_retry);
                break;
        }
    }
}
