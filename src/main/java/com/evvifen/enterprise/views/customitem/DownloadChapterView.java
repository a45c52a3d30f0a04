/*
 * Row view for one chapter in the download queue. initView inflates the layout into this view,
 * caches its children, and then applies the styled attributes for checked state, checkbox
 * visibility, title, progress text and progress. After that, setDownloadState turns a numeric
 * state into a label, a progress-ring mode and an optional message, while setProgressOfBar moves
 * the ring and writes a percentage. Both write stateView, so whichever runs last decides its text.
 * Only some setters check their view for null; setProgressOfBar, setDownloadState, setIndexInList
 * and isChecked need the views they touch to have been found.
 */
package com.evvifen.enterprise.views.customitem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.views.progress.CircleProgress;

public class DownloadChapterView extends LinearLayout {

    // chapter index in the list
    private TextView indexView;
    // chapter title
    private TextView titleView;
    /**
     * Carries the loading hint or a failure message, and several states clear or recolor it.
     */
    private TextView progressTv;
    private CustomCheckBox checkBox;
    private CircleProgress circleProgress;
    /**
     * Shows either a percentage from setProgressOfBar or a state label from setDownloadState.
     */
    private TextView stateView;
    /**
     * Click target for pausing and resuming, wired by setPauseBtnListener and hidden only in state
     * 3.
     */
    private View pauseContainer;

    public DownloadChapterView(Context context) {
        super(context);
        initView(null, 0);
    }

