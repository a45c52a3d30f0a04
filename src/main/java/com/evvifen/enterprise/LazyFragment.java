/*
 * Builds a fragment's content and loads its data only once the fragment is first shown as the
 * user-visible page. With lazy loading on and the fragment not yet visible, onCreateView returns
 * an empty FrameLayout placeholder. A later visible hint posts one runnable that inflates the
 * subclass content into it and calls initView, then a second that calls loadContentData. The
 * wasUserVisible flag ties the hints to the view lifecycle, and onDestroyView cancels any pending
 * runnables.
 */
package com.evvifen.enterprise;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 懒加载的fragment,数据第一次见到的时候才加载
 *
 */
public abstract class LazyFragment extends BaseFragment {
    /**
     * INFLATE_DELAY is shorter than LOAD_DELAY, so the content view is built and initialised about
     * 50 ms before loadContentData runs.
     */
    private static final long LOAD_DELAY = 300;
    private static final long INFLATE_DELAY = 250;

    /**
     * Made with the default constructor, so it binds to the Looper of the thread that builds the
     * fragment and both runnables run on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            LazyFragment.this.loadContentData();
        }
    };

    private final Runnable inflateRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears earlier content so a repeated visible hint does not stack a second copy; the
            // new view gets a null container, and initView receives the wrapper FrameLayout, not
            // the inflated child.
            if (contentLayout.getChildCount() != 0) {
                contentLayout.removeAllViews();
            }
            View content = createContentView(LayoutInflater.from(getContext()), null);
            contentLayout.addView(content);
            initView(contentLayout);
        }
    };

    private FrameLayout contentLayout;

    public abstract boolean isLazyLoadEnabled();

    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container);

    public abstract void initView(View view);

    public abstract boolean hasLoadedData();

    public abstract void loadContentData();

    private boolean wasUserVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isLazyLoadEnabled()) {
            try {
                // Schedules work only when the placeholder exists, is empty or filled but without
                // loaded data, and the fragment is now visible.
                if (contentLayout != null
                        && (contentLayout.getChildCount() == 0 ||
                        (contentLayout.getChildCount() != 0 && !hasLoadedData())
                )
                        && isVisibleToUser) {// 指定时间延时加载UI和数据

                    handler.postDelayed(inflateRunnable, INFLATE_DELAY);//UI
                    handler.postDelayed(loadRunnable, LOAD_DELAY);//data


                }
                // Checks the visibility from the previous call: if the fragment was visible and
                // its view exists, pending inflate and load runnables are removed, for example
                // when a hint of false follows a visible one.
                if (wasUserVisible && getView() != null) {
                    handler.removeCallbacks(inflateRunnable);
                    handler.removeCallbacks(loadRunnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Written after the try, so the checks above see the earlier value and an exception still
        // updates it.
        wasUserVisible = isVisibleToUser;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without lazy loading, or when already visible at creation, the subclass view is returned
        // directly and must be a FrameLayout or the cast throws ClassCastException.
        if (!isLazyLoadEnabled()) {
            contentLayout = (FrameLayout) createContentView(inflater, container);
        } else {
            if (wasUserVisible) {
                contentLayout = (FrameLayout) createContentView(inflater, container);
            } else {
                // Otherwise an empty FrameLayout stands in until a visible hint fills it.
                contentLayout = new FrameLayout(getContext());
                contentLayout.removeAllViews();

            }
        }


        return contentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lazy and not yet visible means the placeholder is empty, so initialisation and loading
        // wait for the runnables posted by setUserVisibleHint.
        if (isLazyLoadEnabled() && !wasUserVisible) {
            return;
        }
        initView(view);
        loadContentData();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending work so no runnable adds views or loads data after the view is gone.
        handler.removeCallbacks(inflateRunnable);
        handler.removeCallbacks(loadRunnable);
        super.onDestroyView();
    }

    protected boolean getWasUserVisible() {
        return wasUserVisible;
    }
}
