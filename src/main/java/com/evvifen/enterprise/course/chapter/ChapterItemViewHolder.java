/*
 * Renders one chapter row: a 1-based numbered title, its duration or watch progress, and an icon
 * and colours for the locked, played or playing state. bind applies the lock state, then the
 * duration, then the playing state, so a playing row overrides the lock look. A tap opens the
 * chapter if it is downloaded, and otherwise checks the network type, the mobile-data setting and
 * the duration first. canAccess decides both whether restricted chapters look unlocked and whether
 * opening reports the chapter or null.
 */
package com.evvifen.enterprise.course.chapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvifen.enterprise.CtoApplication;
import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.FormatUtils;
import com.evvifen.enterprise.utils.SystemUtils;

class ChapterItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	private Chapter chapter;
	private boolean canAccess;
	private final ImageView stateIcon;
	private final TextView nameView;
	private final TextView timeView;
    private final View itemView;
	private final ChapterFragment.OnChapterSelectedListener listener;
	private final ChapterAdapter chapterAdapter;

	ChapterItemViewHolder(View container, ChapterFragment.OnChapterSelectedListener listener, ChapterAdapter chapterAdapter) {
		super(container);
        itemView = container;
		container.setOnClickListener(this);
		stateIcon = (ImageView) container.findViewById(R.id.chapter_dir_item_state_iv);
		nameView = (TextView) container.findViewById(R.id.chapter_dir_item_name_tv);
		timeView = (TextView) container.findViewById(R.id.chapter_dir_item_time_tv);

		this.listener = listener;
		this.chapterAdapter = chapterAdapter;
	}

	void bind(Chapter chapter, String playingChapterId, int position, boolean canAccess) {
		this.chapter = chapter;
		this.canAccess = canAccess;
		// Writes the row position into the shared chapter object, so the model carries its list
		// index.
		this.chapter.setIndexInCoursedetail(position);

		// Reset on every bind because a recycled holder may have been made unclickable as the
		// playing row.
		itemView.setClickable(true);
		nameView.setText(String.format(itemView.getContext().getString(R.string.chapter_child_index_format_text), position + 1, this.chapter.getTitle()));
		updateLockState();
		updateDuration();
		updatePlayingState(playingChapterId);
	}

	private void updatePlayingState(String playingChapterId) {
		try {
			// A null chapter id throws and is caught, leaving the icon and colours from
			// updateLockState.
			if (chapter.getId().equals(playingChapterId)) {
				stateIcon.setImageResource(R.drawable.ic_chapter_state_playing_20dp);
				itemView.setClickable(false);

				nameView.setTextColor(0xFF00B9F1);
				timeView.setTextColor(0xFF00B9F1);
			}else{
				//非正在播放的课程
				updateLockState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Durations are seconds. Example: lastTime "90" and duration "600" fill the progress format
	 * with both formatted times. An empty duration or "0" shows the empty-period text.
	 */
	private void updateDuration() {
		final String duration = chapter.getDuration();
		if (!TextUtils.isEmpty(duration)) {
			timeView.setVisibility(View.VISIBLE);

			if ("0".equals(duration)) {
				timeView.setText(R.string.period_empty);
			} else {
				String lastTime = chapter.getLastTime();
				// 记录播放到哪个时间点
				if (!TextUtils.isEmpty(lastTime) && !"0".equals(lastTime)) {
					timeView.setText(String.format(
                            CtoApplication.getInstance().getString(R.string.record_time_progress_format),
							//将之前看到的时间（秒）转成时分秒的格式
							FormatUtils.formatSecondsDuration(Long.parseLong(lastTime)),
							//课程总时间
							FormatUtils.formatSecondsDuration(Long.parseLong(duration))));
				} else {
					timeView.setText(FormatUtils.formatSecondsDuration(Long.parseLong(duration)));
				}
			}
		} else {
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(R.string.period_empty);
		}
	}

	private void updateLockState() {
		// isLook "0" shows the played look; any other number shows played only with canAccess, and
		// locked otherwise. An empty isLook changes nothing, so a recycled row keeps its previous
		// icon and colours.
		if(!TextUtils.isEmpty(chapter.getIsLook())){
		final boolean canLook = Integer.parseInt(chapter.getIsLook()) == 0;
		if(canLook){
			showPlayedState();
		}else{
			if (canAccess) {
				showPlayedState();
			} else {
				showLockedState();
			}
		}
	}
	}

	private void showLockedState() {
		setLockedTextColors();
		stateIcon.setImageResource(R.drawable.ic_chapter_state_lock_20dp);
	}

	private void showPlayedState() {
		setPlayedTextColors();
		stateIcon.setImageResource(R.drawable.ic_chapter_state_played_20dp);

	}

	private void setLockedTextColors() {
		nameView.setTextColor(0xFF999999);
		timeView.setTextColor(0xFF999999);
	}

	private void setPlayedTextColors(){
		nameView.setTextColor(0xFF333333);
		timeView.setTextColor(0xFF999999);
	}

	@Override
	public void onClick(View v) {
        // 本地已下载
        if(3 == chapter.getState()){
            openChapter();
		} else if (SystemUtils.isNetworkAvailable(CtoApplication.getInstance())) {
			// On Wi-Fi the chapter can be played directly
			if (SystemUtils.isWifiConnected(CtoApplication.getInstance())){
                if("0".equals(chapter.getDuration()) || TextUtils.isEmpty(chapter.getDuration())) {
                    CtoApplication.getInstance().showToastRes(R.string.notice_not_publish_video);
                } else {
                    openChapter();
                }
			}else{
				if (CtoApplication.getInstance().getConfigPrefs().isMobileNetworkPlayAllowed()) {
                    if("0".equals(chapter.getDuration()) || TextUtils.isEmpty(chapter.getDuration())) {
                        CtoApplication.getInstance().showToastRes(R.string.notice_not_publish_video);
                    } else {
                        openChapter();
                    }
				}else{
					// playback on a mobile network is not allowed
					CtoApplication.getInstance().showToastRes(R.string.player_limit_notice_and_guide);
				}
			}
		} else {
			// show tip that we don't have network connection
			CtoApplication.getInstance().showToastRes(R.string.connection_state_change_notice_disconnected);
		}
	}
	/**
	 *打开课程
	 */
	private void openChapter() {
		// Without access the listener gets null and the playing highlight stays as it was.
		if (canAccess) {
			chapterAdapter.setPlayingChapterId(chapter.getId());
			if (listener != null) {
				listener.onChapterSelected(chapter, false);
			}
		} else {
			if (listener != null) {
				listener.onChapterSelected(null, false);
			}
		}
	}

}