    public DownloadChapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public DownloadChapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.downloading_custom_view_ll, this, true);
        // A view of an unexpected type throws ClassCastException here; the assignments after it
        // are skipped and those fields stay null.
        try{
            checkBox = ((CustomCheckBox) root.findViewById(R.id.downloading_item_custom_view_checkbox));
            titleView = ((TextView) root.findViewById(R.id.downloading_item_custom_title));
            progressTv = ((TextView) root.findViewById(R.id.downloading_item_custom_progress));
            stateView = ((TextView) root.findViewById(R.id.downloading_item_custom_state));
            pauseContainer = root.findViewById(R.id.downloading_item_custom_pause_container);
            // Searching this view instead of root finds the same children, because inflate with
            // attachToRoot true returns this view.
            circleProgress = (CircleProgress) findViewById(R.id.downloading_item_custom_pause);
            indexView = ((TextView) findViewById(R.id.downloading_item_custom_index));
        }catch (Exception e){
            e.printStackTrace();
        }

        TypedArray typedArray = null;
        try {
            // Each setter runs in order, so an exception stops all the later ones.
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DownloadingItemCustom, defStyle, 0);
            setCheckItem(typedArray.getBoolean(R.styleable.DownloadingItemCustom_downloading_checked, false));
            setCheckBoxVisibility(typedArray.getBoolean(R.styleable.DownloadingItemCustom_downloading_checkVisible, false));
            setTitleText(typedArray.getString(R.styleable.DownloadingItemCustom_downloading_title));
            setProgressTv(typedArray.getString(R.styleable.DownloadingItemCustom_downloading_progressText));
            // getInteger yields an int that widens to the float parameter, so the default 0 shows
            // as 0.00%.
            setProgressOfBar(typedArray.getInteger(R.styleable.DownloadingItemCustom_downloading_progress, 0));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                // Recycling has its own guard because TypedArray throws RuntimeException when it
                // is recycled twice.
                try {
                    typedArray.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setPauseBtnListener(OnClickListener listener) {
        if (pauseContainer != null) pauseContainer.setOnClickListener(listener);
    }

    public void setCheckItem(boolean checked) {
        if (checkBox != null) checkBox.setChecked(checked);
    }

    public void setCheckBoxVisibility(boolean visibility) {
        if (checkBox != null) checkBox.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setTitleText(String title) {
        // Null shows as empty text.
        if (titleView != null) titleView.setText(title == null ? "" : title);
    }

    public void setProgressTv(String progress) {
        if (progressTv != null) progressTv.setText(progress == null ? "" : progress);
    }


    public void setProgressTvVisibility(boolean visibility) {
        if (progressTv != null) progressTv.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     *
     * @param progress % value
     */
    @SuppressLint("DefaultLocale")
    public void setProgressOfBar(float progress) {
        circleProgress.setProgress(progress);
        // progress is a percentage: for example, 45.678 gives the label 45.68%. Formatting uses
        // the default locale, so some locales show a comma as the decimal mark.
        stateView.setText(String.format("%.2f", progress) + "%");
    }
    public boolean isChecked() {
        // Reads the checkbox directly, so it throws if initView did not find it.
        return checkBox.isChecked();
    }

    /**
     * Every call first makes the pause control visible and clickable and restores the default text
     * color, which undoes the hidden control of state 3 and the red text of the failure states.
     * Codes outside 0 to 8 apply only this reset. For example, state 2 shows the paused label with
     * MODE_PLAY, while state 1 sets the loading text but leaves stateView holding its last
     * percentage.
     */
    public void setDownloadState(int state) throws Exception {
        pauseContainer.setClickable(true);
        pauseContainer.setVisibility(VISIBLE);
        // The default color is given as a signed ARGB int.
        progressTv.setTextColor(-5987164);
        switch (state) {
            case 0:
                progressTv.setText("");
                stateView.setText(R.string.download_custom_state_waiting);
                circleProgress.setMode(CircleProgress.MODE_CROSS);
                break;
            case 1:
                progressTv.setText(R.string.loading_source);
                circleProgress.setMode(CircleProgress.MODE_PAUSE);
                break;
            case 2:
                circleProgress.setMode(CircleProgress.MODE_PLAY);
                stateView.setText(R.string.download_custom_state_paused);
                break;
            case 3:
                stateView.setText(R.string.notification_download_complete);
                pauseContainer.setVisibility(GONE);
                circleProgress.setMode(CircleProgress.MODE_PAUSE);
                // Makes progressTv visible without changing its text, so it keeps what the
                // previous state wrote.
                setProgressTvVisibility(true);
                break;
            case 4:
                // State 4 changes only the ring mode; both labels keep their previous text.
                circleProgress.setMode(CircleProgress.MODE_PAUSE);
                break;
            // States 5 to 8 are failure states. Each one colors progressTv 0xffcc0000, shows the
            // paused label and MODE_PLAY, and makes progressTv visible with its own message.
            case 5:
                progressTv.setTextColor(0xffcc0000);
                stateView.setText(R.string.download_custom_state_paused);
                progressTv.setText(R.string.download_error_please_try_again);
                circleProgress.setMode(CircleProgress.MODE_PLAY);
                setProgressTvVisibility(true);
                break;
            case 6:
                progressTv.setTextColor(0xffcc0000);
                progressTv.setText(R.string.notice_download_faile_by_change_path);
                circleProgress.setMode(CircleProgress.MODE_PLAY);
                stateView.setText(R.string.download_custom_state_paused);
                setProgressTvVisibility(true);
                break;
            case 7:
                progressTv.setTextColor(0xffcc0000);
                progressTv.setText(R.string.notice_download_faile_by_space_shortage);
                circleProgress.setMode(CircleProgress.MODE_PLAY);
                stateView.setText(R.string.download_custom_state_paused);
                setProgressTvVisibility(true);
                break;
            case 8:
                progressTv.setTextColor(0xffcc0000);
                progressTv.setText(R.string.notice_download_faile_by_storage_removed);
                circleProgress.setMode(CircleProgress.MODE_PLAY);
                stateView.setText(R.string.download_custom_state_paused);
                setProgressTvVisibility(true);
                break;
        }
    }

    public void setIndexInList(int index) {
        // For example, 3 shows as "3.".
        indexView.setText(String.valueOf(index) + ".");
    }

    private void  setErrorText(String code,String error){
        // Null or empty codes return at once, and codes not matched below leave progressTv
        // unchanged.
        if (TextUtils.isEmpty(code)) return;
        // Known status codes map to fixed messages; 416, -1 and 0 reuse the retry resource, with
        // -1 falling through to the 0 case.
        switch (code){
            case "400":
                progressTv.setText("无效请求");
                return;
            case "403":
                progressTv.setText("服务器拒绝");
                return;
            case "404":
                progressTv.setText("文件找不到");
                return;
            case"416":
                progressTv.setText(R.string.download_error_please_try_again);
                return;
            case "408":
                progressTv.setText("请求超时");
                return;
            case "500":
                progressTv.setText("服务器内部错误");
                return;
            case "503":
                progressTv.setText("服务不可用");
                return;
            case "504":
                progressTv.setText("网关超时");
                return;
            case "304":
                progressTv.setText("[304] Not Modified");
                return;
            case"502":
                progressTv.setText("无效网关");
                return;
            case"401":
                progressTv.setText("未授权请求");
                return;
            case "307":
                progressTv.setText("临时重定向");
                return;
            case"-1":
                case "0":
                progressTv.setText(R.string.download_error_please_try_again);
        }
    }
}
