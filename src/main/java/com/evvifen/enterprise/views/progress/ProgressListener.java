/*
 * Callback that reports a percent value for the item at a given index.
 */
package com.evvifen.enterprise.views.progress;

public interface ProgressListener {

    public  void onProgress(int index, int percent);

}
