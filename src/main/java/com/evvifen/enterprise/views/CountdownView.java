/*
 * Shows an HH:MM:SS countdown in three TextSwitchers separated by two colon TextViews, all
 * inflated from a layout when the view is constructed. setTargetSeconds starts an Android
 * CountDownTimer that ticks each second and writes zero-padded hours, minutes and seconds, then
 * shows zeros and notifies an OnTimerFinishListener when it ends. The running flag keeps a second
 * timer from being started, and endElapsed records the end on the elapsedRealtime clock so a
 * countdown cancelled on detach can resume on attach with the time that actually remains. The time
 * text views are styled by a factory when they are created.
 */
package com.evvifen.enterprise.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evvifen.enterprise.R;
import com.evvifen.enterprise.utils.dimen.ViewUtils;

public class CountdownView extends LinearLayout {

    private TextSwitcher hourSwitcher;
    private TextSwitcher minSwitcher;
    private TextSwitcher secSwitcher;

    private TextView colonHour;
    private TextView colonMin;

    /**
     * The last target in milliseconds, starting at 0; setTargetSeconds compares against it to
     * decide whether to restart.
     */
    private long targetMillis;

    private CountDownTimer timer;

    private OnTimerFinishListener finishListener;

    /**
     * Absolute end time on the elapsedRealtime clock, which keeps counting during sleep;
     * resumeOnAttach marks that onDetachedFromWindow cancelled a timer that still had time left.
     */
    private long endElapsed;
    private boolean resumeOnAttach;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private boolean running = false;

    /**
     * These initializers run before either constructor body, so the values readAttributes assigns
     * are not overwritten afterwards.
     */
    private int timeColor = -1;
    private float textSize = -1f;

    /**
     * This also inflates the layout into this view, so the switchers and colons exist before any
     * attribute is applied. The color attributes hold color resource ids, not color values. For
     * every attribute, -1 means the attribute is absent.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.countdown_time_root, this, true);
        hourSwitcher = (TextSwitcher) view.findViewById(R.id.countdown_hour_switcher);
        minSwitcher = (TextSwitcher) view.findViewById(R.id.countdown_min_switcher);
        secSwitcher = (TextSwitcher) view.findViewById(R.id.countdown_sec_switcher);

        colonHour = (TextView) view.findViewById(R.id.countdown_colon_hour);
        colonMin = (TextView) view.findViewById(R.id.countdown_colon_min);

        TypedArray array = null;
        try {
            array = getContext().obtainStyledAttributes(attrs, R.styleable.CountdownView, 0, 0);
            textSize = array.getDimension(R.styleable.CountdownView_countdown_textSize, -1);
            int colon = array.getResourceId(R.styleable.CountdownView_countdown_colonColor, -1);
            timeColor = array.getResourceId(R.styleable.CountdownView_countdown_timeColor, -1);
            int bg = array.getResourceId(R.styleable.CountdownView_countdown_bgColor, -1);
            int stroke = array.getResourceId(R.styleable.CountdownView_countdown_strokeColor, -1);

            if (bg != -1) {
                // getColor resolves the resource id to the color value that setBgColor expects.
                setBgColor(getResources().getColor(bg));
            }

            if (stroke != -1) {
                setStrokeColor(getResources().getColor(stroke));
            }

            if (colon != -1) {
                int color = getResources().getColor(colon);
                colonHour.setTextColor(color);
                colonMin.setTextColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (array != null)
                array.recycle();
        }

        // Set after the attributes are read, even if reading failed, because the factory reads
        // timeColor and textSize when it makes each time view.
        hourSwitcher.setFactory(viewFactory);
        minSwitcher.setFactory(viewFactory);
        secSwitcher.setFactory(viewFactory);
    }

    /**
     * Each TextView gets the color and pixel text size stored at the moment it is made, so later
     * changes do not restyle views already created.
     */
    private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            TextView time = new TextView(getContext());
            if (timeColor != -1) {
                time.setTextColor(getResources().getColor(timeColor));
            }

