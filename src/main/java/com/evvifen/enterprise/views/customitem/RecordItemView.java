/*
 * Renders one study-record row: an optional date header with split lines, a selection checkbox,
 * the course cover, the chapter and course titles, and time progress. Callers fill it through
 * setters, and the values stored by setRecordData, setChapterId and setIndex are what the
 * callbacks later receive. A click on the main container reports the record and the checkbox
 * state. A long press reports the chapter id and index, and any checkbox change reports the
 * chapter id with its new state.
 */
package com.evvifen.enterprise.views.customitem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.personal.learnrecord.LearnRecord;

public class RecordItemView extends LinearLayout implements View.OnClickListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView timeLabelTv;

    private CheckBox checkBox;

    private ImageView iconIv;

    private TextView chapterTitleTv;

    private TextView courseTitleTv;

    private TextView progressTv;

    private View dividerView;

    private View timeLabelBottomSplit;
    private View timeLabelTopSplit;

    // 回调接口
    private RecordItemCallback callback;

    // 这两个东西用来给callback传参！
    private String chapterId;
    /**
     * Set through setIndex and passed to onChapterLongClick as the record's position.
     */
    private int index;
    private int spareInt;

    private LearnRecord record;

    public RecordItemView(Context context) {
        super(context);
        initView(null, 0);
    }

    public RecordItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public RecordItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * Only the main container gets the click and long-click listeners. The checkbox listener is
     * set here, so any later setChecked that changes the state also reaches the callback.
     */
    private void initView(AttributeSet attrs, int defStyle) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_course_study_record, this, true);
        timeLabelTv = (TextView) root.findViewById(R.id.record_course_time_label_tv);
        timeLabelBottomSplit = root.findViewById(R.id.record_course_time_label_split_bottom);
        timeLabelTopSplit = root.findViewById(R.id.record_course_time_label_split_top);
        root.findViewById(R.id.record_course_main_container)
                .setOnClickListener(this);
        root.findViewById(R.id.record_course_main_container).setOnLongClickListener(this);

        checkBox = (CheckBox) root.findViewById(R.id.record_course_check_box);
        checkBox.setOnCheckedChangeListener(this);
        iconIv = (ImageView) root.findViewById(R.id.record_course_icon_iv);
        chapterTitleTv = (TextView) root.findViewById(R.id.record_chapter_title_tv);
        courseTitleTv = (TextView) root.findViewById(R.id.record_course_title_tv);
        progressTv = (TextView) root.findViewById(R.id.record_course_time_progress_tv);

        // The divider is looked up on this view; that finds the same child as root, because the
        // inflate call returned this view.
        dividerView = findViewById(R.id.record_course_divider);
    }

    /**
     * 设置 日期条目的Label（如 今天，昨天，星期X...)
     */
    public void setTimeLabelText(@NonNull String label) {
        timeLabelTv.setText(label);
    }

    /**
     * 设置 时间Label的显示 （在每组条目的头部）
     */
    public void setTimeLabelVisibility(boolean visible) {
        timeLabelTv.setVisibility(visible ? VISIBLE : GONE);
        timeLabelBottomSplit.setVisibility(visible ? VISIBLE : GONE);
        timeLabelTopSplit.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置 分隔线显示 （在每组条目上下面）
     */
    public void setDividerVisibility(boolean visible) {
        dividerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRecordViewCallback(RecordItemCallback callback) {
        this.callback = callback;
    }

    public void setOpenCheckMode(boolean isOpen) {
        // This only hides or shows the checkbox; its checked state stays and is still read by
        // clicks.
        checkBox.setVisibility(isOpen ? VISIBLE : GONE);
    }

    /**
     * 设置课程图片URL
     */
    public void setCourseImageUrl(@NonNull String url) {
        // Unlike the order card, no empty check is done, so every URL goes straight to Glide. It
        // is center-cropped at 267 by 200 pixels with the default-course placeholder.
        Glide.with(getContext())
                .load(url)
                .placeholder(R.drawable.ico_course_default)
                .override(267, 200)
                .centerCrop()
                .into(iconIv);
    }

    public void setChapterTitle(@NonNull String chapterTitle) {
        chapterTitleTv.setText(chapterTitle);
    }

    public void setCourseTitle(@NonNull String courseTitle) {
        courseTitleTv.setText(courseTitle);
    }

    public void setChecked(boolean checked) {
        // Because a change here fires onChapterChecked, call setChapterId first, so the callback
        // gets this row's id rather than an earlier one.
        checkBox.setChecked(checked);
    }

    /**
     * 设置学习进度（当前 / 总计）
     */
    public void setTimeProgress(String current, String total) {
        // current and total fill the first and second placeholders of the progress format, e.g.
        // "05:00" and "20:00".
        progressTv.setText(String.format(
                getResources().getString(R.string.record_time_progress_format),
                current, total));
    }

    public void setChapterId(@NonNull String id) {
        this.chapterId = id;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends the stored record, which is null until setRecordData is called, along with the
            // checkbox's current state.
            case R.id.record_course_main_container :
                if (callback != null) {
                    callback.onRecordClick(
                            record,
                            checkBox.isChecked());
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (callback != null) {
            callback.onChapterLongClick(
                    chapterId,
                    index);
        }
        // Returning true consumes the long press, so the normal click does not also fire.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without a callback the checkbox still toggles; the change is simply not reported.
        if (callback != null) {
            callback.onChapterChecked(
                    chapterId,
                    isChecked
            );
        }
    }

    public interface RecordItemCallback {
        /**
         * 点击课程条目回调
         * @param record 记录实体类(保存了课程必须信息)
         * @param isChecked 是否选中
         */
        void onRecordClick(LearnRecord record, boolean isChecked);
        /**
         * 长按（删除）回调
         * @param chapterId 课程id
         * @param chapterIndex 课程记录索引
         */
        void onChapterLongClick(String chapterId, int chapterIndex);
        /**
         * 点击课程条目CheckBox回调
         * @param chapterId 课程id
         * @param isChecked 是否选中
         */
        void onChapterChecked(String chapterId, boolean isChecked);
    }

    //添加Record
    public void setRecordData(LearnRecord record){
        // Stores the record that is sent on a row click; it is not used to fill the text views.
        this.record = record;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
