/*
 * Callbacks an implementer handles for binding, index, text and refresh events, click gestures and
 * picking its content layout resource.
 */
package com.evvifen.enterprise.views.callbacks;

import android.support.annotation.LayoutRes;
import android.view.View;

public interface ItemCallback {
    void onViewBound(View view);
    void onIndexChanged(int index);
    void onRefresh();
    void onTextChanged(String text);
    void onItemClick(View view);
    void onViewLongClick(View view);
    void setContentLayout(@LayoutRes int layoutId);
}
