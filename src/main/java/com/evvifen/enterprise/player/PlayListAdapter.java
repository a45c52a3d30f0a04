/*
 * Shows a course's chapters as text rows, marks the downloaded and selected ones, and turns a row
 * tap into a chapter switch reported through ChapterChangeListener. The chapter list lives in the
 * base class's data field. Each call to setChapterList, setSelectedId or setStates reapplies the
 * latest per-chapter states with mergeStates and then redraws. A tap checks download state and
 * network before calling playItem. playItem rejects unpublished chapters and copies course details
 * from the current chapter onto the chosen one before handing it to the listener.
 */
package com.evvifen.enterprise.player;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.course.chapter.Chapter;
import com.evvifen.enterprise.foundation.LoadMoreAdapter;
import com.evvifen.enterprise.utils.Constant;
import com.evvifen.enterprise.utils.SystemUtils;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

import java.util.ArrayList;
import java.util.List;

class PlayListAdapter extends LoadMoreAdapter {

    /**
     * The adapter uses onChapterChange to hand the newly chosen chapter, already filled with
     * course details, to its owner.
     */
    interface ChapterChangeListener {

        void onChapterChange(Chapter chapter);

        void onChapterNeedBuy();
    }

    /**
     * Per-chapter states supplied through setStates, matched to list entries by chapter id in
     * mergeStates.
     */
    private List<Chapter> stateList;
    private String selectedId;
    /**
     * The chapter now playing. switchChapter ignores taps on a chapter with the same id and copies
     * this chapter's course fields onto the next one.
     */
    private Chapter currentChapter;
    private ChapterChangeListener listener;
    private boolean playable;

    @Override
    public void setData(Object data) {
        // Passing anything other than an ArrayList throws ClassCastException here; element types
        // are only checked when chapters are read.
        setChapters((ArrayList<Chapter>) data);
    }

    PlayListAdapter(Context context, ArrayList<Chapter> data, Chapter chapter, boolean isBought, ChapterChangeListener listener) {
        super(context);
        this.data = data;
        this.currentChapter = chapter;
        this.listener = listener;
        playable = isBought;
    }

    void setPlayable(boolean playable) {
        this.playable = playable;
    }

    void setChapterList(ArrayList<Chapter> chapterList) {
        this.data = chapterList;
        mergeStates();
        notifyDataSetChanged();
    }

