/*
 * Handles every screen state code with an empty method, ignoring all of them.
 */
package com.evvifen.enterprise.receiver;

public class DefaultScreenStateListener implements ScreenStateMonitor.ScreenStateListener {

    @Override
    public void onScreenStateChange(int state) {
    }
}
