/*
 * Only a holder for the TabColorizer interface; it draws nothing itself.
 */
package com.evvifen.enterprise.views;

/**
 * Holds TabColorizer, the colours TabIndicatorLayout draws its indicator and dividers with.
 */
public class SlidingTabLayout {

    /**
     * Gives the indicator and divider colour for each tab position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }
}