    void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        mergeStates();
        notifyDataSetChanged();
    }

    void setStates(List<Chapter> states) {
        this.stateList = states;
        mergeStates();
        notifyDataSetChanged();
    }

    public void setChapters(ArrayList<Chapter> chapterList){
        super.setData(chapterList);
    }

    /**
     * Loops over every state and every chapter, so the cost grows with the product of the two list
     * sizes. Each chapter whose id matches a state takes that state's download state, file path,
     * low URL and timeout date, and also gets the current user id. Chapters with no matching state
     * keep their values, and nothing happens until both lists are non-null.
     */
    private void mergeStates() {
        if (this.data != null && stateList != null) {
            for (Chapter state : stateList) {
                for (Chapter chapter : (ArrayList<Chapter>) this.data) {
                    if (chapter.getId().equals(state.getId())) {
                        chapter.setState(state.getState());
                        chapter.setFileSavePath(state.getFileSavePath());
                        chapter.setUser_id(Constant.getUserId());
                        chapter.setLowUrl(state.getLowUrl());
                        chapter.setTime_out_date(state.getTime_out_date());
                    }
                }
            }
        }

    }

    @Override
    protected int getHeaderCount() {
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Positions below dataCount are chapter rows; any position at or past it is the loading
        // footer.
        return position < this.dataCount ? labelViewType : loadingViewType;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == labelViewType) {
            return createContentViewHolder(parent);
        } else if (viewType == loadingViewType) {
            return inflateLoadingViewHolder(parent, R.layout.footer_loading_view_ll_high_contrast);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent) {
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.play_list_item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == labelViewType) {
            ((ItemViewHolder) holder).bind(position);
        }
    }

    private void switchChapter(final int position) {
        final Chapter chapter = ((ArrayList<Chapter>) this.data).get(position);
        // An empty or "0" duration marks a video that is not published yet, so the tap only shows
        // the not-published notice.
        if (TextUtils.isEmpty(chapter.getDuration()) || "0".equals(chapter.getDuration())) {
            CtoApplication.getInstance().showToastRes(R.string.notice_not_publish_video);
        } else if (!chapter.getId().equals(currentChapter.getId())) {
            // Course-level fields and the list position are copied from the outgoing chapter, so
            // the listener receives a chapter that carries the same course details.
            chapter.setChapterTotalCount(currentChapter.getChapterTotalCount());
            chapter.setCourseAuthor(currentChapter.getCourseAuthor());
            chapter.setCourseName(currentChapter.getCourseName());
            chapter.setImg_url(currentChapter.getImg_url());
            chapter.setIndexInCoursedetail(position);
            currentChapter = chapter;

            listener.onChapterChange(currentChapter);
        }
    }

    void playItem(int position) {
        // Any exception, such as one from a null current chapter or an out-of-range position, is
        // printed and swallowed, so a failed tap leaves playback unchanged.
        try {
            // This checks the duration of the current chapter; switchChapter then checks the
            // tapped chapter.
            if ("0".equals(currentChapter.getDuration())) {
                CtoApplication.getInstance().showToastRes(R.string.notice_not_publish_video);
            } else {
                switchChapter(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void setCurrentChapter(Chapter chapter) {
        this.currentChapter = chapter;
    }

    int indexOfChapter(Chapter chapter) {
        // Returns -1 when the list is null or empty; otherwise indexOf matches using
        // Chapter.equals.
        return this.data != null && ((ArrayList<Chapter>) this.data).size() > 0 ? ((ArrayList<Chapter>) this.data).indexOf(chapter) : -1;
    }

    Chapter getChapter(int position) {
        // Positions at or past the list size return null instead of throwing an exception.
        return this.data != null && ((ArrayList<Chapter>) this.data).size() > position ? ((ArrayList<Chapter>) this.data).get(position) : null;
    }

    public int getChapterCount() {
        return data == null ? 0 : ((ArrayList<Chapter>) data).size();
    }

    private final class ItemViewHolder extends RecyclerView.ViewHolder {

        private float textSize;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Large screens use the sp_16 dimension and others use sp_14; getDimension converts it
            // to pixels, and it is applied in pixel units.
            if (ViewUtils.isLargeScreen(itemView.getContext())) {
                textSize = itemView.getResources().getDimension(R.dimen.sp_16);
            } else {
                textSize = itemView.getResources().getDimension(R.dimen.sp_14);
            }
            ((TextView) itemView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        public void bind(final int position) {
            final TextView textView = (TextView) this.itemView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            final Chapter chapter = ((ArrayList<Chapter>) data).get(position);

            // state 3: downloaded
            if (chapter.getState() == 3) {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_state_complete, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (selectedId != null && selectedId.equals(chapter.getId())) {
                textView.setBackgroundColor(0x55ffffff);
                textView.setClickable(false);
            } else {
                textView.setBackgroundResource(R.drawable.x_btn_selector_bg_light);
                textView.setClickable(true);
            }
            textView.setText(chapter.getTitle());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloaded chapters play without any network check. Other chapters need a
                    // connection; on a connection that is not Wi-Fi they play only if the config
                    // allows mobile-network playback, and otherwise a notice is shown.
                    if (chapter.getState() == 3) {
                        playItem(position);
                    } else {
                        if (SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
                            if (SystemUtils.isWifiConnected(CtoApplication.getInstance())) {
                                playItem(position);
                            } else {
                                final boolean canMobileWatch = CtoApplication.getInstance().getConfigPrefs().isMobileNetworkPlayAllowed();
                                if (canMobileWatch) {
                                    playItem(position);
                                } else {
                                    CtoApplication.getInstance().showToastRes(R.string.player_limit_notice_and_guide);
                                }
                            }
                        } else {
                            CtoApplication.getInstance().showToastRes(R.string.connection_state_change_notice_disconnected);
                        }
                    }
                }
            });
        }
    }
}