            if (textSize != -1) {
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            return time;
        }
    };

    /**
     * The Current setters change the shown text without switching views, unlike the Text setters
     * below; all of them return this so calls can be chained.
     */
    public CountdownView setHourCurrent(String hour) {
        if (hourSwitcher != null) {
            String text = pad(hour);
            hourSwitcher.setCurrentText(text);
        }
        return this;
    }

    public CountdownView setMinCurrent(String min) {
        if (minSwitcher != null) {
            String text = pad(min);
            minSwitcher.setCurrentText(text);
        }
        return this;
    }

    @NonNull
    private String pad(String hour) {
        String text;
        if (hour.length() == 1) {
            text = "0" + hour;
        } else {
            text = hour;
        }
        return text;
    }

    /**
     * Takes a color resource id and applies it to both colons at once.
     */
    public void setColonColor(@ColorRes int color) {
        colonHour.setTextColor(getResources().getColor(color));
        colonMin.setTextColor(getResources().getColor(color));
    }

    /**
     * Stores only the resource id, so it affects only time views the factory creates after this
     * call.
     */
    public void setTimeColor(@ColorRes int color) {
        timeColor = color;
    }

    /**
     * Mutates the hour switcher's GradientDrawable and sets that one drawable on all three
     * switchers, so they share state and a later setStrokeColor keeps this fill. A missing
     * background or one of another type throws inside the try and leaves the backgrounds
     * unchanged.
     */
    public void setBgColor(int bg) {
        try {
            GradientDrawable background = (GradientDrawable) ((GradientDrawable) (hourSwitcher.getBackground())).mutate();
            background.setColor(bg);

            hourSwitcher.setBackground(background);
            minSwitcher.setBackground(background);
            secSwitcher.setBackground(background);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits the same shared drawable as setBgColor, keeping its fill, with a stroke width taken
     * from ViewUtils.dp2px for 0.5.
     */
    public void setStrokeColor(int stroke) {
        try {
            GradientDrawable background = (GradientDrawable) ((GradientDrawable) (hourSwitcher.getBackground())).mutate();
            background.setStroke(ViewUtils.dp2px(getContext(), 0.5f), stroke);

            hourSwitcher.setBackground(background);
            minSwitcher.setBackground(background);
            secSwitcher.setBackground(background);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CountdownView setSecCurrent(String sec) {
        if (secSwitcher != null) {
            String text = pad(sec);
            secSwitcher.setCurrentText(text);
        }
        return this;
    }

    /**
     * setText moves the switcher to its other child, using any in and out animations set on it, so
     * each tick can animate.
     */
    public CountdownView setHourText(String hour) {
        if (hourSwitcher != null) {
            String text = pad(hour);
            hourSwitcher.setText(text);
        }
        return this;
    }

    public CountdownView setMinText(String min) {
        if (minSwitcher != null) {
            String text = pad(min);
            minSwitcher.setText(text);
        }
        return this;
    }

    public CountdownView setSecText(String sec) {
        if (secSwitcher != null) {
            String text = pad(sec);
            secSwitcher.setText(text);
        }
        return this;
    }

    /**
     * Example: 90 becomes 90000 ms. A target different from the stored one cancels a running timer
     * and starts anew; running is cleared first because startCountdown does nothing while it is
     * true. The same non-zero value leaves the current countdown alone.
     */
    public void setTargetSeconds(long seconds) {
        long newTime = seconds * 1000;
        if (targetMillis != newTime) {
            targetMillis = newTime;
            try {
                if (running && timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            running = false;
            startCountdown(targetMillis);

        } else if (newTime == 0) {
            try {
                if (running && timer != null) {
                    timer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setHourText("00").setMinText("00").setSecText("00");

        }
    }

    private void startCountdown(long millis) {
        if (!running) {
            running = true;
            // Recorded before the timer starts so the detach and attach callbacks can work out the
            // remaining time.
            endElapsed = SystemClock.elapsedRealtime() + millis;
            timer = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long mills) {
                    // Ticks while the view is hidden are skipped; each tick carries the full
                    // remaining time, so the next visible one shows the right value.
                    if (!isShown()) return;
                    // Example: 3725999 ms truncates to 3725 s, giving hour 1, minute 2, second 5,
                    // shown as 01:02:05. Hours are not wrapped, so 100 hours shows as 100.
                    int seconds = (int) (mills / 1000);

                    int sec = seconds % 60;
                    int min = seconds / 60 % 60;
                    int hour = seconds / 3600;

                    try {
                        setHourText(String.valueOf(hour));
                        setMinText(String.valueOf(min));
                        setSecText(String.valueOf(sec));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // The listener runs before the digits are zeroed; an exception it throws
                        // is caught and skips the zeroing.
                        if (finishListener != null) {
                            finishListener.onTimerFinish();
                        }
                        setHourText("00").setMinText("00").setSecText("00");
                        cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            timer.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Example: 30 s were left at detach and the view is reattached 10 s later, so the timer
        // restarts with 20000 ms and the same end time; if the end has passed, 0 is used and the
        // countdown finishes at once.
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startCountdown(Math.max(endElapsed - SystemClock.elapsedRealtime(), 0));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a timer with time remaining is cancelled and marked for resume; running is cleared
        // so startCountdown accepts the resumed run.
        if (running && timer != null && endElapsed > SystemClock.elapsedRealtime()) {
            timer.cancel();
            running = false;
            resumeOnAttach = true;
        }
        super.onDetachedFromWindow();
    }

    public void setOnTimerFinishListener(OnTimerFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Called from the timer's onFinish, before the digits are reset to 00.
     */
    public interface OnTimerFinishListener {
        void onTimerFinish();
    }
}
